/*
 * Keeps a list of insert, update and delete changes, each with a position and a count, and tells
 * java.util.Observable observers about them. The record methods add one entry to the shared
 * changes list, and notifyChanged calls observers on the calling thread without emptying that
 * list, so observers can read what was recorded. beginChange and clear empty the list and reset
 * the dirty flag, so anything recorded before them is lost. The dirty flag is separate from the
 * list: only markDirty sets it. ChangeTask copies the list when it is built.
 */
package app.state;

import java.util.ArrayList;
import java.util.Observable;

public class ChangeTracker extends Observable {
    public enum ChangeType {
        insert,
        update,
        delete;
    }

    /**
     * Change is an inner class, so creating one needs an enclosing ChangeTracker instance; its
     * fields have no setters.
     */
    public class Change {
        private int position;
        private int count;
        private ChangeType type;

        public int getCount() {
            return count;
        }

        public int getPosition() {
            return position;
        }

        public boolean isDelete() {
            return type == ChangeType.delete;
        }

        public boolean isInsert() {
            return type == ChangeType.insert;
        }

        public boolean isUpdate() {
            return type == ChangeType.update;
        }

        /**
         * The count is left at 0 here; only the range constructor sets it.
         */
        public Change(int position, ChangeType type) {
            this.position = position;
            this.type = type;
        }

        public Change(int position, int count, ChangeType type) {
            this.position = position;
            this.count = count;
            this.type = type;
        }

        /**
         * Copies all three fields, so the new Change shares no object with the one it came from.
         */
        public Change(Change other) {
            this.position = other.position;
            this.count = other.count;
            this.type = other.type;
        }
    }

    /**
     * The constructor takes a shallow copy of the owner's list, so changes recorded later do not
     * appear in snapshot, but the Change objects themselves are shared.
     */
    public static abstract class ChangeTask implements Runnable {
        protected ChangeTracker owner;
        protected ArrayList<Change> snapshot;
        public ChangeTask(ChangeTracker owner) {
            this.owner = owner;
            this.snapshot = new ArrayList<>(owner.changes);
            boolean x = owner.dirty;
        }
    }

    /**
     * dirty does not follow the changes list: a tracker can have changes and not be dirty, or be
     * dirty with no changes.
     */
    private boolean dirty;

    /**
     * Calls the overridable clear, so any subclass reset also runs here.
     */
    public void beginChange(){
        clear();
    }

    protected ArrayList<Change> changes = new ArrayList<>();

    public void clear() {
        changes.clear();
        dirty = false;
    }

    /**
     * notifyObservers delivers only when the changed flag is set, so setChanged must come first.
     */
    public void notifyChanged() {
        super.setChanged();
        super.notifyObservers();
        super.clearChanged();
    }

    public void recordDelete(int position) {
        changes.add(new Change(position, ChangeType.delete));
    }

    public void recordDeleteRange(int position, int count) {
        changes.add(new Change(position, count, ChangeType.delete));
    }

    /**
     * Returns a deep copy of all recorded change entries so callers can
     * iterate without holding a reference to the live list.
     */
    public ArrayList<Change> copyChanges() {
        // Each entry goes through the copy constructor, so callers can keep the copy after a later
        // clear.
        ArrayList<Change> copy = new ArrayList<>();
        for (Change change : changes) {
            copy.add(new Change(change));
        }
        return copy;
    }

    public void recordInsert(int position) {
        changes.add(new Change(position, ChangeType.insert));
    }

    public void recordInsertRange(int position, int count) {
        changes.add(new Change(position, count, ChangeType.insert));
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * True when no change is recorded since the last clear.
     */
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public void recordUpdate(int position) {
        changes.add(new Change(position, ChangeType.update));
    }

    public void recordUpdateRange(int position, int count) {
        changes.add(new Change(position, count, ChangeType.update));
    }

    public void markDirty() {
        dirty = true;
    }
}
