/*
 * Represents one cache log, either downloaded or a local draft, and stores, queries and exports
 * rows of the log table. Every load method goes through queryLogs, which joins each log to its
 * cache and fills one LogEntry per row. It can drop types hidden by the static filter flags, and
 * callers then add distances and reorder the list. Saving runs in one transaction and chooses
 * between update, insert or no write by matching drafts by log id, downloaded logs by remote id,
 * and other logs by same-day logs of the same type and finder. Drafts carry a negative remote id
 * and are passed to the cache's applyLogChange when saved, deleted or committed; the filter flags
 * are shared static state and stay false until loadFilters runs.
 */
package app.cache.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model2.ResultTask;
import app.cache.util.BbCodeFormatter;
import app.cache.util.DateUtils;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.garmerel.ImportStats;
import app.state.EntryChangeLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements ResultTask: take returns a fresh instance and finish resets an instance's fields to
 * their empty values.
 */
public class LogEntry implements ResultTask<LogEntry> {
    /*
     * loading
     */

    public static void commitDrafts(MainApplication application, DatabaseWrapper db) {
        // Removes every loaded draft in one transaction: each draft is passed to its cache's
        // applyLogChange with false and true, its row and images are deleted, and the deletion is
        // recorded in the primary store so listeners are notified once at the end.
        db.beginTransaction();
        try {
            EntryChangeLog primaryStore = application.getPrimaryStore();
            primaryStore.beginChange();

            // Limit Integer.MAX_VALUE with location 0 loads all drafts without computing
            // distances; because queryLogs uses an inner join with the cache table, drafts whose
            // cache row is missing are not in this list.
            ArrayList<LogEntry> drafts = LogEntry.loadDrafts(db, 0, Integer.MAX_VALUE);

            Geocache cache = null;
            for (LogEntry log : drafts) {

                // Drafts arrive newest first, so the cache object is reused only while consecutive
                // drafts share a cache id; otherwise it is looked up again and may come back null.
                if (cache == null || cache.getCacheId() != log.cacheId) {
                    cache = Geocache.findById(db, log.cacheId);
                }

                if (cache != null) {
                    cache.applyLogChange(db, log, false, true);
                }

                // delete with updateCache true calls applyLogChange on the cache once more,
                // passing isDraft() as the last flag, before removing the log's images and row.
                log.delete(db, true);

                // cache may be null here and is passed on as it is.
                primaryStore.addDelete(log, cache);
            }

            // Removes any remaining rows with gs_id -1, such as drafts left out of the inner join
            // above because their cache row is missing.
            db.delete("log", "gs_id = -1", null);

            db.setTransactionSuccessful();
            // Listeners are notified before endTransaction commits; if anything above throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the whole batch back.
            primaryStore.notifyChanged();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Before the logs are deleted, the cache's found date is reset, in the same transaction.
     */
    public static void deleteLogsForCache(DatabaseWrapper db, int cacheId) {
        // Logs of every kind for the cache are removed, drafts included, and the flag update and
        // the delete commit or roll back together.
        db.beginTransaction();
        try {
            Geocache cache = Geocache.findById(db, cacheId);

            if (cache != null) {
                // 0 clears the found date; updateFlags writes the cache's changed fields before
                // the log rows are removed.
                cache.setDateFoundField(0L);
                cache.updateFlags(db);
            }

            db.delete("log", "cache_id=?", new String[]{Integer.toString(cacheId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Does nothing when there are no drafts, because exportToFile then returns null.
     */
    public static void email(Context context, DatabaseWrapper db, int logLimit) throws IOException {
        String zipPath = exportToFile(db, logLimit);

        if (zipPath != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            intent.setType("multipart/mixed");
            intent.putExtra(Intent.EXTRA_SUBJECT, "fieldnotes " + DateUtils.formatDateTime(System.currentTimeMillis()));
            intent.putExtra(Intent.EXTRA_TEXT, context.getText(R.string.label_trail_mailtext));

            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.parse("file://" + zipPath));

            // Images load with no limit; loadImages keeps the list on each freshly loaded
            // LogEntry.
            for (LogEntry log : LogEntry.loadDrafts(db, 0, logLimit)) {
                for (LogImage2 image : log.loadImages(db, Integer.MAX_VALUE)) {
                    String imagePath = image.getPrimaryPath();
                    uris.add(Uri.parse("file://" + imagePath));
                }
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Opens a chooser so the user picks the app that sends the message.
            context.startActivity(Intent.createChooser(intent, "Email:"));
        }
    }

    /**
     * Counts every row of the log table, drafts included; the long result is narrowed to int.
     */
    public static int countAll(DatabaseWrapper db) {
        SQLiteStatement stmt = db.compileStatement("select count(*) from log");
        int count = (int) stmt.simpleQueryForLong();
        stmt.close();

        return count;
    }

    /**
     * Counts the rows stored with the given import id.
     */
    public static int countForImport(DatabaseWrapper db, long importId) {
        SQLiteStatement stmt = db.compileStatement("select count(*) from log where import_id=" + importId);
        int count = (int) stmt.simpleQueryForLong();
        stmt.close();

        return count;
    }

    /**
     * Counts rows with gs_id -1, a nonzero hasbeenfavorited and the given user id.
     */
    public static int countFavorited(DatabaseWrapper db, int userId) {
        SQLiteStatement stmt = db.compileStatement(
                "select count(*) from log where gs_id = -1 and hasbeenfavorited <> 0 and user_id=" + userId
        );

        int count = (int) stmt.simpleQueryForLong();
        stmt.close();

        return count;
    }

    /**
     * Writes up to logLimit drafts, newest first, one CRLF-terminated line each: cache code, ISO
     * date, the log type's label and the quoted text. Returns the file path, or null without
     * writing when there are no drafts.
     */
    public static String exportToFile(DatabaseWrapper db, int logLimit) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<LogEntry> list = loadDrafts(db, 0, logLimit);

        if (list.size() == 0) {
            return null;
        }

        for (LogEntry log : list) {

            // loadCache keeps the looked-up cache on the log for later calls.
            Geocache gc = log.loadCache(db);

            if (gc != null) {
                stringBuilder.append(gc.getCode()).append(',');
                stringBuilder.append(DateUtils.formatIsoTime(log.getDate())).append(',');

                // Only ten types have their own label; every other type, Note included, is
                // exported as Write note.
                switch (log.getType()) {
                    case FoundIt:
                        stringBuilder.append("Found it");
                        break;
                    case DidntFindIt:
                        stringBuilder.append("Didn't find it");
                        break;
                    case NeedsMaintenance:
                        stringBuilder.append("Needs Maintenance");
                        break;
                    case Disabled:
                        stringBuilder.append("Temporarily Disable Listing");
                        break;
                    case Enabled:
                        stringBuilder.append("Enable Listing");
                        break;
                    case OwnerMaintenance:
                        stringBuilder.append("Owner Maintenance");
                        break;
                    case Archived:
                        stringBuilder.append("Archive");
                        break;
                    case WillAttend:
                        stringBuilder.append("Will Attend");
                        break;
                    case Attended:
                        stringBuilder.append("Attended");
                        break;
                    case WebcamPhotoTaken:
                        stringBuilder.append("Webcam Photo Taken");
                        break;
                    default:
                        stringBuilder.append("Write note");
                        break;
                }

                stringBuilder.append(',');

                // quote text so commas are not interpreted by csv parser
                stringBuilder.append('"');
                // Newlines become spaces so each log stays on one line of the file.
                stringBuilder.append(log.getText().replace("\n", " "));
                stringBuilder.append('"');
            }

            stringBuilder.append("\r\n");
        }

        // Written as UTF-16 text under the app's storage directory with a fixed file name.
        String path = MainApplication.storageDir + "fieldnotes.txt";
        FileUtil.writeTextWithCharset(stringBuilder.toString(), path, "UTF-16");

        return path;
    }

    /**
     * Per-type visibility flags read by passesFilter. Being static, they are shared by all
     * instances and queries; Java starts them as false, so every filtered query returns nothing
     * until loadFilters has run.
     */
    private static boolean showPublished;
    private static boolean showFound;
    private static boolean showDidntFind;
    private static boolean showNote;
    private static boolean showArchived;
    private static boolean showNeedsMaint;
    private static boolean showOwnerMaint;
    private static boolean showDisabled;
    private static boolean showEnabled;
    private static boolean showReviewerNote;
    private static boolean showCoordsUpdated;
    private static boolean showUnarchived;
    private static boolean showWillAttend;
    private static boolean showAttended;
    private static boolean showWebcam;
    private static boolean showUnknown;

    /**
     * True when at least one of the sixteen flags is false, meaning some log type is hidden.
     */
    public static boolean anyFilterOff() {
        return !(showPublished && showFound && showDidntFind && showNote && showArchived && showNeedsMaint && showOwnerMaint && showDisabled && showEnabled && showReviewerNote && showCoordsUpdated && showUnarchived && showWillAttend && showAttended && showWebcam && showUnknown);
    }

    /**
     * Each preference defaults to true, so a type is shown unless its setting is explicitly off.
     */
    public static void loadFilters(Settings settings) {
        showPublished = settings.getBooleanPref("logfilter_type_published", true);
        showFound = settings.getBooleanPref("logfilter_type_found", true);
        showDidntFind = settings.getBooleanPref("logfilter_type_dnf", true);
        showNote = settings.getBooleanPref("logfilter_type_note", true);
        showArchived = settings.getBooleanPref("logfilter_type_archived", true);
        showNeedsMaint = settings.getBooleanPref("logfilter_type_needsmaint", true);
        showOwnerMaint = settings.getBooleanPref("logfilter_type_ownermaint", true);
        showDisabled = settings.getBooleanPref("logfilter_type_disabled", true);
        showEnabled = settings.getBooleanPref("logfilter_type_enabled", true);
        showReviewerNote = settings.getBooleanPref("logfilter_type_reviewernote", true);
        showCoordsUpdated = settings.getBooleanPref("logfilter_type_coordsupdated", true);
        showUnarchived = settings.getBooleanPref("logfilter_type_unarchived", true);
        showWillAttend = settings.getBooleanPref("logfilter_type_willattend", true);
        showAttended = settings.getBooleanPref("logfilter_type_attended", true);
        showWebcam = settings.getBooleanPref("logfilter_type_webcamphoto", true);
        showUnknown = settings.getBooleanPref("logfilter_type_unknown", true);
    }

    /**
     * Fifteen types map to their own flag; any other type, Unknown included, falls through to
     * showUnknown.
     */
    private static boolean passesFilter(LogEntry log) {
        switch (log.getType()) {
            case FoundIt:
                return showFound;
            case DidntFindIt:
                return showDidntFind;
            case NeedsMaintenance:
                return showNeedsMaint;
            case Disabled:
                return showDisabled;
            case Enabled:
                return showEnabled;
            case OwnerMaintenance:
                return showOwnerMaint;
            case Archived:
                return showArchived;
            case WillAttend:
                return showWillAttend;
            case Attended:
                return showAttended;
            case WebcamPhotoTaken:
                return showWebcam;
            case Note:
                return showNote;
            case Published:
                return showPublished;
            case ReviewerNote:
                return showReviewerNote;
            case CoordsUpdated:
                return showCoordsUpdated;
            case UnArchived:
                return showUnarchived;
        }

        return showUnknown;
    }

    /**
     * Builds one select over log joined with its cache, appending joinStmt, where, order by and
     * limit in that order, and binds values to the ? placeholders in order. joinStmt must end with
     * a space because where follows it directly, and a limit of 0 or less means no limit.
     * Filtering runs in Java after the SQL limit, so with useFilter a limit of 50 can yield fewer
     * than 50 logs.
     */
    private static ArrayList<LogEntry> queryLogs(DatabaseWrapper db, String joinStmt, String whereClause, String orderByClause, String[] values, int limit, boolean useFilter) {
        // The columns here are read below by position 0 to 16; the last one is 1 when at least one
        // logimage row exists for the log.
        String sql = "select n.log_id, n.gs_id, n.import_id, n.cache_id, n.type, n.date_created, n.text, n.encrypted, n.latitude, n.longitude, n.guid, n.hasbeenfavorited, n.user_id, c.latitude, c.longitude, draft_refcode, exists(select 1 from logimage where log_id=n.log_id limit 1) from log n inner join cache c on c.cache_id = n.cache_id ";

        if (joinStmt != null) {
            sql += joinStmt;
        }

        if (whereClause != null) {
            sql += "where " + whereClause;
        }

        if (orderByClause != null) {
            sql += " order by " + orderByClause;
        }

        if (limit > 0) {
            sql += " limit " + limit;
        }

        Cursor cursor = db.rawQuery(sql, values);
        ArrayList<LogEntry> logs = new ArrayList<LogEntry>();
        // Sizes the list for the full row count, even though filtering may keep fewer rows.
        logs.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            LogEntry log = new LogEntry();

            log.logId = cursor.getInt(0);
            log.gsId = cursor.getInt(1);
            log.importId = cursor.getLong(2);
            log.cacheId = cursor.getInt(3);
            // type is stored as its enum ordinal, matching the type.ordinal() that save binds.
            log.type = LogType.fromOrdinal(cursor.getInt(4));
            log.date = cursor.getLong(5);
            log.text = cursor.getString(6);
            log.encrypted = cursor.getInt(7) > 0;

            // A missing latitude or longitude leaves coords at 0, the value used for no position.
            if (cursor.isNull(8) || cursor.isNull(9)) {
                log.coords = 0;
            } else {
                log.coords = GeoUtils.pack(cursor.getInt(8), cursor.getInt(9));
            }

            if (cursor.isNull(10)) {
                log.guid = null;
            } else {
                log.guid = cursor.getString(10);
            }

            // favorited stays false when the column is null.
            if (!cursor.isNull(11)) {
                log.favorited = cursor.getInt(11) != 0;
            }

            // Looks up the finder row by row; user id 0, which save stores for drafts, is passed
            // like any other id.
            log.setFinder(User.getUserById(db, cursor.getInt(12)));

            // cache coordinates
            log.cacheCoords = GeoUtils.pack(cursor.getInt(13), cursor.getInt(14));

            if (!cursor.isNull(15)) {
                log.draftRefcode = cursor.getString(15);
            }

            // hasImages comes from the exists subquery, so no images need to be loaded to know
            // they exist.
            log.hasImages = cursor.getInt(16) != 0;

            if (!useFilter || passesFilter(log)) {
                logs.add(log);
            }
        }

        cursor.close();

        return logs;
    }

    // Find logs for one cache
    public static ArrayList<LogEntry> loadForCache(DatabaseWrapper db, long myLocation, int cacheId, int logLimit) {
        // Newest first; within one date, ascending gs_id puts drafts (-1) before downloaded logs,
        // and moveUnsyncedFirst then lifts every draft above the synced logs whatever its date.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.cache_id = ?",
                "n.date_created desc, n.gs_id, n.log_id desc",
                new String[]{Integer.toString(cacheId)},
                logLimit,
                false
        );

        applyDistance(logs, myLocation);
        moveUnsyncedFirst(logs);

        return logs;
    }

    /**
     * Returns one cache's logs whose date lies between dateFrom and dateTo, both ends included,
     * oldest first; save uses it for its same-day duplicate check.
     */
    public static ArrayList<LogEntry> loadForCacheInRange(DatabaseWrapper db, int cacheId, long dateFrom, long dateTo, int logLimit) {
        return queryLogs(
                db,
                null,
                "n.cache_id = ? and n.date_created >= ? and n.date_created <= ?",
                "n.date_created",
                new String[]{String.valueOf(cacheId), String.valueOf(dateFrom), String.valueOf(dateTo)},
                logLimit,
                false
        );
    }

    // Drafts for one cache
    public static ArrayList<LogEntry> loadDraftsForCache(DatabaseWrapper db, int cacheId) {
        // Caps the result at 50 drafts, newest first.
        return queryLogs(
                db,
                null,
                "n.cache_id = ? and n.gs_id = -1",
                "n.date_created desc",
                new String[]{Integer.toString(cacheId)},
                50,
                false
        );
    }

    // Logs nearest to the given location, filtered by type
    public static ArrayList<LogEntry> loadRecent(DatabaseWrapper db, long myLocation, int logLimit) {
        // SQL orders by the nearest-position expression, so the limit keeps the nearest rows; the
        // list is then re-sorted by computed distance, and with myLocation 0 every distance stays
        // 0, so the order becomes newest first.
        ArrayList<LogEntry> logs = queryLogs(db, null, null, GeoUtils.nearestSqlExpression(myLocation), null, logLimit, true);

        applyDistance(logs, myLocation);

        return sortByDistance(logs);
    }

    // Recent logs, not filtered but does not allow drafts
    public static ArrayList<LogEntry> loadPublished(DatabaseWrapper db, long myLocation, int logLimit) {
        // Logs of type Published, newest first, ignoring the filter flags.
        return loadByType(db, LogType.Published, myLocation, logLimit);
    }

    // find logs for user
    public static ArrayList<LogEntry> loadForUser(DatabaseWrapper db, long myLocation, int userId, int logLimit) {
        // All of the user's logs, newest first, with no type filtering and without moving drafts
        // ahead.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.user_id = ?",
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                new String[]{Integer.toString(userId)},
                logLimit, false
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    public static ArrayList<LogEntry> loadDidntFindForUser(DatabaseWrapper db, int userId, long myLocation, int logLimit) {
        // The type is inlined as its ordinal while the user id is bound as a parameter.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.type = " + LogType.DidntFindIt.ordinal() + " and n.user_id=?",
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                new String[]{String.valueOf(userId)},
                logLimit,
                false
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    // recent logs for user's own caches
    public static ArrayList<LogEntry> loadOwned(DatabaseWrapper db, long myLocation, int logLimit) {
        // c.myown is read from the joined cache row, so this selects type-filtered logs on caches
        // whose myown value is above 0.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "c.myown > 0",
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                null,
                logLimit,
                true
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    // Logs by user, filtered by type, drafts first
    public static ArrayList<LogEntry> loadForUserOwned(DatabaseWrapper db, int userId, long myLocation, int logLimit) {
        // Same query as loadForUser, but with the type filter applied and drafts moved ahead
        // afterwards.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.user_id = ?",
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                new String[]{String.valueOf(userId)},
                logLimit,
                true
        );

        applyDistance(logs, myLocation);
        moveUnsyncedFirst(logs);

        return logs;
    }

    // All logs, allows unsynced
    public static ArrayList<LogEntry> loadAll(DatabaseWrapper db, long myLocation, int logLimit) {
        // Every log, filtered by type, newest first, drafts included.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                null,
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                null,
                logLimit,
                true
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    // logs not synced
    public static ArrayList<LogEntry> loadDrafts(DatabaseWrapper db, long myLocation, int logLimit) {
        // Drafts are stored with gs_id -1; newest first, with no type filtering.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.gs_id = -1",
                "n.date_created desc",
                null,
                logLimit,
                false
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    // find logs by type
    private static ArrayList<LogEntry> loadByType(DatabaseWrapper db, LogType logType, long myLocation, int logLimit) {
        // Used by loadPublished; the type is inlined as its ordinal and no filter flags apply.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.type = " + logType.ordinal(),
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                null,
                logLimit,
                false
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    /**
     * A myLocation of 0 means no position is known, so distance keeps its previous value, which is
     * 0 for freshly loaded logs.
     */
    private static void applyDistance(ArrayList<LogEntry> logs, long myLocation) {
        if (myLocation != 0) {
            for (LogEntry log : logs) {
                log.distance = GeoUtils.distance(myLocation, log.cacheCoords);
            }
        }
    }

    // find logs for import
    public static ArrayList<LogEntry> loadForImport(DatabaseWrapper db, long myLocation, long importId, int logLimit) {
        // Logs stored by one import run, newest first.
        ArrayList<LogEntry> logs = queryLogs(
                db,
                null,
                "n.import_id = ?",
                "n.date_created desc, n.gs_id desc, n.log_id desc",
                new String[]{Long.toString(importId)},
                logLimit,
                false
        );

        applyDistance(logs, myLocation);

        return logs;
    }

    // Logs belonging to a stored query result
    public static ArrayList<LogEntry> loadByQuery(DatabaseWrapper db, int queryId, int logLimit) {
        // queryresult rows link a stored query id to log ids; the join text ends with a space
        // because queryLogs appends where right after it.
        return queryLogs(
                db,
                "inner join queryresult qr on qr.log_id = n.log_id ",
                "qr.query_id = ?",
                "n.date_created desc, n.gs_id, n.log_id desc",
                new String[]{String.valueOf(queryId)},
                logLimit,
                false
        );
    }

    /**
     * No ordering or limit; returns the first row for the id, or null when none exists.
     */
    public static LogEntry loadById(DatabaseWrapper db, int logId) {
        ArrayList<LogEntry> logs = queryLogs(db, null, "n.log_id = ?", null, new String[]{Integer.toString(logId)}, 0, false);

        if (logs.size() > 0) {
            return logs.get(0);
        }

        return null;
    }

    /**
     * Changes the list in place and also returns it; the gsId < 0 test is the same one isDraft
     * uses.
     */
    private static ArrayList<LogEntry> moveUnsyncedFirst(ArrayList<LogEntry> logs) {
        int next = 0;

        // This moves drafts to the front, keeping the drafts and the synced logs in order. For
        // example, A,d1,B,d2 becomes d1,d2,A,B.
        for (int x = 0; x < logs.size(); x++) {
            LogEntry log = logs.get(x);

            if (log.gsId < 0) {
                // Removing at x and inserting at next, which is never above x, keeps the list
                // length, so the next iteration reads the element after the moved draft and
                // nothing is skipped.
                logs.add(next, logs.remove(x));
                next++;
            }
        }

        return logs;
    }

    // sort ascending
    private static ArrayList<LogEntry> sortByDistance(ArrayList<LogEntry> logs) {
        // Ascending distance; equal distances fall back to newest date first because the date
        // comparison swaps rhs and lhs.
        Collections.sort(
                logs, (lhs, rhs) -> {
                    if (lhs.distance < rhs.distance) {
                        return -1;
                    } else if (lhs.distance > rhs.distance) {
                        return 1;
                    } else {
                        return Long.compare(rhs.date, lhs.date);
                    }
                }
        );

        return logs;
    }

    /*
     * properties
     */
    private String guid;

    /**
     * Null until set; getFinder substitutes an empty User, so callers of getFinder never receive
     * null.
     */
    private User finder = null;

    /**
     * Creation time in milliseconds; save rounds it down to a multiple of 86400000, one day in
     * milliseconds, for its duplicate check.
     */
    private long date;

    private long importId;

    private int cacheId;

    /**
     * -1 for drafts from the queries' point of view, positive for logs with a remote id, 0
     * otherwise; any negative value makes isDraft true.
     */
    private long gsId;

    /**
     * Row id, 0 until loaded or inserted; equals compares only this field.
     */
    private int logId;

    /**
     * Persisted as its ordinal.
     */
    private LogType type;

    private String text;

    /**
     * Cached result of getStrippedText.
     */
    private String strippedText;

    /**
     * Latitude and longitude packed by GeoUtils.pack; 0 means no position.
     */
    private long coords;

    private boolean favorited;

    /**
     * Position of the log's cache, the input for distance.
     */
    private long cacheCoords;

    /**
     * Distance to the caller's position, set by applyDistance and compared by sortByDistance.
     */
    private long distance;

    /**
     * Filled lazily by loadCache.
     */
    private Geocache cache;

    /**
     * 0 means not yet checked, 1 markup found, 2 none; setText resets it to 0.
     */
    private short textCheck;

    private String draftRefcode;

    private boolean encrypted;

    private String userName;

    private boolean hasImages;

    /**
     * Null until loaded, requested or added to; loadImages reads the database only while it is
     * null.
     */
    private ArrayList<LogImage2> images;

    /**
     * Set by saveWithListener: true only when that call inserted a new row.
     */
    private boolean inserted;

    public User getFinder() {
        if (finder == null) {
            finder = new User();
        }

        return finder;
    }

    public String getUserName() {
        return userName;
    }

    public int getCacheId() {
        return cacheId;
    }

    public Geocache getCache() {
        return cache;
    }

    /**
     * cacheId 0 yields null; a found cache is kept, while a null result is looked up again on the
     * next call.
     */
    public Geocache loadCache(DatabaseWrapper db) {
        if (cache == null) {
            if (cacheId != 0) {
                cache = Geocache.findById(db, cacheId);
            }
        }

        return cache;
    }

    public long getDate() {
        return date;
    }

    public boolean isFavorited() {
        return favorited;
    }

    /**
     * Returns an empty list when nothing is held; after that, loadImages returns this list instead
     * of querying.
     */
    public ArrayList<LogImage2> getImages() {
        if (images == null) {
            images = new ArrayList<LogImage2>();
        }

        return images;
    }

    /**
     * limit applies only to the first load; later calls return the held list unchanged.
     */
    public ArrayList<LogImage2> loadImages(DatabaseWrapper db, int limit) {
        if (images == null) {
            images = LogImage2.loadList(db, logId, limit);
        }

        return images;
    }

    public int getLogId() {
        return logId;
    }

    /**
     * The remote id is narrowed to int before formatting.
     */
    public String getGcCode() {
        return DateUtils.formatLogCode((int) gsId);
    }

    public String getText() {
        return text;
    }

    /**
     * Formats the markup once and returns the cached result afterwards.
     */
    public String getStrippedText() {
        if (strippedText != null) {
            return strippedText;
        }

        strippedText = BbCodeFormatter.formatMarkup(text);

        return strippedText;
    }

    public LogType getType() {
        return type;
    }

    public boolean hasMarkup() {
        if (textCheck == 0) {
            // Markup is assumed when the text contains '[', '&#', or an http or https URL; for
            // example "see [b]x[/b]" stores 1, "ok" stores 2, and null text stores 2.
            textCheck = (text != null && (text.indexOf('[') >= 0 || text.contains("&#") || text.contains("http://") || text.contains("https://"))) ? (short) 1 : (short) 2;
        }

        return textCheck == 1;
    }

    public boolean hasImages() {
        return hasImages;
    }

    public boolean isDraft() {
        return gsId < 0;
    }

    public boolean wasInserted() {
        return inserted;
    }

    /**
     * Deletes the image's files and row even when the list was never loaded, then drops it from
     * the list.
     */
    public void removeImage(DatabaseWrapper db, LogImage2 logImage) {
        if (images == null) {
            images = new ArrayList<LogImage2>();
        }

        logImage.deleteFiles();
        logImage.delete(db);

        images.remove(logImage);
    }

    /**
     * Saves without import statistics; returns true only for a new insert.
     */
    public synchronized boolean save(DatabaseWrapper db) {
        return saveWithListener(db, null);
    }

    /**
     * Compiled on first use and reused by every later save across all instances; bindings are
     * cleared after each execution.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;

    /**
     * Decides in one transaction whether to update a matching row, insert a new one, or write
     * nothing, then saves attached images under the resulting log id. forceAdd means a matching
     * row exists, so no insert happens, and forceUpdate means that row must be rewritten;
     * forceUpdate is set only together with forceAdd, so at most one of update and insert runs.
     */
    public synchronized boolean saveWithListener(DatabaseWrapper db, ImportStats importStats) {
        inserted = false;
        boolean forceAdd = false;
        boolean forceUpdate = false;

        db.beginTransaction();

        try {
            // Drafts store user id 0; the finder is saved, and its id used, only for non-draft
            // logs.
            int finderId = finder != null && !isDraft() ? finder.save(db) : 0;

            if (gsId < 0) {
                // a negative gs id marks a draft: replace an already stored version and update the cache
                Geocache cache = Geocache.findById(db, cacheId);

                // A draft with a log id is already stored: its stored version is first passed to
                // applyLogChange with false, and the row is then rewritten in place rather than
                // inserted.
                if (logId != 0) {
                    if (cache != null) {
                        LogEntry log = LogEntry.loadById(db, logId);

                        if (log != null) {
                            cache.applyLogChange(db, log, false, true);
                        }
                    }

                    forceAdd = true;
                    forceUpdate = true;
                }

                if (cache != null) {
                    // The draft being saved is then passed to applyLogChange with true.
                    cache.applyLogChange(db, this, true, true);
                }
            } else {
                if (gsId > 0) {
                    // if gssync != 0 it's from GS and might have already been added, check if it has changed or not
                    Cursor cursor = db.rawQuery("select log_id, text from log where gs_id=?", new String[]{String.valueOf(gsId)});

                    // A stored row with the same remote id is reused and rewritten only when the
                    // texts differ after removing all whitespace; for example "a b" and "ab" count
                    // as equal.
                    if (cursor.moveToFirst()) {
                        logId = cursor.getInt(0);
                        forceUpdate = !cursor.getString(1).replaceAll("\\s", "").equals(text.replaceAll("\\s", ""));
                        forceAdd = true;
                    }

                    cursor.close();
                }

                // check if it already exists anyway before adding like GS
                if (!forceAdd) {

                    // match on date + type
                    long minTime = date - date % 86400000;
                    // Example: date 90000000 gives minTime 86400000 and maxTime 172800000, the
                    // start of that day and of the next, both included by loadForCacheInRange.
                    long maxTime = minTime + 86400000;
                    ArrayList<LogEntry> dateMatch = loadForCacheInRange(db, cacheId, minTime, maxTime, Integer.MAX_VALUE);

                    for (LogEntry existingEntry : dateMatch) {
                        String thisText = text.replaceAll("\\s", "");
                        String thatText = existingEntry.getText().replaceAll("\\s", "");

                        // exists already unless, this text is empty but that is not
                        if (!existingEntry.isDraft() && existingEntry.getType().ordinal() == type.ordinal() && existingEntry.getFinder().getId() == (finder == null ? 0 : finder.getId()) && (thatText.contains(thisText) || thisText.contains(thatText))) {
                            forceAdd = true;
                            logId = existingEntry.getLogId();
                            // Only an empty stored text is replaced by a non-empty new one;
                            // otherwise the matched row stays as it is.
                            forceUpdate = thatText.length() == 0 && thisText.length() > 0;
                            break;
                        }
                    }
                }
            }

            // With forceAdd true and forceUpdate false nothing is written, yet the images below
            // are still saved against the matched row's id.
            boolean isInsert = !forceAdd;

            if (forceUpdate) {
                if (updateStatement == null) {
                    updateStatement = db.compileStatement(
                            "update log set cache_id=?, user_id=?, type=?, date_created=?, text=?, gs_id=?, import_id=?, encrypted=?, latitude=?, longitude=?, guid=?, hasbeenfavorited=?, draft_refcode=? where log_id=?"
                    );

                }

                updateStatement.bindLong(1, cacheId);
                updateStatement.bindLong(2, finderId);
                updateStatement.bindLong(3, type.ordinal());
                updateStatement.bindLong(4, date);
                updateStatement.bindString(5, text);
                updateStatement.bindLong(6, gsId);
                updateStatement.bindLong(7, importId);
                updateStatement.bindLong(8, encrypted ? 1 : 0);
                updateStatement.bindLong(9, GeoUtils.latitudeOf(coords));
                updateStatement.bindLong(10, GeoUtils.longitudeOf(coords));

                if (guid == null) {
                    updateStatement.bindNull(11);
                } else {
                    updateStatement.bindString(11, guid);
                }

                updateStatement.bindLong(12, favorited ? 1 : 0);

                if (draftRefcode == null) {
                    updateStatement.bindNull(13);
                } else {
                    updateStatement.bindString(13, draftRefcode);
                }

                // log_id selects the row to rewrite: the draft's own id, or the id found by remote
                // id or date match.
                updateStatement.bindLong(14, logId);
                updateStatement.execute();
                updateStatement.clearBindings();

                if (importStats != null) {
                    // Each rewrite is counted through addAttended.
                    importStats.addAttended();
                }
            }

            if (isInsert) {
                if (insertStatement == null) {
                    insertStatement = db.compileStatement(
                            "insert into log (cache_id, user_id, type, date_created, text, gs_id, import_id, encrypted, latitude, longitude, guid, hasbeenfavorited, draft_refcode) values(?,?,?,?,?,?,?,?,?,?,?,?,?)"
                    );
                }

                insertStatement.bindLong(1, cacheId);
                insertStatement.bindLong(2, finderId);
                insertStatement.bindLong(3, type.ordinal());
                insertStatement.bindLong(4, date);
                insertStatement.bindString(5, text);
                insertStatement.bindLong(6, gsId);
                insertStatement.bindLong(7, importId);
                insertStatement.bindLong(8, encrypted ? 1 : 0);
                insertStatement.bindLong(9, GeoUtils.latitudeOf(coords));
                insertStatement.bindLong(10, GeoUtils.longitudeOf(coords));

                if (guid == null) {
                    insertStatement.bindNull(11);
                } else {
                    insertStatement.bindString(11, guid);
                }

                insertStatement.bindLong(12, favorited ? 1 : 0);

                if (draftRefcode == null) {
                    insertStatement.bindNull(13);
                } else {
                    insertStatement.bindString(13, draftRefcode);
                }

                // executeInsert returns the new row id, or -1 when the insert fails.
                logId = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();

                if (logId == -1) {
                    // sneakyThrow always throws; the throw keyword only tells the compiler that
                    // this path ends here.
                    throw sneakyThrow(new DatabaseUnavailableException("insert log failed"));
                }

                inserted = true;

                if (importStats != null) {
                    // Inserts are counted through addFound and per type through addLogCount.
                    importStats.addFound();
                    importStats.addLogCount(type);
                }
            }

            // Images receive the final log id before saving, so the images of a new log point at
            // the row just inserted.
            if (images != null) {
                for (LogImage2 logImage : images) {
                    logImage.setLogId(logId);
                    logImage.save(db);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // False for rewrites and for duplicates left unchanged.
        return inserted;
    }

    // rethrows a possibly checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is not checked at run time, so the exception is thrown as
        // it is, checked or not, without a throws clause at the caller.
        throw (T) thrown;
    }

    /**
     * Skips an image equal to one already held, so adding it twice keeps a single entry.
     */
    public void addImage(LogImage2 logImage) {
        if (images == null) {
            images = new ArrayList<LogImage2>();
        }

        for (LogImage2 image : images) {
            if (image.equals(logImage)) {
                return;
            }
        }

        images.add(logImage);
    }

    public void setFinder(User finder) {
        this.finder = finder;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCacheId(int cacheId) {
        this.cacheId = cacheId;
    }

    @Override
    public void finish() {
        // Resets the fields to their empty values so the instance can be filled again; images
        // becomes null, so the next loadImages queries the database.
        this.logId = 0;
        this.cacheId = 0;
        this.type = LogType.Unknown;
        this.date = 0;
        this.text = null;
        this.strippedText = null;
        this.finder = null;
        this.cache = null;
        this.distance = 0;
        this.gsId = 0;
        this.importId = 0;
        this.coords = 0;
        this.favorited = false;
        this.draftRefcode = null;
        this.encrypted = false;
        this.cacheCoords = 0;
        this.textCheck = 0;
        this.hasImages = false;
        this.images = null;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        // Logs are equal by row id alone, so two unsaved logs with id 0 compare equal.
        return this == o || o instanceof LogEntry && this.logId == ((LogEntry) o).logId;
    }

    public void setDraftRefcode(String refcode) {
        this.draftRefcode = refcode;
    }
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public LogEntry take() {
        // Returns a new, empty instance on every call.
        return new LogEntry();
    }

    public void delete(DatabaseWrapper db, boolean updateCache) {
        // With updateCache the cache is passed to applyLogChange first, with the log's draft state
        // as the last flag; then the image rows and the log row are removed, all in one
        // transaction.
        db.beginTransaction();

        try {
            if (updateCache) {
                Geocache cache = Geocache.findById(db, cacheId);

                if (cache != null) {
                    cache.applyLogChange(db, this, false, this.isDraft());
                }
            }

            // Loads the images from the database unless a list is already held.
            for (LogImage2 li : loadImages(db, Integer.MAX_VALUE)) {
                li.delete(db);
            }

            db.delete("log", "log_id=?", new String[]{Integer.toString(logId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setGsId(long gsId) {
        this.gsId = gsId;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public void setImportId(long importId) {
        this.importId = importId;
    }

    public void setCoords(long coords) {
        this.coords = coords;
    }

    public void setGcCode(String gcCode) {
        // Converts the code to a numeric remote id; the value stored in gsId also decides isDraft.
        this.gsId = DateUtils.codeToId(gcCode);
    }

    public void setText(String text) {
        this.text = text;
        // Clears the cached markup check so hasMarkup examines the new text.
        this.textCheck = 0;
    }

    public void setType(LogType type) {
        this.type = type;
    }

    /**
     * Empty implementation of ResultTask's start2.
     */
    @Override
    public void start2() {
    }
}
