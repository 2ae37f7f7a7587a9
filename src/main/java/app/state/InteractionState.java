/*
 * Holds eight interaction flags. Each setter sets one flag to true and does not record a change or
 * notify observers. clear resets six of the flags along with the base list, but paused and visible
 * keep their values.
 */
package app.state;

public class InteractionState extends ChangeTracker {

    private boolean finished;

    private boolean stopped;

    private boolean started;

    private boolean selected;

    private boolean hovered;

    private boolean focused;

    private boolean visible;

    private boolean paused;

    public void setSelected() {
        selected = true;
    }

    public void setHovered() {
        hovered = true;
    }

    public void setFocused() {
        focused = true;
    }

    public void setPaused() {
        paused = true;
    }

    /**
     * beginChange calls this, so it also resets started, stopped, finished, selected, hovered and
     * focused while leaving paused unchanged.
     */
    public void clear() {
        super.clear();
        started = false;
        stopped = false;
        finished = false;
        selected = false;
        hovered = false;
        focused = false;
    }

    /**
     * Resets one flag alone, leaving the other flags and the change list as they are.
     */
    public void clearFinished() {
        finished = false;
    }

    public void clearSelected() {
        selected = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHovered() {
        return hovered;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setFinished() {
        finished = true;
    }

    public void setStopped() {
        stopped = true;
    }

    public void setStarted() {
        started = true;
    }
}
