/*
 * Records changes to log entries in two lists that grow side by side: the base change list, whose
 * position is the entry's log id, and a typed list of EntryChange objects that hold the log entry
 * and its geocache. Each add method and clear hold one ReentrantLock while they change both lists,
 * so anyone holding that lock sees both lists updated together. snapshot copies the typed list
 * under the same lock. The inherited copyChanges and isEmpty read the base list without this lock.
 */
package app.state;

import app.cache.model.Geocache;
import app.cache.model.LogEntry;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EntryChangeLog extends ChangeTracker {

    /**
     * The position passed to Change is the log id, not a list index, and the count stays 0; a null
     * source throws a NullPointerException.
     */
    public class EntryChange extends Change {
        public LogEntry source;
        public Geocache target;

        EntryChange(LogEntry source, Geocache target, ChangeType type) {
            super(source.getLogId(), type);
            this.source = source;
            this.target = target;
        }
    }

    private final ArrayList<EntryChange> entries = new ArrayList<>();
    private final Lock lock = new ReentrantLock();

    /**
     * Empties the typed entries as well as the base change list and dirty flag.
     */
    @Override
    public void clear() {
        lock.lock();
        try {
            super.clear();
            entries.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Shallow copy: the returned list can be walked while adds continue, but its EntryChange
     * objects are shared.
     */
    public ArrayList<EntryChange> snapshot() {
        lock.lock();
        try {
            return new ArrayList<>(entries);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each add records on the base list, then appends the typed entry, both under the lock. Both
     * lists grow by one per call.
     */
    public void addInsert(LogEntry source, Geocache target) {
        lock.lock();
        try {
            // If source is null, getLogId throws here before either list grows, so the two lists
            // stay the same length.
            recordInsert(source.getLogId());
            entries.add(new EntryChange(source, target, ChangeType.insert));
        } finally {
            lock.unlock();
        }
    }

    public void addDelete(LogEntry source, Geocache target) {
        lock.lock();
        try {
            recordDelete(source.getLogId());
            entries.add(new EntryChange(source, target, ChangeType.delete));
        } finally {
            lock.unlock();
        }
    }

    public void addUpdate(LogEntry source, Geocache target) {
        lock.lock();
        try {
            recordUpdate(source.getLogId());
            entries.add(new EntryChange(source, target, ChangeType.update));
        } finally {
            lock.unlock();
        }
    }
}
