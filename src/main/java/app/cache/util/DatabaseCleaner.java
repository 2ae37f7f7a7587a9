/*
 * Purges old data according to the retention days in Settings: it deletes log and event rows from
 * the database, then discards offline map tiles and geocache images. execute stores the service
 * and database in fields that deleteOld then reads, so execute is the entry point. The count from
 * each step goes into a text summary, which is recorded as one Discard event together with the
 * total.
 */
package app.cache.util;

import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.Geocache;
import app.cache.model.Settings;
import app.cache.db.DatabaseWrapper;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

/**
 * Database cleaner task.
 */
public class DatabaseCleaner {

    private MainService service;

    private DatabaseWrapper database;

    /**
     * Delete specified old records.
     *
     * @param table      the table to remove records in
     * @param primaryKey the primary key to search for
     * @param where      WHERE clause parameter
     * @param args       WHERE clause arguments
     * @return number of records deleted
     */
    private int deleteOld(final String table, final String primaryKey, final String where, final String[] args) {
        // Deletes at most 100 rows per statement by selecting their keys in a subquery; where and
        // args apply inside that subquery.
        final String deleteWhere = primaryKey + " in (select " + primaryKey + " from " + table + " where " + where + " limit 100)";
        int total = 0;
        // Repeats until a delete returns 0, summing the counts, e.g. 250 matching rows give
        // batches of 100, 100, 50 then 0, returning 250; service.isTrailRestarting() is called
        // after each non-empty batch.
        for (int deleted = database.delete(table, deleteWhere, args); deleted > 0; deleted = database.delete(table, deleteWhere, args)) {
            total += deleted;
            service.isTrailRestarting();
        }
        return total;
    }

    /**
     * Clear tiles before given timestamp.
     *
     * @param time timestamp to clear before (milliseconds)
     */
    private int clearTiles(final long time) {
        return FileUtil.cleanDirectoryBefore(MainApplication.storageDir + "tiles", time);
    }

    public void execute(final MainService service, final DatabaseWrapper database) {
        this.service = service;
        this.database = database;
        final StringBuilder result = new StringBuilder();
        final Settings settings = service.getMainApplication().getSettings();
        // Converts retention days to a cutoff in milliseconds; the long literal makes the product
        // long, so 30 days gives 2,592,000,000 ms before now, a value beyond int range.
        final long logTime = System.currentTimeMillis() - settings.getDiscardLog() * 86400000l;
        final long eventTime = System.currentTimeMillis() - settings.getDiscardEvent() * 86400000l;
        final long mapTime = System.currentTimeMillis() - settings.getDiscardMapTiles() * 86400000l;
        final long offlineTime = System.currentTimeMillis() - settings.getDiscardImages() * 86400000l;
        final int log, event, map, offline;
        int total = 0;
        // Each table gets its own transaction: setTransactionSuccessful is reached only if
        // deleteOld returns normally, and endTransaction runs in finally, so a failure while
        // deleting events leaves the log deletions already committed.
        database.beginTransaction();
        try {
            log = deleteOld("log", "log_id", "date_created < ?", new String[]{String.valueOf(logTime)});
            total += log;
            result.append(log).append(" log records < ").append(DateUtils.formatDate(logTime)).append("\n");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        database.beginTransaction();
        try {
            event = deleteOld("event", "event_id", "date < ?", new String[]{String.valueOf(eventTime)});
            total += event;
            result.append(event).append(" event records < ").append(DateUtils.formatDate(eventTime)).append("\n");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Tile and image cleanup run outside any transaction.
        map = clearTiles(mapTime);
        total += map;
        result.append(map).append(" offline map tiles < ").append(DateUtils.formatDate(mapTime)).append("\n");
        offline = Geocache.discardImagesBefore(offlineTime);
        total += offline;
        result.append(offline).append(" offline images < ").append(DateUtils.formatDate(offlineTime)).append("\n");
        Event.logWithNumber(service.getMainApplication(), database, EventType.Discard, result.toString(), total);
    }

}
