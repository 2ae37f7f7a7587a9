/*
 * Records changes to travel-bug logs in the base change list, whose position is the log id, and in
 * a typed list of ItemChange objects holding the log and its travel bug. The base record call runs
 * before the lock is taken, so the lock guards only the typed list, and another thread can see the
 * base list one step ahead. clear also resets the base list before it locks. getEntries returns
 * the typed list itself rather than a copy.
 */
package app.state;

import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ItemChangeLog extends ChangeTracker {

    /**
     * The position is the log id and the count stays 0; a null item throws a NullPointerException.
     */
    public class ItemChange extends Change {
        public TravelbugLog item;
        public Travelbug detail;

        ItemChange(TravelbugLog item, Travelbug detail, ChangeType type) {
            super(item.getLogId(), type);
            this.item = item;
            this.detail = detail;
        }
    }

    private final ArrayList<ItemChange> entries = new ArrayList<>();
    private final Lock lock = new ReentrantLock();

    /**
     * Empties the typed entries as well as the base change list and dirty flag.
     */
    @Override
    public void clear() {
        // The base clear runs outside the lock; only the typed list is cleared under it.
        super.clear();
        lock.lock();
        try {
            entries.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock is held only while the reference is read; the list's contents are read after unlock
     * and can change under add calls.
     */
    public ArrayList<ItemChange> getEntries() {
        lock.lock();
        try {
            return entries;
        } finally {
            lock.unlock();
        }
    }

    public void addInsert(TravelbugLog item, Travelbug detail) {
        // A null item fails here, before the lock is taken and before either list grows.
        recordInsert(item.getLogId());
        lock.lock();
        try {
            entries.add(new ItemChange(item, detail, ChangeType.insert));
        } finally {
            lock.unlock();
        }
    }

    public void addDelete(TravelbugLog item, Travelbug detail) {
        recordDelete(item.getLogId());
        lock.lock();
        try {
            entries.add(new ItemChange(item, detail, ChangeType.delete));
        } finally {
            lock.unlock();
        }
    }

    public void addUpdate(TravelbugLog item, Travelbug detail) {
        recordUpdate(item.getLogId());
        lock.lock();
        try {
            entries.add(new ItemChange(item, detail, ChangeType.update));
        } finally {
            lock.unlock();
        }
    }
}
