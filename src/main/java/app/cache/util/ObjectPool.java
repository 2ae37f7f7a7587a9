package app.cache.util;

import java.util.ArrayList;
import java.util.Collection;

import app.cache.model2.ResultTask;

/**
 * Keeps up to max released objects for reuse. New objects come from the prototype's take(), a
 * taken object is started with start2() and a released one is reset with finish().
 */
public class ObjectPool<T extends ResultTask<T>> {

    private final T prototype;
    private final int max;
    private final ArrayList<T> free = new ArrayList<>();

    public ObjectPool(T prototype, int max) {
        this.prototype = prototype;
        this.max = max;
    }

    public T take() {
        T item;
        synchronized (free) {
            item = free.isEmpty() ? null : free.remove(free.size() - 1);
        }
        if (item == null) {
            item = prototype.take();
        }
        item.start2();
        return item;
    }

    /**
     * Resets the object; it is kept only while the pool holds fewer than max.
     */
    public void release(T item) {
        if (item == null) {
            return;
        }
        item.finish();
        synchronized (free) {
            if (free.size() < max) {
                free.add(item);
            }
        }
    }

    public void recycle(Collection<T> items) {
        if (items != null) {
            for (T item : items) {
                release(item);
            }
        }
    }
}
