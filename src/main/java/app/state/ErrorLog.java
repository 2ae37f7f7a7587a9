/*
 * Gathers error records from many threads and hands them out in batches. addRecord appends under a
 * ReentrantLock, and drainRecords copies and empties the list under the same lock. The inherited
 * change list and observers are not used here.
 */
package app.state;

import app.cache.model.LogImage;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ErrorLog extends ChangeTracker {

    private final ArrayList<ErrorRecord> records = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Plain holder with public mutable fields; a drained record can still be changed by whoever
     * holds it.
     */
    public static class ErrorRecord {
        public String tag;
        public String message;
        public String detail;
        public String exceptionName;
        public LogImage.OwnerType status;
    }

    public void addRecord(String tag, String message, String detail, LogImage.OwnerType status, Exception ex) {
        lock.lock();
        try {
            ErrorRecord record = new ErrorRecord();
            record.tag = tag;
            record.message = message;
            record.detail = detail;
            record.status = status;
            // Only the simple class name is kept, with no message or stack trace; with a null ex,
            // exceptionName stays null.
            if (ex != null) {
                record.exceptionName = ex.getClass().getSimpleName();
            }
            records.add(record);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drains all pending error records atomically.
     * Returns the drained records and clears the internal list.
     */
    public ArrayList<ErrorRecord> drainRecords() {
        lock.lock();
        try {
            // Copying and clearing under one lock makes each record appear in exactly one drain.
            final ArrayList<ErrorRecord> snapshot = new ArrayList<>(records);
            records.clear();
            return snapshot;
        } finally {
            lock.unlock();
        }
    }
}
