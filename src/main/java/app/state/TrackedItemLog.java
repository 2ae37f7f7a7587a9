/*
 * Records changes to geocaches in two lists: the base change list, whose position is the cache id,
 * and a typed list of TrackedItemChange objects holding the geocache. Each add calls the base
 * record method before it takes the lock, so the lock guards only the typed list. clear also
 * resets the base list outside the lock. snapshot copies the typed list under the lock.
 * TrackedItemTask inherits ChangeTask's copy of the base list, not of the typed entries.
 */
package app.state;

import app.cache.model.Geocache;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TrackedItemLog extends ChangeTracker {

    /**
     * Passes the owner to ChangeTask, which copies the base change list when the task is built.
     */
    public static abstract class TrackedItemTask extends ChangeTask {
        protected TrackedItemTask(TrackedItemLog owner) {
            super(owner);
        }
    }

    /**
     * The position is the cache id and the count stays 0; a null item throws a
     * NullPointerException.
     */
    public class TrackedItemChange extends Change {
        public Geocache item;

        TrackedItemChange(Geocache item, ChangeType type) {
            super(item.getCacheId(), type);
            this.item = item;
        }
    }

    private final ArrayList<TrackedItemChange> entries = new ArrayList<>();
    private final Lock lock = new ReentrantLock();

    /**
     * Empties the typed entries together with the base change list and dirty flag.
     */
    @Override
    public void clear() {
        super.clear();
        lock.lock();
        try {
            entries.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a snapshot of all tracked item entries for safe iteration.
     */
    public ArrayList<TrackedItemChange> snapshot() {
        // Shallow copy: the list is new, but the TrackedItemChange objects are shared with the
        // live list.
        lock.lock();
        try {
            return new ArrayList<>(entries);
        } finally {
            lock.unlock();
        }
    }

    public void addInsert(Geocache item) {
        // A null item fails here, before the lock is taken and before either list grows.
        recordInsert(item.getCacheId());
        lock.lock();
        try {
            entries.add(new TrackedItemChange(item, ChangeType.insert));
        } finally {
            lock.unlock();
        }
    }

    public void addDelete(Geocache item) {
        recordDelete(item.getCacheId());
        lock.lock();
        try {
            entries.add(new TrackedItemChange(item, ChangeType.delete));
        } finally {
            lock.unlock();
        }
    }

    public void addUpdate(Geocache item) {
        recordUpdate(item.getCacheId());
        lock.lock();
        try {
            entries.add(new TrackedItemChange(item, ChangeType.update));
        } finally {
            lock.unlock();
        }
    }
}
