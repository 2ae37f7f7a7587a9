/*
 * Holds a Map or Compass view mode; setMode records no change and notifies no observer.
 */
package app.state;

public class ViewModeState extends ChangeTracker {
    public enum ViewMode { Map, Compass }
    private ViewMode mode;

    public ViewMode getMode() {
        return mode;
    }

    public void setMode(ViewMode mode) {
        this.mode = mode;
    }
}
