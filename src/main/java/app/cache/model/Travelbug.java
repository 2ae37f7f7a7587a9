/*
 * Stores trackables (travel bugs) in the SQLite travelbug table, reads them back and lazily loads
 * what hangs off each row: its cache, unsynced logs and events. Every query goes through
 * queryTravelBugs, which builds the SQL from optional join, filter, order and limit pieces and
 * maps cursor columns by position into new instances. save() writes the owners and type first,
 * then updates or inserts the row keyed by gs_id, then writes pending images and logs under the
 * resulting travelbugId, all in one transaction. Compiled statements are held statically and
 * reused, with bindings cleared after each run.
 */
package app.cache.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.garmerel.ImportStats;
import app.cache.model2.ResultTask;
import app.cache.util.DateUtils;
import app.cache.util.GeoUtils;
import app.cache.util.ImageCache;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import lombok.SneakyThrows;

public class Travelbug implements ResultTask< Travelbug > {
    private int travelbugId;
    private int cacheId;
    private String ref;
    private String name;
    private TravelBugType type;
    private long gsId;
    private long dateInserted;
    private long dateUpdated;
    private Geocache cache;
    private String goal;
    private User currentOwner;
    private User originalOwner;
    private long createdDate;
    private String description;
    private int userCount;
    private boolean allToBeCollected;
    private boolean archived;
    private boolean inCollection;
    private String trackingNumber;
    private String iconUrl;
    private long meters;
    /**
     * Distance from the caller's location, filled only by updateCacheInfo; it stays 0 for bugs
     * whose cache could not be loaded.
     */
    private long sortKey;

    /**
     * Logs already stored and loaded by getLogs, kept apart from newLogs, which holds logs added
     * in memory that save() still has to write.
     */
    private ArrayList<TravelbugLog> logs;
    private ArrayList<TravelbugLog> newLogs;
    private ArrayList<TravelBugEvent> images;

    /**
     * Compiled on first use against the DatabaseWrapper passed at that time and reused by every
     * later call.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;
    private static SQLiteStatement clearCacheStatement;

    /**
     * type is created before finish() runs because finish() calls type.finish(), which would fail
     * on a null type.
     */
    public Travelbug() {
        type = new TravelBugType();
        dateInserted = 0;
        dateUpdated = 0;
        goal = "";
        currentOwner = null;
        originalOwner = null;
        createdDate = 0;
        description = "";
        iconUrl = "";
        logs = null;
        newLogs = null;
        images = null;
        finish();
    }

    /**
     * Detaches bugs from a cache by nulling cache_id without deleting them; deleteByCacheId is the
     * call that removes the rows.
     */
    public static void clearCacheId(final DatabaseWrapper db, int id) {
        db.beginTransaction();
        try {
            if (clearCacheStatement == null) {
                clearCacheStatement = db.compileStatement(
                        "update travelbug set cache_id=null where cache_id=?");
            }

            clearCacheStatement.bindLong(1, id);
            clearCacheStatement.execute();
            // Clearing the bindings leaves the shared statement empty for the next caller.
            clearCacheStatement.clearBindings();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    // Uses each bug's cache distance from the given location as its sort key
    private static void updateCacheInfo(final DatabaseWrapper db, final ArrayList< Travelbug > list,
            long currentLocation) {
        // Zero means no location is known, so sort keys keep their previous values.
        if (currentLocation == 0) {
            return;
        }

        for (Travelbug bug : list) {
            // loadCache keeps the cache it fetched on the bug, so a later getCache() returns it
            // without another query.
            Geocache cache = bug.loadCache(db);

            if (cache == null) {
                continue;
            }

            cache.updateDistance(currentLocation);
            bug.sortKey = cache.getDistance();
        }
    }

    // Reset all travelbug owners with a given id
    public static void resetOwner(final DatabaseWrapper db, int ownerId) {
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();

            // Owner id 0 means no owner; the read path then asks User.getUserById for id 0.
            cv.put("current_owner", 0);
            db.update("travelbug", cv, "current_owner = ?", new String[] {
                    String.valueOf(ownerId) });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public static int countAll(final DatabaseWrapper db) {
        int count;
        SQLiteStatement stmt = null;

        // Compiled and closed on every call rather than kept statically like the other statements.
        stmt = db.compileStatement("select count(*) from travelbug");
        count = (int)stmt.simpleQueryForLong();
        stmt.close();

        return count;
    }

    public static void deleteByCacheId(final DatabaseWrapper db, int id) {
        db.beginTransaction();
        try {
            db.delete("travelbug", "cache_id=?",
                    new String[] { Integer.toString(id) });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    private void downloadImage(String imageUrl, String dir, String filename,
            boolean allowWeb) {
        if (imageUrl.startsWith("http://")) {
            imageUrl = imageUrl.replace("http://", "https://");
        }

        // URLs without an https scheme, including the empty default, are not downloaded at all.
        if (imageUrl.startsWith("https")) {
            File localFile = new File(dir + filename);

            // An existing local file is never downloaded again, so the first copy stays until it
            // is deleted.
            if (!localFile.exists()) {
                ImageCache.download(null, null, imageUrl, dir, filename,
                        LogImage.OwnerType.TravelBug, null, allowWeb, true);
            }
        }
    }

    private static ArrayList<Travelbug> sortByCacheDate(
            ArrayList<Travelbug> list) {
        Collections.sort(list, new Comparator<Travelbug>() {
            @Override
            public int compare(Travelbug arg0, Travelbug arg1) {
                // Comparing with < and > rather than subtracting keeps a large long difference
                // from overflowing the int result; Collections.sort is stable, so equal keys keep
                // the order SQL returned.
                if (arg0.sortKey < arg1.sortKey)
                    return -1;
                else if (arg0.sortKey > arg1.sortKey)
                    return 1;
                else
                    return 0;
            }
        });
        return list;
    }

    private static ArrayList<Travelbug> queryTravelBugs(
            final DatabaseWrapper db, String prepend, String where,
            String orderBy, String[] args, int limit) {
        Cursor cursor = null;
        // The cursor is read by column position below, so the order of this list and the indexes 0
        // to 19 must change together.
        String sql = "select t.travelbug_id, t.cache_id, t.ref, t.name, t.gs_id, "
                + "t.date_inserted, t.date_updated,t.travelbugtype_id, t.goal, "
                + "t.description, t.created_date, t.usercount, t.alltobecoll, "
                + "t.archived, t.incollection, t.trackingnumber, t.current_owner, "
                + "t.original_owner, t.iconurl ,t.meterstravelled from travelbug t ";

        // prepend is a join clause placed right after the table alias and must end with a space,
        // because "where " follows it directly.
        if (prepend != null) {
            sql = sql + prepend;
        }

        if (where != null) {
            sql = sql + "where " + where;
        }

        if (orderBy != null) {
            sql = sql + " order by " + orderBy;
        }

        // A limit of 0 or less adds no limit clause; findById relies on this.
        if (limit > 0) {
            sql = sql + " limit " + Integer.toString(limit);
        }
        cursor = db.rawQuery(sql, args);

        ArrayList< Travelbug > list;

        list = new ArrayList< Travelbug >();
        list.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            Travelbug tbug;
            int typeId;

            tbug = new Travelbug();
            tbug.travelbugId = cursor.getInt(0);
            tbug.cacheId = cursor.getInt(1);
            tbug.ref = cursor.getString(2);
            tbug.name = cursor.getString(3);
            tbug.gsId = cursor.getLong(4);
            tbug.dateInserted = cursor.getLong(5);
            tbug.dateUpdated = cursor.getLong(6);
            typeId = cursor.getInt(7);
            tbug.goal = cursor.getString(8);

            // A stored goal of "0" is treated as no goal and becomes the empty string.
            if (tbug.goal.equals("0")) {
                tbug.goal = "";
            }

            tbug.description = cursor.getString(9);
            tbug.createdDate = cursor.getLong(10);
            tbug.userCount = cursor.getInt(11);
            tbug.allToBeCollected = (cursor.getInt(12) > 0);
            tbug.archived = (cursor.getInt(13) > 0);
            tbug.inCollection = (cursor.getInt(14) > 0);
            // Null tracking numbers and icon URLs become empty strings, matching how save() writes
            // empty tracking numbers as NULL.
            tbug.trackingNumber = cursor.isNull(15) ? "" : cursor.getString(15);
            // Each row costs two extra user lookups and one type lookup, so large limits multiply
            // queries.
            tbug.setCurrentOwner(User.getUserById(db, cursor.getInt(16)));
            tbug.setOriginalOwner(User.getUserById(db, cursor.getInt(17)));
            tbug.setIconUrl(cursor.isNull(18) ? "" : cursor.getString(18));
            tbug.setMeters(cursor.getLong(19));
            tbug.type = TravelBugType.findById(db, typeId);

            // An unknown type id yields an empty, reset type so callers never receive a null type.
            if (tbug.type == null) {
                tbug.type = new TravelBugType();
                tbug.type.finish();
            }
            list.add(tbug);
        }

        cursor.close();
        return list;
    }

    public static ArrayList< Travelbug > findByCacheId(final DatabaseWrapper db,
            int id, int limit) {
        return queryTravelBugs(db, null, "t.cache_id = ?", null,
                new String[] { Integer.toString(id) }, limit);
    }

    public static ArrayList< Travelbug > findByCurrentOwner(
            final DatabaseWrapper db, int ownerId, int limit) {
        return queryTravelBugs(db, null, "t.current_owner = ?",
                "t.date_inserted desc", new String[] { Integer.toString(ownerId) },
                limit);
    }

    public static ArrayList< Travelbug > findByUserLog(final DatabaseWrapper db,
            int userId, LogType type, int cacheId, int searchId, int limit) {
        // gs_id = -1 picks log rows of one kind; the log type is matched by enum ordinal, so the
        // stored numbers depend on LogType's declaration order. Example: user 5, ordinal 2, cache
        // 7 gives args "5", "2", "7".
        String where = "tbl.gs_id = -1 and tbl.user_id = ? and tbl.type = ? ";
        ArrayList< String > args = new ArrayList< String >();

        args.add(Integer.toString(userId));
        args.add(Integer.toString(type.ordinal()));

        if (cacheId > 0) {
            where += "and tbl.cacheid = ? ";
            args.add(Integer.toString(cacheId));
        }

        // searchId excludes logs on that cache, so passing both ids with the same value returns
        // nothing.
        if (searchId > 0) {
            where += "and tbl.cacheid <> ?";
            args.add(Integer.toString(searchId));
        }

        return queryTravelBugs(
                db,
                "inner join travelbuglog tbl on tbl.travelbug_id = t.travelbug_id ",
                where, "t.date_inserted desc", args.toArray(new String[args
                        .size()]), limit);
    }

    public static ArrayList< Travelbug > findByOriginalOwner(
            final DatabaseWrapper db, int ownerId, int limit) {
        return queryTravelBugs(db, null, "t.original_owner = ?",
                "t.date_inserted desc", new String[] { Integer.toString(ownerId) },
                limit);
    }

    public static Travelbug findById(final DatabaseWrapper db, int id) {
        ArrayList< Travelbug > list = queryTravelBugs(db, null,
                "t.travelbug_id = ?", null,
                new String[] { Integer.toString(id) }, 0);

        if (list.size() > 0) {
            return list.get(0);
        }
        else {
            return null;
        }
    }

    public static ArrayList< Travelbug > findRecent(final DatabaseWrapper db,
            int limit) {
        return queryTravelBugs(db, null, null, "t.date_inserted desc", null, limit);
    }

    public static ArrayList< Travelbug > findNear(final DatabaseWrapper db,
            long location, int limit) {
        ArrayList< Travelbug > list;
        // Caches at 0,0 are taken as having no coordinates and are left out.
        String sql = "c.latitude != 0 and c.longitude != 0 ";

        list = queryTravelBugs(db, "inner join cache c on c.cache_id = t.cache_id ", sql,
                GeoUtils.nearestSqlExpression(location), null, limit);
        // SQL already orders by an approximate nearest expression; the bugs are then re-sorted by
        // each cache's computed distance.
        updateCacheInfo(db, list, location);
        sortByCacheDate(list);

        return list;
    }

    public Geocache loadCache(final DatabaseWrapper db) {
        // Loads once and caches; cacheId 0 means no cache and returns null.
        if (cache == null && cacheId != 0) {
            this.cache = Geocache.findById(db, cacheId);
        }
        return cache;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public User getCurrentOwner() {
        // The placeholder user is kept in the field, so a later save() saves it too and binds its
        // id.
        if (currentOwner == null) {
            currentOwner = new User();
        }
        return currentOwner;
    }

    public String getDescription() {
        return description;
    }

    public String getGoal() {
        return goal;
    }

    public Drawable getImageDrawable(Context context, boolean internet, int sampleSize) {
        String dir = MainApplication.storageDir + "images"
                + File.separator + "travelbugs" + File.separator;

        // The file name is guessed from iconUrl, and the hash of the full local path keys the
        // image cache, so two bugs with the same file name share one entry.
        String filename = URLUtil.guessFileName(iconUrl, null, null);
        return ImageCache.getDrawable(context, ImageCache.hashKey(dir + filename), iconUrl, dir, filename,
                LogImage.OwnerType.TravelBug, internet, sampleSize);
    }

    public String getImagePath(boolean internet, String dir) {
        String localDir = MainApplication.storageDir + "images" + File.separator + "travelbugs" + File.separator;
        String filename = URLUtil.guessFileName(iconUrl, null, null);

        return ImageCache.getImageUrl(ImageCache.hashKey(localDir + filename), iconUrl, localDir, filename, LogImage.OwnerType.TravelBug, internet, dir);
    }

    public ArrayList< TravelBugEvent > getImages(final DatabaseWrapper db,
            int order) {
        // order only matters on the first call; later calls return the cached list whatever order
        // is passed.
        if (images == null) {
            images = TravelBugEvent.createList(db, travelbugId, order);
        }
        return images;
    }

    public boolean isInCollection() {
        return inCollection;
    }

    public long getDateInserted() {
        return dateInserted;
    }

    public ArrayList< TravelbugLog > getLogs(final DatabaseWrapper db) {
        if (logs == null) {
            // An unsaved bug (id 0) gets an empty list without a query.
            if (travelbugId == 0) {
                logs = new ArrayList< TravelbugLog >();
            }
            else {
                logs = TravelbugLog.findUnsyncedForTravelbug(db, travelbugId);
            }
        }
        return logs;
    }

    public long getMeters() {
        return meters;
    }

    public String getName() {
        return name;
    }

    public User getOriginalOwner() {
        if (originalOwner == null) {
            originalOwner = new User();
        }
        return originalOwner;
    }

    public String getRef() {
        return ref;
    }

    public String getGcCode() {
        // gsId is narrowed to int before formatting; setGcCode converts the other way through
        // DateUtils.codeToId.
        return DateUtils.formatTrackableCode((int)gsId);
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public int getId() {
        return travelbugId;
    }

    public TravelBugType getType() {
        return type;
    }

    public int getUserCount() {
        return userCount;
    }

    @SneakyThrows
    public synchronized void save(final DatabaseWrapper db, ImportStats stats) {
        Cursor cursor = null;
        db.beginTransaction();

        try {
            // Type and owners are saved first so their ids are available for binding below.
            type.save(db);
            if (currentOwner != null) {
                currentOwner.save(db);
            }
            if (originalOwner != null) {
                originalOwner.save(db);
            }
            cursor = db.rawQuery("select gs_id, travelbug_id, trackingnumber, goal from travelbug where gs_id="
                    + String.valueOf(gsId), null);
            if (cursor.moveToFirst()) {
                // Taking the stored id lets images and logs below attach to the existing row even
                // when the update is skipped.
                travelbugId = cursor.getInt(1);
                // update only if the stored goal is empty or a new goal is given

                if ((cursor.getString(3).length()) == 0 || goal.length() > 0) {
                    String trackno = cursor.isNull(2) ? "" : cursor.getString(2);

                    // The stored tracking number replaces the in-memory one, so an update never
                    // changes it; updateTrackingNumber is the way to change it.
                    trackingNumber = trackno;
                    // A trackable saved again keeps the day it was first stored
                    if (dateInserted == 0) {
                        dateInserted = findById(db, travelbugId).getDateInserted();
                    }
                    if (updateStatement == null) {
                        updateStatement = db
                                .compileStatement("update travelbug set cache_id=?, ref=?, name=?, type=?, date_inserted=?, date_updated=?, travelbugtype_id=?, goal=?, description=?, current_owner=?, " +
                                        "original_owner=?, created_date=?, usercount=?, alltobecoll=?, archived=?, incollection=?, trackingnumber=?, iconUrl=?, meterstravelled=? where gs_id=?");
                    }

                    updateStatement.bindLong(1, cacheId);
                    updateStatement.bindString(2, ref);
                    updateStatement.bindString(3, name);
                    // The type column is always written as 0; the actual type goes to
                    // travelbugtype_id.
                    updateStatement.bindLong(4, 0);
                    updateStatement.bindLong(5, dateInserted);
                    updateStatement.bindLong(6, dateUpdated);
                    updateStatement.bindLong(7, type.getTypeId());
                    updateStatement.bindString(8, goal);
                    updateStatement.bindString(9, description);
                    updateStatement.bindLong(10, (currentOwner != null) ? currentOwner.getId() : 0);
                    updateStatement.bindLong(11, (originalOwner != null) ? originalOwner.getId() : 0);
                    updateStatement.bindLong(12, createdDate);
                    updateStatement.bindLong(13, userCount);
                    updateStatement.bindLong(14, allToBeCollected ? 1 : 0);
                    updateStatement.bindLong(15, archived ? 1 : 0);
                    updateStatement.bindLong(16, inCollection ? 1 : 0);

                    // An empty tracking number is stored as NULL rather than an empty string.
                    if (trackingNumber.length() > 0) {
                        updateStatement.bindString(17, trackingNumber);
                    }
                    else {
                        updateStatement.bindNull(17);
                    }

                    if (iconUrl == null) {
                        updateStatement.bindNull(18);
                    }
                    else {
                        updateStatement.bindString(18, iconUrl);
                    }

                    updateStatement.bindLong(19, meters);
                    updateStatement.bindLong(20, gsId);
                    updateStatement.execute();
                    updateStatement.clearBindings();
                }
            }
            else {
                // New rows always get the current time, overriding any value set through
                // setDateInserted.
                dateInserted = System.currentTimeMillis();
                if (insertStatement == null) {
                    insertStatement = db
                            .compileStatement("insert into travelbug (cache_id, ref, name, type, gs_id, date_inserted, date_updated, travelbugtype_id, goal, description, " +
                                    "current_owner, original_owner, created_date, usercount, alltobecoll, archived, incollection, trackingnumber, iconurl, meterstravelled) values(" +
                                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }

                insertStatement.bindLong(1, cacheId);
                insertStatement.bindString(2, ref);
                insertStatement.bindString(3, name);
                insertStatement.bindLong(4, 0);
                insertStatement.bindLong(5, gsId);
                insertStatement.bindLong(6, dateInserted);
                insertStatement.bindLong(7, dateUpdated);
                insertStatement.bindLong(8, type.getTypeId());
                insertStatement.bindString(9, goal);
                insertStatement.bindString(10, description);
                insertStatement.bindLong(11, (currentOwner != null) ? currentOwner.getId() : 0);
                insertStatement.bindLong(12, (originalOwner != null) ? originalOwner.getId() : 0);
                insertStatement.bindLong(13, createdDate);
                insertStatement.bindLong(14, userCount);
                insertStatement.bindLong(15, allToBeCollected ? 1 : 0);
                insertStatement.bindLong(16, archived ? 1 : 0);
                insertStatement.bindLong(17, inCollection ? 1 : 0);

                if (trackingNumber.length() > 0) {
                    insertStatement.bindString(18, trackingNumber);
                }
                else {
                    insertStatement.bindNull(18);
                }

                if (iconUrl == null) {
                    insertStatement.bindNull(19);
                }
                else {
                    insertStatement.bindString(19, iconUrl);
                }

                insertStatement.bindLong(20, meters);
                travelbugId = (int)insertStatement.executeInsert();

                insertStatement.clearBindings();

                // executeInsert returns -1 when the row was not inserted.
                if (travelbugId == -1) {
                    throw new DatabaseUnavailableException("insert travelbug failed");
                }
            }

            cursor.close();

            // Each pending event is tied to this bug's id before saving, so a newly inserted bug's
            // events point at the id just created.
            if (images != null) {
                for (TravelBugEvent event : images) {
                    event.assignLogId(travelbugId);
                    event.save(db);
                }
            }

            if (newLogs != null) {
                for (TravelbugLog log : newLogs) {
                    log.setTravelbugId(travelbugId);

                    // save() returning true counts addWebcam, false counts addEvent; stats may be
                    // null and is then skipped.
                    if (log.save(db)) {
                        if (stats != null)
                            stats.addWebcam();
                    }
                    else {
                        if (stats != null)
                            stats.addEvent();
                    }
                }
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public void updateTrackingNumber(final DatabaseWrapper db,
            String trackingNumber) {
        db.beginTransaction();
        try {
            // The field is updated only after the write succeeded, so a failing update leaves the
            // object's tracking number unchanged.
            db.execSqlWithArgs("update travelbug set trackingnumber = ? where travelbug_id = ?", new Object[] { trackingNumber, travelbugId });
            db.setTransactionSuccessful();
            this.trackingNumber = trackingNumber;
        }
        finally {
            db.endTransaction();
        }
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setCacheId(int cacheId) {
        this.cacheId = cacheId;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setGcCode(String value) {
        this.gsId = DateUtils.codeToId(value);
    }

    public void setCurrentOwner(User currentOwner) {
        this.currentOwner = currentOwner;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public void setGsId(long gsId) {
        this.gsId = gsId;
    }

    @Override
    public void finish() {
        // Returns the object to its empty defaults so it can be reused; type is reset in place
        // rather than replaced.
        travelbugId = 0;
        cacheId = 0;
        ref = "";
        name = "";
        type.finish();
        gsId = 0;
        dateInserted = 0;
        dateUpdated = 0;
        cache = null;
        goal = "";
        currentOwner = null;
        originalOwner = null;
        createdDate = 0;
        description = "";
        userCount = 0;
        trackingNumber = "";
        iconUrl = "";
        logs = null;
        newLogs = null;
        images = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        else if (!(o instanceof Travelbug)) {
            return false;
        }
        else {
            // Equality is by database id only, so any two unsaved bugs (id 0) compare equal.
            return travelbugId == ((Travelbug)o).travelbugId;
        }
    }

    public void addImage(TravelBugEvent event) {
        if (images == null) {
            images = new ArrayList<TravelBugEvent>();
        }

        // Duplicates by TravelBugEvent.equals are dropped, one linear scan per added event.
        for (TravelBugEvent e : images) {
            if (e.equals(event)) {
                return;
            }
        }

        images.add(event);
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void addLog(TravelbugLog log) {
        if (newLogs == null) {
            newLogs = new ArrayList<TravelbugLog>();
        }
        // Added logs are written only by save(), which attaches them to this bug's id.
        newLogs.add(log);
    }

    public void setInCollection(boolean inCollection) {
        this.inCollection = inCollection;
    }

    public void clearLogLists() {
        // Dropping both lists makes the next getLogs reload from the database and stops save()
        // from writing the dropped new logs.
        logs = null;
        newLogs = null;
    }

    public void setDateInserted(long dateInserted) {
        this.dateInserted = dateInserted;
    }

    public void setMeters(long meters) {
        this.meters = meters;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalOwner(User originalOwner) {
        this.originalOwner = originalOwner;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    @Override
    public void start2() {
    }

    @Override
    public Travelbug take() {
        // Returns a fresh instance instead of this one.
        return new Travelbug();
    }

    public String getImageFile() {
        // Downloads the icon if it is not present and returns the local path either way, so the
        // file may not exist when the URL was not https or the download failed.
        if (iconUrl != null) {
            String dir = MainApplication.storageDir + "images" + File.separator + "travelbugs" + File.separator;

            String filename = URLUtil.guessFileName(iconUrl, null, null);
            downloadImage(iconUrl, dir, filename, true);
            return dir + filename;
        }
        return null;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isAllToBeCollected() {
        return allToBeCollected;
    }


    public int getCacheId() {
        return cacheId;
    }

    public Geocache getCache() {
        // Returns only a cache already loaded by loadCache; it does not query.
        return cache;
    }
}
