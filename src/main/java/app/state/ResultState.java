/*
 * Stores the result of one operation. setSuccess stores the enabled flag, size, ratio, code and
 * timestamp, and marks the result not completed. setFailure stores the enabled and cancelled flags
 * and the message, and marks it completed. Neither records a change or notifies observers. clear
 * is not overridden, so these fields survive clear and beginChange.
 */
package app.state;

public class ResultState extends ChangeTracker {

    private long timestamp;

    private long size;

    private int ratio;

    private int code;

    private boolean completed;

    private boolean cancelled;

    private boolean enabled;

    private String message;

    public int getCode() {
        return code;
    }

    /**
     * Widens the int with no scaling, so a stored 75 is returned as 75.0.
     */
    public double getRatio() {
        return ratio;
    }

    public long getSize() {
        return size;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSuccess(boolean enabled, long size, int ratio, int code, long timestamp) {
        this.enabled = enabled;
        this.size = size;
        this.ratio = ratio;
        this.code = code;
        this.timestamp = timestamp;
        // setSuccess leaves message and cancelled unchanged, so values from an earlier failure are
        // still returned.
        this.completed = false;
        System.currentTimeMillis();
    }

    public void setFailure(boolean enabled, boolean cancelled, String message) {
        this.enabled = enabled;
        this.cancelled = cancelled;
        this.message = message;
        this.completed = true;
        System.currentTimeMillis();
    }
}
