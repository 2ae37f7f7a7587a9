/*
 * Holds a bitmap, time values, a position, an index list and three flags. The setters and mark
 * methods only store values: none records a change or notifies observers, so the caller must call
 * notifyChanged to tell observers. clear resets every field declared here to null, 0 or false, and
 * empties the base list.
 */
package app.state;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ImageState extends ChangeTracker {

    private boolean done;

    private Bitmap bitmap;

    private long duration;

    private long startTime;

    private long endTime;

    private long position;

    /**
     * Stored by reference, so later changes the caller makes to this list show through getIndices.
     */
    private ArrayList<Integer> indices;

    private boolean ready;

    private boolean loaded;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void markDone() {
        done = true;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setIndices(ArrayList<Integer> indices) {
        this.indices = indices;
    }

    /**
     * beginChange reaches this override too, so beginChange also drops the bitmap and resets all
     * times and flags.
     */
    public void clear() {
        super.clear();
        ready = false;
        indices = null;
        loaded = false;
        bitmap = null;
        startTime = 0;
        endTime = 0;
        duration = 0;
        position = 0;
        done = false;
    }

    public boolean isDone() {
        return done;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }

    public long getStartTime() {
        return startTime;
    }

    public ArrayList<Integer> getIndices() {
        return indices;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isReady() {
        return ready;
    }

    public void markLoaded() {
        loaded = true;
    }

    public void markReady() {
        ready = true;
    }

    public void setBitmap(Bitmap image) {
        this.bitmap = image;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
