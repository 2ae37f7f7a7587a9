/*
 * Holds one travel bug log entry and stores it in the travelbuglog table. The static finders build
 * a select through queryLogs, which turns each cursor row into a new instance and looks up its
 * user. save writes the user first, then updates or inserts the row, then saves any attached
 * images under the resulting id, all in one transaction. The travel bug, cache, images and decoded
 * text are loaded on first request and cached on the instance. finish clears every field so a
 * ResultTask user can reuse the object.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model2.ResultTask;
import app.cache.util.BbCodeFormatter;
import app.cache.util.DateUtils;
import app.cache.util.GeoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import lombok.SneakyThrows;

public class TravelbugLog implements ResultTask<TravelbugLog> {
    /**
     * Compiled on the first save that needs them and reused by every instance after that, against
     * the DatabaseWrapper passed to that first call; bindings are cleared after each run so no
     * value carries over to the next save.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;

    private int logId;
    private int travelbugId;
    private String code = "";
    private String guid = "";
    private String text = "";
    private long cacheId;
    private int gsId;
    private long importId;
    private boolean archived;
    private boolean encoded;
    private User user = null;
    private LogType logType = LogType.Unknown;
    private long dateCreated = 0;
    private long dateVisited = 0;
    /**
     * Packed latitude and longitude from GeoUtils.pack; 0 means no position and is written as NULL
     * in both columns.
     */
    private long coordinates;
    /**
     * null means the images have not been loaded yet; getLogs fills it from the database, and
     * addLog and removeLog start an empty list instead.
     */
    private ArrayList<TravelBugLogImage> logs;
    private Travelbug travelbug;
    private Geocache cache;
    private String decodedText;
    // 0 = not yet checked, 1 = text contains markup, 2 = plain text
    private short htmlState;

    public int getTravelbugId() {
        return travelbugId;
    }

    public Travelbug getTravelbug() {
        return travelbug;
    }

    /**
     * Queries only while nothing is cached and the id is nonzero; with id 0 it returns null, and
     * after a lookup a changed travelbugId does not refresh the cached object.
     */
    public Travelbug loadTravelbug(DatabaseWrapper db) {
        if (travelbug == null && travelbugId != 0) {
            travelbug = Travelbug.findById(db, travelbugId);
        }
        return travelbug;
    }

    public int getLogId() {
        return logId;
    }

    public LogType getLogType() {
        return logType;
    }

    /**
     * Prefers the visit date and falls back to the creation date, e.g. dateVisited 0 and
     * dateCreated 500 gives 500.
     */
    public long getEffectiveDate() {
        return dateVisited != 0 ? dateVisited : dateCreated;
    }

    /**
     * The result is cached in htmlState until setText resets it to 0; any '[', a numeric entity
     * start "&#" or a link makes the text count as markup, e.g. "found it [b]" gives true.
     */
    public boolean isHtml() {
        if (htmlState == 0) {
            if (0 <= text.indexOf('[') || text.contains("&#") || text.contains("http://") || text.contains("https://")) {
                htmlState = 1;
            } else {
                htmlState = 2;
            }
        }
        return htmlState == 1;
    }

    /**
     * Any negative gsId counts here, while findUnsynced and findUnsyncedForTravelbug match only
     * gs_id = -1.
     */
    public boolean isUnsynced() {
        return gsId < 0;
    }

    /**
     * Deletes the image files and the image row before dropping it from memory. If the list was
     * never loaded it is now an empty list, and a later getLogs returns that list instead of
     * querying.
     */
    public void removeLog(DatabaseWrapper db, TravelBugLogImage log) {
        if (logs == null) {
            logs = new ArrayList<>();
        }
        log.deleteFiles();
        log.delete(db);
        logs.remove(log);
    }

    /**
     * SneakyThrows lets checked exceptions from the calls below, such as
     * DatabaseUnavailableException, leave without a throws clause. The result is true only when a
     * new row was inserted and false when an existing row was updated.
     */
    @SneakyThrows
    public synchronized boolean save(DatabaseWrapper databaseWrapper) {
        boolean hasInserted = false;
        databaseWrapper.beginTransaction();
        try {
            // The user is saved first so that its id can go into user_id; with no user, 0 is
            // stored.
            int userId = this.user != null ? this.user.save(databaseWrapper) : 0;
            boolean hasExisting;
            // A log that is not yet synced has no server id to match, so only a nonzero logId
            // marks it as already stored. A synced log is matched on gs_id and takes over that
            // row's id, so importing the same server log again updates it instead of adding a
            // second row.
            if (this.gsId < 0) {
                hasExisting = this.logId != 0;
            } else {
                Cursor cursor = databaseWrapper.rawQuery("select travelbuglog_id from travelbuglog where gs_id=?", new String[]{String.valueOf(this.gsId)});
                hasExisting = cursor.moveToFirst();
                if (hasExisting) {
                    this.logId = cursor.getInt(0);
                }
                cursor.close();
            }
            if (hasExisting) {
                if (updateStatement == null) {
                    updateStatement = databaseWrapper.compileStatement( "update travelbuglog set travelbug_id=?, gs_id=?, import_id=?, archived=?, encoded=?, code=?, guid=?, text=?, cacheid=?, user_id=?, type=?, date_created=?, date_visit=?, latitude=?, longitude=? where travelbuglog_id=?");
                }
                updateStatement.bindLong(1, this.travelbugId);
                updateStatement.bindLong(2, this.gsId);
                updateStatement.bindLong(3, this.importId);
                updateStatement.bindLong(4, this.archived ? 1 : 0);
                updateStatement.bindLong(5, this.encoded ? 1 : 0);
                updateStatement.bindString(6, this.code);
                updateStatement.bindString(7, this.guid);
                updateStatement.bindString(8, this.text);
                updateStatement.bindLong(9, this.cacheId);
                updateStatement.bindLong(10, userId);
                updateStatement.bindLong(11, this.logType.ordinal());
                updateStatement.bindLong(12, this.dateCreated);
                updateStatement.bindLong(13, this.dateVisited);
                // Zero coordinates become NULL columns, which queryLogs reads back as 0, so the
                // missing position survives a round trip.
                if (this.coordinates == 0) {
                    updateStatement.bindNull(14);
                    updateStatement.bindNull(15);
                } else {
                    updateStatement.bindLong(14, GeoUtils.latitudeOf(this.coordinates));
                    updateStatement.bindLong(15, GeoUtils.longitudeOf(this.coordinates));
                }
                // Parameter 16 is the key in the where clause and must be the row id found above.
                updateStatement.bindLong(16, this.logId);
                updateStatement.execute();
                updateStatement.clearBindings();
            }
            if (!hasExisting) {
                if (insertStatement == null) {
                    insertStatement = databaseWrapper.compileStatement( "insert into travelbuglog (travelbug_id, gs_id, import_id, archived, encoded, code, guid, text, cacheid, user_id, type, date_created, date_visit, latitude, longitude) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                insertStatement.bindLong(1, this.travelbugId);
                insertStatement.bindLong(2, this.gsId);
                insertStatement.bindLong(3, this.importId);
                insertStatement.bindLong(4, this.archived ? 1 : 0);
                insertStatement.bindLong(5, this.encoded ? 1 : 0);
                insertStatement.bindString(6, this.code);
                insertStatement.bindString(7, this.guid);
                insertStatement.bindString(8, this.text);
                insertStatement.bindLong(9, this.cacheId);
                insertStatement.bindLong(10, userId);
                insertStatement.bindLong(11, this.logType.ordinal());
                insertStatement.bindLong(12, this.dateCreated);
                insertStatement.bindLong(13, this.dateVisited);
                if (this.coordinates == 0) {
                    insertStatement.bindNull(14);
                    insertStatement.bindNull(15);
                } else {
                    insertStatement.bindLong(14, GeoUtils.latitudeOf(this.coordinates));
                    insertStatement.bindLong(15, GeoUtils.longitudeOf(this.coordinates));
                }
                // executeInsert returns the new row id, or -1 on failure. Throwing then skips
                // setTransactionSuccessful, so endTransaction rolls back the user write as well.
                this.logId = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();
                if (this.logId == -1) {
                    throw new DatabaseUnavailableException("insert travelbuglog failed");
                }
                hasInserted = true;
            }
            // Images are saved only after logId is known, because each one is stamped with it;
            // only images already in memory are written.
            if (this.logs != null) {
                Iterator<TravelBugLogImage> it = this.logs.iterator();
                while (it.hasNext()) {
                    TravelBugLogImage log = it.next();
                    log.setLogId(logId);
                    log.save(databaseWrapper);
                }
            }
            databaseWrapper.setTransactionSuccessful();
        } finally {
            databaseWrapper.endTransaction();
        }
        return hasInserted;
    }


    public void setCacheId(long cacheId) {
        this.cacheId = cacheId;
    }

    public void setCacheIdFromString(String cacheId) {
        this.cacheId = DateUtils.codeToId(cacheId);
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setGsId(int gsId) {
        this.gsId = gsId;
    }

    public void setImportId(long importId) {
        this.importId = importId;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Clears both cached derived values so that isHtml and getDecodedText work from the new text.
     */
    public void setText(String text) {
        this.text = text;
        this.htmlState = 0;
        this.decodedText = null;
    }

    public void setTravelbugId(int tbugId) {
        this.travelbugId = tbugId;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public void setCoordinates(long coordinates) {
        this.coordinates = coordinates;
    }

    public void setDateVisited(long dateVisited) {
        this.dateVisited = dateVisited;
    }

    public void setGsIdFromString(String gsId) {
        this.gsId = DateUtils.codeToId(gsId);
    }

    /**
     * Skips an image that equals one already in the list, so adding the same image twice keeps a
     * single entry.
     */
    public void addLog(TravelBugLogImage tbLog) {
        if (logs == null) {
            logs = new ArrayList<>();
        }
        for (TravelBugLogImage log : logs) {
            if (log.equals(tbLog)) {
                return;
            }
        }
        logs.add(tbLog);
    }

    @Override
    public void finish() {
        // Resets every field to its initial value so a reused instance carries nothing from its
        // last use.
        logId = 0;
        travelbugId = 0;
        code = "";
        guid = "";
        text = "";
        cacheId = 0;
        gsId = 0;
        importId = 0;
        archived = false;
        encoded = false;
        user = null;
        logType = LogType.Unknown;
        dateCreated = 0;
        dateVisited = 0;
        coordinates = 0;
        logs = null;
        travelbug = null;
        cache = null;
        decodedText = null;
        htmlState = 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof TravelbugLog) && this.logId == ((TravelbugLog) obj).logId;
    }

    /**
     * Returns a fresh instance rather than this one.
     */
    @Override
    public TravelbugLog take() {
        return new TravelbugLog();
    }

    /**
     * The image rows and the log row are deleted in one transaction, so either all go or none do.
     * Integer.MAX_VALUE applies only when the images have not been loaded yet.
     */
    public void delete(DatabaseWrapper db) {
        db.beginTransaction();
        try {
            for (TravelBugLogImage tbLog : getLogs(db, Integer.MAX_VALUE)) {
                tbLog.delete(db);
            }
            db.delete("travelbuglog", "travelbuglog_id=?", new String[]{Integer.toString(this.logId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long getCacheId() {
        return cacheId;
    }

    public Geocache getCache() {
        return cache;
    }

    /**
     * The long cacheId is narrowed to int for the lookup; the result is cached like
     * loadTravelbug's.
     */
    public Geocache loadCache(DatabaseWrapper db) {
        if (cache == null && cacheId != 0) {
            cache = Geocache.findByCacheId(db, (int) cacheId);
        }
        return cache;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public int getGsId() {
        return gsId;
    }

    /**
     * The limit applies only to the first load. Later calls return the cached list whatever limit
     * they pass, e.g. getLogs(db, 5) followed by getLogs(db, 100) still gives at most 5 images.
     */
    public ArrayList<TravelBugLogImage> getLogs(DatabaseWrapper db, int limit) {
        if (logs == null) {
            logs = TravelBugLogImage.listByLogId(db, logId, limit);
        }
        return logs;
    }

    /**
     * Never returns null. A User created here stays on the log, so a later save writes it and
     * stores its id.
     */
    public User getUser() {
        if (user == null) {
            user = new User();
        }
        return user;
    }

    public String getText() {
        return text;
    }

    /**
     * BbCodeFormatter runs once per text; setText clears the cache.
     */
    public String getDecodedText() {
        String decodedText1 = decodedText;
        if (decodedText1 != null) {
            return decodedText1;
        }
        decodedText1 = BbCodeFormatter.formatMarkup(text);
        this.decodedText = decodedText1;
        return decodedText1;
    }

    /**
     * Needs no setup, so this is empty.
     */
    @Override
    public void start2() {
    }

    /**
     * Sorted newest first with ties broken by gs_id, then logs that are not yet synced are moved
     * ahead of the rest.
     */
    public static ArrayList<TravelbugLog> findForTravelbug(DatabaseWrapper db, int travelbugId, int limit) {
        ArrayList<TravelbugLog> logs = queryLogs(db, null, "n.travelbug_id = ?", "n.date_created desc, n.gs_id desc", new String[]{Integer.toString(travelbugId)}, limit);
        moveUnsyncedToFront(logs);
        return logs;
    }

    /**
     * The base select ends with a space, so a join clause must end with one too before "where" is
     * appended. A limit of 0 or less adds no limit, and args fill the ? marks in order.
     */
    private static ArrayList<TravelbugLog> queryLogs(DatabaseWrapper db, String joinClause, String whereClause, String orderClause, String[] args, int limit) {
        String query;
        query = "select n.travelbuglog_id, n.travelbug_id, n.gs_id, n.import_id, n.archived, n.encoded, n.code, n.guid, n.text, n.cacheid, n.type, n.date_created, n.date_visit, n.latitude, n.longitude, n.user_id from travelbuglog n ";
        if (joinClause != null) {
            query += joinClause;
        }
        if (whereClause != null) {
            query += "where " + whereClause;
        }
        if (orderClause != null) {
            query += " order by " + orderClause;
        }
        if (limit > 0) {
            query += " limit " + limit;
        }
        Cursor cursor = db.rawQuery(query, args);
        ArrayList<TravelbugLog> logs = new ArrayList<>();
        // Sizes the list once from the row count so adding rows does not grow it step by step.
        logs.ensureCapacity(cursor.getCount());
        while (cursor.moveToNext()) {
            TravelbugLog log = new TravelbugLog();
            log.logId = cursor.getInt(0);
            log.travelbugId = cursor.getInt(1);
            log.gsId = cursor.getInt(2);
            log.importId = cursor.getLong(3);
            log.archived = cursor.getInt(4) > 0;
            log.encoded = cursor.getInt(5) > 0;
            log.code = cursor.getString(6);
            log.guid = cursor.getString(7);
            log.text = cursor.getString(8);
            log.cacheId = cursor.getLong(9);
            log.logType = LogType.fromOrdinal(cursor.getInt(10));
            log.dateCreated = cursor.getLong(11);
            log.dateVisited = cursor.getLong(12);
            // If either column is NULL the log has no position, mirroring how save writes zero
            // coordinates.
            if (cursor.isNull(13) || cursor.isNull(14)) {
                log.coordinates = 0;
            } else {
                log.coordinates = GeoUtils.pack(cursor.getInt(13), cursor.getInt(14));
            }
            // Each row makes a separate user lookup.
            log.setUser(User.getUserById(db, cursor.getInt(15)));
            logs.add(log);
        }
        cursor.close();
        return logs;
    }

    /**
     * The statement is compiled and closed on every call rather than kept like the save
     * statements.
     */
    public static int countLogs(DatabaseWrapper db) {
        SQLiteStatement statements = db.compileStatement("select count(*) from travelbuglog");
        int count = (int) statements.simpleQueryForLong();
        statements.close();
        return count;
    }

    public static ArrayList<TravelbugLog> findForUser(DatabaseWrapper db, int userId, int limit) {
        return queryLogs(db, null, "n.user_id = ?", "n.date_created desc, n.gs_id desc", new String[]{Integer.toString(userId)}, limit);
    }

    public static ArrayList<TravelbugLog> findForImport(DatabaseWrapper db, long importId, int limit) {
        return queryLogs(db, null, "n.import_id = ?", "n.date_created desc, n.gs_id desc", new String[]{Long.toString(importId)}, limit);
    }

    public static ArrayList<TravelbugLog> findRecent(DatabaseWrapper db, int limit) {
        return queryLogs(db, null, null, "n.date_created desc, n.gs_id desc", null, limit);
    }

    /**
     * No order is given, so rows come back in whatever order the database returns them.
     */
    public static ArrayList<TravelbugLog> findUnsynced(DatabaseWrapper db, int limit) {
        return queryLogs(db, null, "n.gs_id = -1", null, null, limit);
    }

    public static ArrayList<TravelbugLog> findUnsyncedForTravelbug(DatabaseWrapper db, int travelbugId) {
        // Returns at most 100 logs, with no way for the caller to change that.
        return queryLogs(db, null, "n.travelbug_id = ? and n.gs_id = -1", null, new String[]{Integer.toString(travelbugId)}, 100);
    }

    public static ArrayList<TravelbugLog> findForUserSorted(DatabaseWrapper db, int user, int limit) {
        ArrayList<TravelbugLog> logList = queryLogs(db, null, "n.user_id = ?", "n.date_created desc, n.gs_id desc", new String[]{String.valueOf(user)}, limit);
        moveUnsyncedToFront(logList);
        return logList;
    }

    // Moves logs not yet synced (negative gs id) to the start of the list.
    private static ArrayList<TravelbugLog> moveUnsyncedToFront(ArrayList<TravelbugLog> logList) {
        // Works in place as a stable partition: p is where the next unsynced log goes. When the
        // log at i moves to p, the logs from p to i-1 shift right, so the one now at i was already
        // checked. For example, gsIds [5,-1,7,-2] become [-1,5,7,-2] and then [-1,-2,5,7], and
        // each group keeps its order.
        int p = 0;
        int i = 0;
        while (true) {
            ArrayList<TravelbugLog> logList2 = logList;
            if (i >= logList2.size()) {
                return logList2;
            }
            if (logList2.get(i).gsId < 0) {
                logList2.add(p, logList2.remove(i));
                p++;
            }
            i++;
            logList = logList2;
        }
    }

    /**
     * Joins travelbug to filter on the bug's original owner; the join clause ends with a space so
     * that "where" follows it correctly.
     */
    public static ArrayList<TravelbugLog> findForOriginalOwner(DatabaseWrapper db, int originalOwnerId, int limit) {
        return queryLogs(db, "inner join travelbug t on t.travelbug_id = n.travelbug_id ", "t.original_owner = ?", "n.date_created desc, n.gs_id desc", new String[]{Long.toString(originalOwnerId)}, limit);
    }
}
