/*
 * Holds one saved search: its area (point and radius, two corners, or a list of codes), its
 * filters as bit masks or comma-separated code lists, its schedule and its thumbnail image.
 * queryList reads rows of the query table into instances column by column, and save writes the
 * same fields back through one of two prepared statements that every instance shares and that are
 * compiled on first use. nextRunTime and isDue derive the next run slot from runInterval and
 * runDate. buildFilterItems turns the stored filters into labelled display items, while
 * saveResults, deleteResults and delete2 manage the linked queryresult rows inside database
 * transactions.
 */
package app.cache.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.BitmapLoader;
import app.cache.util.DateUtils;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Mutable holder filled by queryList, a constructor or the setters; only save is synchronized, and
 * only on the instance.
 */
public class Query {
    /**
     * Callback type that receives the application object; the listener field holds one and
     * getListener returns it.
     */
    public interface AppReadyListener { public void accept(final MainApplication app); }
    private AppReadyListener listener;
    private String url;
    private String name = "";
    private String label;
    /**
     * Default for a new query; queryList replaces it with the stored ordinal.
     */
    private SearchType searchType = SearchType.PointRadius;
    /**
     * Corner and centre points are each packed into one long by GeoUtils.pack; hasBounds and
     * hasLeftTopOnly treat a value of zero as unset.
     */
    private long leftTop;
    private long rightBottom;
    private long center;
    /**
     * Stored as is in the radius column and passed unchanged to DateUtils.formatDistance together
     * with the user's distance unit.
     */
    private long radius;
    private boolean notFound;
    /**
     * Filter masks: each allowed value sets one bit, computed by terrainBit, difficultyBit or
     * sizeBit, and a mask of zero means no filter on that attribute.
     */
    private int terrainMask;
    private int difficultyMask;
    private int sizeMask;
    /**
     * Comma-separated lists stored verbatim; getCacheTypes parses cacheTypeList back into
     * CacheType values, and buildFilterItems shows cacheCodes raw.
     */
    private String cacheCodes = "";
    private String cacheTypeList = "";
    /**
     * Doubling turns the half-step scale into whole bit positions: 1.0 maps to bit 2 (value 4),
     * 1.5 to bit 3 (8) and 5.0 to bit 10 (1024). The argument is expected to be a multiple of 0.5.
     */
    private int difficultyBit(final double difficulty) {
        return (int) Math.pow(2, difficulty * 2);
    }
    /**
     * Size n uses bit n, so the size codes 1 to 8 take the values 2 to 256, which is the range
     * getSizeText reads.
     */
    private int sizeBit(final int size) {
        return (int) Math.pow(2, size);
    }
    /**
     * Uses the same scale as difficultyBit, so terrain 3.5 becomes 2^7 = 128; the two masks use
     * the same bit positions but are kept in separate fields.
     */
    private int terrainBit(final double terrain) {
        return (int) Math.pow(2, terrain * 2);
    }
    /**
     * Comma-separated bookmark list ids; getBookmarkIds parses the field and clearBookmarks
     * empties it.
     */
    private String bookmarks = "";
    /**
     * With an empty mask every value returns false; hasAnyTerrain tells that case apart from a
     * filter that excludes the value.
     */
    public boolean hasTerrain(double terrain) {
        return (terrainMask & terrainBit(terrain)) != 0;
    }
    /**
     * Stored as 1 or 0 in the currentlocation column.
     */
    private boolean currentLocation;
    public long getRadius() { return radius; }
    public long getCenter() { return center; }
    /**
     * Both corners must be non-zero; hasLeftTopOnly covers the case where only the first corner is
     * set.
     */
    public boolean hasBounds() { return leftTop != 0 && rightBottom != 0; }
    /**
     * Splitting with limit -1 keeps empty pieces, and the trim check then skips them, so an empty
     * string gives an empty list instead of a parse error. Example: "2,,8" gives the types for
     * codes 2 and 8. Each piece is parsed without trimming, so it must hold only digits.
     */
    public ArrayList<CacheType> getCacheTypes() {
        String[] types = this.cacheTypeList.split(",",-1);
        ArrayList<CacheType> ret = new ArrayList<CacheType>(types.length);
        for (String type : types) {
            if (type.trim().length() > 0) {
                final int code = Integer.parseInt(type);
                ret.add(CacheType.fromCode(code));
            }
        }
        return ret;
    }
    /**
     * Favourite points count here when either bound is above zero, while buildFilterItems shows
     * them only when both are; trackable ranges and log limits are not considered.
     */
    public boolean hasFilters() {
        return cacheTypeList.length() > 0 || this.sizeMask > 0 || this.terrainMask > 0 || this.difficultyMask > 0 || this.minFavPoints > 0 || this.maxFavPoints > 0;
    }
    /**
     * Walks the nine half-steps from 1.0 to 5.0, which 0.5 increments reach exactly in binary
     * floating point, and lists each one whose bit is set. Example: mask 24 has bits 3 and 4 set,
     * giving "1.5,2.0".
     */
    public String getDifficultyText() {
        StringBuilder b = new StringBuilder();
        for (double difficulty = 1.0; difficulty <= 5.0; difficulty += 0.5) {
            if ((difficultyMask & difficultyBit(difficulty)) != 0) {
                if (b.length() > 0) b.append(',');
                b.append(difficulty);
            }
        }
        return b.toString();
    }
    public boolean hasLeftTopOnly() {
        return this.leftTop != 0 && this.rightBottom == 0;
    }
    /**
     * Held only in memory: neither queryList nor save reads or writes lastRun or lastUpdate,
     * whereas runDate is persisted.
     */
    private long lastRun;
    public long getLastRun() { return this.lastRun; }
    public long getLastUpdate() { return this.lastUpdate; }
    private String searchText = "";
    /**
     * Shared by every Query and compiled lazily on the first save or saveResults call, against the
     * database passed to that call. Bindings are cleared after each execution so that no value
     * carries over into the next use.
     */
    static private SQLiteStatement insertResultStatement;
    static private SQLiteStatement insertStatement;
    static private SQLiteStatement updateStatement;
    /**
     * User-name filters stored as text; buildFilterItems shows each one verbatim when it is
     * non-empty.
     */
    private String hiddenByUser = "";
    public String getHiddenByUser() { return hiddenByUser; }
    public void setHiddenByUser(String hiddenByUser) {
        this.hiddenByUser = hiddenByUser;
    }
    private String notHiddenByUser = "";
    public String getNotHiddenByUser() {
        return notHiddenByUser;
    }
    public void setNotHiddenByUser(String notHiddenByUser) {
        this.notHiddenByUser = notHiddenByUser;
    }
    private String notFoundByUser = "";
    public String getNotFoundByUser() {
        return notFoundByUser;
    }
    public void setNotFoundByUser(String notFoundByUser) {
        this.notFoundByUser = notFoundByUser;
    }

    /**
     * The order of the select list fixes the cursor indexes read below, so a new column must also
     * be read at its matching index. selection is appended as given and args fill its ?
     * placeholders. A limit of zero or less adds no limit clause; loadAll and loadById both pass
     * Integer.MAX_VALUE.
     */
    private static ArrayList<Query> queryList(DatabaseWrapper db, String selection, String sort, String[] args, int limit) {
        String sql = "select query_id, name, currentlocation, search_type, lefttop_lat, lefttop_lon, rigthtbottom_lat, rigthtbottom_lon, center_lat, center_lon, radius, notfound, terrain, difficulty, size, cachecode, cachetype, bookmarks, archived, available, premium, hiddenbyuser, nothiddenbyuser, notfoundbyuser, run_date, run_interval, run_count, light, maxtrackablelogs, maxlogs, mintrackables, maxtrackables, minfavopoints, maxfavopoints, published_from, published_to, published_lastrun, published_between from query";
        if (selection != null) {
            // Lists the same columns as the string above plus the where clause, so the two strings
            // have to be changed together.
            sql = "select query_id, name, currentlocation, search_type, lefttop_lat, lefttop_lon, rigthtbottom_lat, rigthtbottom_lon, center_lat, center_lon, radius, notfound, terrain, difficulty, size, cachecode, cachetype, bookmarks, archived, available, premium, hiddenbyuser, nothiddenbyuser, notfoundbyuser, run_date, run_interval, run_count, light, maxtrackablelogs, maxlogs, mintrackables, maxtrackables, minfavopoints, maxfavopoints, published_from, published_to, published_lastrun, published_between from query where " + selection;
        }
        if (sort != null) {
            // sort is appended as raw SQL after the optional where clause.
            sql = sql + " order by " + sort;
        }
        if (limit > 0) {
            sql = sql + " limit " + limit;
        }
        Cursor cur = db.rawQuery(sql, args);
        ArrayList<Query> list = new ArrayList<Query>();
        // Reserves room for every row before the loop starts.
        list.ensureCapacity(cur.getCount());
        while (cur.moveToNext()) {
            Query q = new Query();
            q.queryId = cur.getInt(0);
            q.name = cur.getString(1);
            q.currentLocation = cur.getInt(2) != 0;
            // search_type holds the enum ordinal, so reordering SearchType changes how stored rows
            // are read, and a value past the last constant throws ArrayIndexOutOfBoundsException.
            q.searchType = SearchType.values()[cur.getInt(3)];
            // Latitude and longitude are stored as separate integer columns and packed into one
            // long here; save splits them again with latitudeOf and longitudeOf.
            q.leftTop = GeoUtils.pack(cur.getInt(4), cur.getInt(5));
            q.rightBottom = GeoUtils.pack(cur.getInt(6), cur.getInt(7));
            q.center = GeoUtils.pack(cur.getInt(8), cur.getInt(9));
            q.radius = cur.getLong(10);
            q.notFound = cur.getInt(11) != 0;
            q.terrainMask = cur.getInt(12);
            q.difficultyMask = cur.getInt(13);
            q.sizeMask = cur.getInt(14);
            q.cacheCodes = cur.getString(15);
            q.cacheTypeList = cur.getString(16);
            q.bookmarks = cur.getString(17);
            // archived, available and premium are tri-state: 0 means no filter, 1 means yes and
            // any other value means no, as buildFilterItems reads them.
            q.archived = cur.getInt(18);
            q.available = cur.getInt(19);
            q.premium = cur.getInt(20);
            q.hiddenByUser = cur.getString(21);
            q.notHiddenByUser = cur.getString(22);
            q.notFoundByUser = cur.getString(23);
            q.runDate = cur.getLong(24);
            q.runInterval = cur.getInt(25);
            q.runCount = cur.getInt(26);
            q.light = cur.getInt(27) != 0;
            q.maxTrackableLogs = cur.getInt(28);
            q.maxLogs = cur.getInt(29);
            q.minTrackables = cur.getInt(30);
            q.maxTrackables = cur.getInt(31);
            q.minFavPoints = cur.getInt(32);
            q.maxFavPoints = cur.getInt(33);
            q.publishedFrom = cur.getLong(34);
            q.publishedTo = cur.getLong(35);
            // Read with > 0 while save writes 1 or 0, so any positive stored value counts as set.
            q.publishedLastRun = cur.getInt(36) > 0;
            q.publishedBetween = cur.getInt(37) > 0;
            // type is not a stored column, so every loaded query gets QueryType.Query whatever
            // type it had when it was saved.
            q.type = QueryType.Query;
            list.add(q);
        }
        cur.close();
        return list;
    }
    /**
     * Returns every row, ordered by name.
     */
    public static ArrayList<Query> loadAll(DatabaseWrapper db) {
        return queryList(db, null, "name", null, Integer.MAX_VALUE);
    }
    /**
     * Returns the first row with this id, or null when no row has it.
     */
    public static Query loadById(DatabaseWrapper db, int queryId) {
        ArrayList<Query> queries = queryList(db, "query_id=?", null, new String[] { String.valueOf(queryId) }, Integer.MAX_VALUE);
        if (queries.size() > 0) return queries.get(0);
        return null;
    }
    private int premium;
    /**
     * Zero until the first save inserts a row. save uses it to choose between update and insert,
     * and the thumbnail file name and the queryresult rows are keyed by it.
     */
    private int queryId;
    /**
     * Updates the row when queryId is positive and inserts one otherwise, returning true only for
     * an insert. Parameters 1 to 37 follow the same field order in both branches, and the update
     * adds the id as parameter 38. All database work runs in one transaction that the finally
     * block closes.
     */
    public synchronized boolean save(DatabaseWrapper db) throws DatabaseUnavailableException, IOException {
        boolean newRecord = false;
        db.beginTransaction();
        try {
            if (queryId > 0) {
                if (updateStatement == null) {
                    updateStatement = db.compileStatement(
                            "update query set" +
                                    " name=?, currentlocation=?, search_type=?, lefttop_lat=?, lefttop_lon=?, rigthtbottom_lat=?, rigthtbottom_lon=?, center_lat=?, center_lon=?, radius=?, notfound=?, terrain=?, difficulty=?, size=?, cachecode=?, cachetype=?, bookmarks=?, archived=?, available=?, premium=?, hiddenbyuser=?, nothiddenbyuser=?, notfoundbyuser=?, run_date=?, run_interval=?, run_count=?, light=?, maxtrackablelogs=?, maxlogs=?, mintrackables=?, maxtrackables=?, minfavopoints=?, maxfavopoints=?, published_from=?, published_to=?, published_lastrun=?, published_between=? where query_id=?");
                }
                // bindString rejects null with IllegalArgumentException, so name and the other
                // text fields must be non-null when saving, including after a load that read a
                // null column.
                updateStatement.bindString(1, name);
                updateStatement.bindLong(2, currentLocation ? 1 : 0);
                updateStatement.bindLong(3, searchType.ordinal());
                // latitudeOf and longitudeOf unpack the long, mirroring the pack calls in
                // queryList.
                updateStatement.bindLong(4, GeoUtils.latitudeOf(leftTop));
                updateStatement.bindLong(5, GeoUtils.longitudeOf(leftTop));
                updateStatement.bindLong(6, GeoUtils.latitudeOf(rightBottom));
                updateStatement.bindLong(7, GeoUtils.longitudeOf(rightBottom));
                updateStatement.bindLong(8, GeoUtils.latitudeOf(center));
                updateStatement.bindLong(9, GeoUtils.longitudeOf(center));
                updateStatement.bindLong(10, radius);
                updateStatement.bindLong(11, notFound ? 1 : 0);
                updateStatement.bindLong(12, terrainMask);
                updateStatement.bindLong(13, difficultyMask);
                updateStatement.bindLong(14, sizeMask);
                updateStatement.bindString(15, cacheCodes);
                updateStatement.bindString(16, cacheTypeList);
                updateStatement.bindString(17, bookmarks);
                updateStatement.bindLong(18, archived);
                updateStatement.bindLong(19, available);
                updateStatement.bindLong(20, premium);
                updateStatement.bindString(21, hiddenByUser);
                updateStatement.bindString(22, notHiddenByUser);
                updateStatement.bindString(23, notFoundByUser);
                updateStatement.bindLong(24, runDate);
                updateStatement.bindLong(25, runInterval);
                updateStatement.bindLong(26, runCount);
                updateStatement.bindLong(27, light ? 1 : 0);
                updateStatement.bindLong(28, maxTrackableLogs);
                updateStatement.bindLong(29, maxLogs);
                updateStatement.bindLong(30, minTrackables);
                updateStatement.bindLong(31, maxTrackables);
                updateStatement.bindLong(32, minFavPoints);
                updateStatement.bindLong(33, maxFavPoints);
                updateStatement.bindLong(34, publishedFrom);
                updateStatement.bindLong(35, publishedTo);
                updateStatement.bindLong(36, publishedLastRun ? 1 : 0);
                updateStatement.bindLong(37, publishedBetween ? 1 : 0);
                // The id goes last to fill the placeholder in the where clause.
                updateStatement.bindLong(38, queryId);
                updateStatement.execute();
                updateStatement.clearBindings();
            } else {
                if (insertStatement == null) {
                    insertStatement = db.compileStatement("insert into query (name, currentlocation, search_type, lefttop_lat, lefttop_lon, rigthtbottom_lat, rigthtbottom_lon, center_lat, center_lon, radius, notfound, terrain, difficulty, size, cachecode, cachetype, bookmarks, archived, available, premium, hiddenbyuser, nothiddenbyuser, notfoundbyuser, run_date, run_interval, run_count, light, maxtrackablelogs, maxlogs, mintrackables, maxtrackables, minfavopoints, maxfavopoints,published_from, published_to, published_lastrun, published_between) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                insertStatement.bindString(1, name);
                insertStatement.bindLong(2, currentLocation ? 1 : 0);
                insertStatement.bindLong(3, searchType.ordinal());
                insertStatement.bindLong(4, GeoUtils.latitudeOf(leftTop));
                insertStatement.bindLong(5, GeoUtils.longitudeOf(leftTop));
                insertStatement.bindLong(6, GeoUtils.latitudeOf(rightBottom));
                insertStatement.bindLong(7, GeoUtils.longitudeOf(rightBottom));
                insertStatement.bindLong(8, GeoUtils.latitudeOf(center));
                insertStatement.bindLong(9, GeoUtils.longitudeOf(center));
                insertStatement.bindLong(10, radius);
                insertStatement.bindLong(11, notFound ? 1 : 0);
                insertStatement.bindLong(12, terrainMask);
                insertStatement.bindLong(13, difficultyMask);
                insertStatement.bindLong(14, sizeMask);
                insertStatement.bindString(15, cacheCodes);
                insertStatement.bindString(16, cacheTypeList);
                insertStatement.bindString(17, bookmarks);
                insertStatement.bindLong(18, archived);
                insertStatement.bindLong(19, available);
                insertStatement.bindLong(20, premium);
                insertStatement.bindString(21, hiddenByUser);
                insertStatement.bindString(22, notHiddenByUser);
                insertStatement.bindString(23, notFoundByUser);
                insertStatement.bindLong(24, runDate);
                insertStatement.bindLong(25, runInterval);
                insertStatement.bindLong(26, runCount);
                insertStatement.bindLong(27, light ? 1 : 0);
                insertStatement.bindLong(28, maxTrackableLogs);
                insertStatement.bindLong(29, maxLogs);
                insertStatement.bindLong(30, minTrackables);
                insertStatement.bindLong(31, maxTrackables);
                insertStatement.bindLong(32, minFavPoints);
                insertStatement.bindLong(33, maxFavPoints);
                insertStatement.bindLong(34, publishedFrom);
                insertStatement.bindLong(35, publishedTo);
                insertStatement.bindLong(36, publishedLastRun ? 1 : 0);
                insertStatement.bindLong(37, publishedBetween ? 1 : 0);
                // executeInsert returns the new row id, narrowed to int here, or -1 when the
                // insert fails.
                queryId = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();
                // Throwing here skips setTransactionSuccessful, so endTransaction in the finally
                // block rolls the transaction back.
                if (queryId == -1) throw new app.cache.db.DatabaseUnavailableException("insert query failed");
                newRecord = true;
            }
            // The transaction is marked successful before the image is written, because the file
            // name needs the id that a new insert has only just produced. An IOException from
            // writing the image still leaves the method after this point.
            db.setTransactionSuccessful();
            if (thumbnail != null) {
                // Makes sure the image folder exists before the bitmap is written into it.
                FileUtil.makeDirsWithNoMedia(imageDirectory());
                BitmapLoader.saveBitmap(thumbnail, thumbnailPath());
            }
            return newRecord;
        } finally {
            db.endTransaction();
        }

    }


    /**
     * 0 leaves the flag unfiltered; buildFilterItems shows 1 as yes and any other value as no.
     */
    public void setArchived(int archived) {
        this.archived = archived;
    }

    /**
     * All fields keep their declared defaults, and type starts as QueryType.Query.
     */
    public Query() {}

    public Query(QueryType type) {
        this.type = type;
    }

    private int archived = 0;
    private int available = 0;
    /**
     * Download limits; buildFilterItems lists each one only when it is above zero.
     */
    private int maxTrackableLogs;
    private int maxLogs;
    private boolean light;
    /**
     * Time of the last run in milliseconds, used as the starting point for counting slots. Zero
     * means the query has never run, and nextRunTime then counts from its own argument.
     */
    private long runDate = 0;
    public long getRunDate() { return runDate; }
    public void setRunDate(long value) { runDate = value; }
    /**
     * Minutes between runs; zero disables scheduling. buildFilterItems also matches it against the
     * frequency values resource.
     */
    private int runInterval;
    private int runCount;
    private QueryType type = QueryType.Query;
    /**
     * enabled and position are held only in memory and are not part of the saved row.
     */
    private boolean enabled;
    private int position = 0;
    public int getPosition() { return position; }
    public void setPosition(int value) { this.position = value; }
    /**
     * Ranges that buildFilterItems shows only when both the minimum and the maximum are positive.
     */
    private int minTrackables;
    private int maxTrackables;
    private int minFavPoints;
    private int maxFavPoints;
    /**
     * Dates passed to DateUtils.formatDate; they are shown only when publishedBetween is set.
     */
    private long publishedFrom;
    private long publishedTo;
    private boolean publishedLastRun;
    private boolean publishedBetween;
    /**
     * Created on the first addExtra call, so getExtras returns null until then.
     */
    private ArrayList<String> extras;

    /**
     * Builds one labelled item per active part of the query in a fixed order: frequency, download
     * options, search area, flags, publish dates, cache types, size, terrain, difficulty,
     * trackable and favourite ranges, user filters, bookmark lists. One StringBuilder is reused,
     * and each section that writes to it resets its length first so that text from an earlier item
     * does not carry over. A section whose condition is false adds nothing.
     */
    public ArrayList<QueryFilter> buildFilterItems(
            DatabaseWrapper db,
            Context ctx,
            Settings settings) {
        StringBuilder b = new StringBuilder();
        ArrayList<QueryFilter> items = new ArrayList<QueryFilter>();
        String[] freqEntries =
                ctx.getResources().getStringArray(R.array.array_queryfreq_entries);
        String[] freqValues =
                ctx.getResources().getStringArray(R.array.array_queryfreq_values);
        // The two resource arrays are parallel lists: the value at index i is compared with
        // runInterval, and the entry at the same index is the label shown. Every value must parse
        // as an integer. No item is added when none matches.
        for (int i = 0; i < freqValues.length; i++) {
            if (Integer.parseInt(freqValues[i]) == this.runInterval) {
                items.add(new QueryFilter(this,
                        ctx.getString(R.string.label_query_frequency),
                        freqEntries[i],
                        R.drawable.icon_timer));
                break;
            }
        }

        // The item appears when light is false or either log limit is positive. Its text holds the
        // light label only when light is false, then each positive limit on its own line. Example:
        // light true, maxLogs 20 gives just the logs label followed by =20.
        if (!this.light ||
                this.maxLogs > 0 ||
                this.maxTrackableLogs > 0) {
            b.setLength(0);
            if (!this.light) {
                b.append(ctx.getString(R.string.label_query_light));
            }
            if (this.maxLogs > 0) {
                if (b.length() > 0) b.append("\n");
                b.append(ctx.getString(R.string.label_query_logs));
                b.append("=");
                b.append(this.maxLogs);
            }
            if (this.maxTrackableLogs > 0) {
                if (b.length() > 0) b.append("\n");
                b.append(ctx.getString(R.string.label_query_tb_logs));
                b.append("=");
                b.append(this.maxTrackableLogs);
            }
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_download),
                    b.toString(),
                    R.drawable.icon_download));
        }

        // CacheCodes adds an item only when the code list is non-empty and ignores the area
        // fields.
        switch(this.searchType) {
            case PointRadius:
                b.setLength(0);
                b.append(GeoUtils.formatCoordinates(this.center));
                b.append("\n");
                b.append(DateUtils.formatDistance(this.radius, settings.getDistanceUnit()));
                items.add(new QueryFilter(this,
                        ctx.getString(R.string.label_query_filter_pointradius),
                        b.toString(),
                        R.drawable.icon_search));
                break;
            case Viewport:
                {
                    // Derives the two missing corners from the stored ones: left-bottom takes the
                    // bottom latitude and the left longitude, right-top the top latitude and the
                    // right longitude. Width is then measured along the top edge and height along
                    // the left edge.
                    long lb = GeoUtils.pack(
                            GeoUtils.latitudeOf(this.rightBottom),
                            GeoUtils.longitudeOf(this.leftTop));
                    long rt = GeoUtils.pack(
                            GeoUtils.latitudeOf(this.leftTop),
                            GeoUtils.longitudeOf(this.rightBottom));
                    long width = GeoUtils.distance(this.leftTop, rt);
                    long height = GeoUtils.distance(this.leftTop, lb);
                    final int distanceUnit = settings.getDistanceUnit();
                    b.setLength(0);
                    b.append(GeoUtils.formatCoordinates(this.leftTop));
                    b.append("\n");
                    b.append(GeoUtils.formatCoordinates(this.rightBottom));
                    b.append("\n");
                    b.append(DateUtils.formatDistance(width, distanceUnit));
                    b.append(" x ");
                    b.append(DateUtils.formatDistance(height, distanceUnit));
                    items.add(new QueryFilter(this,
                            ctx.getString(R.string.label_query_filter_viewport),
                            b.toString(),
                            R.drawable.icon_search));
                    break;
                }
            case CacheCodes:
                if (this.cacheCodes != null && this.cacheCodes.length() > 0) {
                    items.add(new QueryFilter(this,
                            ctx.getString(R.string.label_query_filter_cachecodes),
                            this.cacheCodes,
                            R.drawable.icon_search));
                }
                break;
        }
        // Each flag is tri-state: zero leaves it out, 1 shows the yes text and any other value the
        // no text. Example: archived 1, available 0, premium 2 gives the archived label with yes,
        // then a comma, then the premium label with no.
        if (this.archived != 0 ||
                this.available != 0 ||
                this.premium != 0) {
            b.setLength(0);
            if (this.archived != 0) {
                b.append(ctx.getString(R.string.label_query_filter_archived));
                b.append("=");
                b.append(ctx.getString(this.archived == 1 ?
                        R.string.label_query_filter_yes :
                        R.string.label_query_filter_no));
            }
            if (this.available != 0) {
                if (b.length() > 0) b.append(", ");
                b.append(ctx.getString(R.string.label_query_filter_available));
                b.append("=");
                b.append(ctx.getString(this.available == 1 ?
                        R.string.label_query_filter_yes :
                        R.string.label_query_filter_no));
            }
            if (this.premium != 0) {
                if (b.length() > 0) b.append(", ");
                b.append(ctx.getString(R.string.label_query_filter_premium));
                b.append("=");
                b.append(ctx.getString(this.premium == 1 ?
                        R.string.label_query_filter_yes :
                        R.string.label_query_filter_no));
            }
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_flags),
                    b.toString()));

        }

        // The two publish options are independent, so both items can appear together.
        if (this.publishedLastRun) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_published_date),
                    ctx.getString(R.string.label_query_published_date_from_last_run)));
        }

        if (this.publishedBetween) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_published_between_dates),
                    DateUtils.formatDate(this.publishedFrom) + "--" +
                    DateUtils.formatDate(this.publishedTo)));
        }

        // Names come from getCacheTypes in stored order, so a code stored twice is listed twice.
        if (this.cacheTypeList.length() > 0) {
            b.setLength(0);
            for (CacheType ct : this.getCacheTypes()) {
                if (b.length() > 0) b.append(", ");
                b.append(ct.getName());
            }
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_cachetype),
                    b.toString()));
        }
        // The mask checks use > 0, matching hasAnySize, hasAnyTerrain and hasAnyDifficulty.
        if (this.sizeMask > 0) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_containersize),
                    getSizeText()));
        }
        if (this.terrainMask > 0) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_terrain),
                    getTerrainText()));
        }
        if (this.difficultyMask > 0) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_difficulty),
                    getDifficultyText()));
        }
        // A query with only a minimum or only a maximum gets no trackable item; the
        // favourite-point range below follows the same rule.
        if (this.minTrackables > 0 &&
                this.maxTrackables > 0) {
            b.setLength(0);
            b.append(ctx.getString(R.string.label_query_filter_min));
            b.append("=");
            b.append(this.minTrackables);
            b.append(", ");
            b.append(ctx.getString(R.string.label_query_filter_max));
            b.append("=");
            b.append(this.maxTrackables);
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_trackable_count),
                    b.toString()));
        }
        if (this.minFavPoints > 0 &&
                this.maxFavPoints > 0) {
            b.setLength(0);
            b.append(ctx.getString(R.string.label_query_filter_min));
            b.append("=");
            b.append(this.minFavPoints);
            b.append(", ");
            b.append(ctx.getString(R.string.label_query_filter_max));
            b.append("=");
            b.append(this.maxFavPoints);
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_favorite_points),
                    b.toString()));
        }

        // These fields can be null after a load from a null column, hence the null checks before
        // the length test.
        if (this.notFoundByUser != null && this.notFoundByUser.length() > 0) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_notfoundbyusers),
                    this.notFoundByUser));
        }

        if (this.hiddenByUser != null && this.hiddenByUser.length() > 0) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_hiddenbyusers),
                    this.hiddenByUser));
        }

        if (this.notHiddenByUser != null && this.notHiddenByUser.length() > 0) {
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_nothiddenbyusers),
                    notHiddenByUser));
        }

        // Fetches the bookmark lists and names them in the order of the stored ids. An id with no
        // matching list is skipped, so the text can be empty while the item is still added. The
        // nested scan compares every id with every list.
        if (this.bookmarks.length() > 0) {
            b.setLength(0);
            ArrayList<BookmarkList> lists =
                    BookmarkList.queryLimited(db, Integer.MAX_VALUE);
            for (int id : getBookmarkIds()) {
                for (BookmarkList l : lists) {
                    if (l.getId() == id) {
                        if (b.length() > 0) b.append(", ");
                        b.append(l.getName());
                    }
                }
            }
            items.add(new QueryFilter(this,
                    ctx.getString(R.string.label_query_filter_bookmarklist),
                    b.toString()));
        }
        return items;
    }


    public int getMaxFavPoints() {
        return maxFavPoints;
    }

    public int getMaxLogs() {
        return maxLogs;
    }

    public int getMaxTrackables() {
        return maxTrackables;
    }

    public int getMinFavPoints() {
        return minFavPoints;
    }

    public int getMinTrackables() {
        return minTrackables;
    }

    public int getMaxTrackableLogs() {
        return this.maxTrackableLogs;
    }

    public CacheStats getFilter() {
        return filter;
    }

    public void setFilter(CacheStats value) {
        filter = value;
    }

    public int getPremium() {
        return premium;
    }

    public void setLabel(String value) {
        label = value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPublishedLastRun() { return this.publishedLastRun; }
    public boolean isPublishedBetween() { return this.publishedBetween; }
    public long getPublishedFrom() { return this.publishedFrom; }
    public long getPublishedTo() { return this.publishedTo; }

    public void setName(String value) {
        this.name = value;
    }

    public int getArchived() {
        return this.archived;
    }

    /**
     * Held in memory only; save does not write it.
     */
    private CacheStats filter;
    public void setCacheCodes(String value) {
        this.cacheCodes = value;
    }

    public Waypoint getSorter() {
        return sorter;
    }

    public void setSorter(Waypoint sorter) {
        this.sorter = sorter;
    }

    /**
     * Held in memory only, set through setResultCount.
     */
    private int resultCount;
    public int getResultCount() {
        return resultCount;
    }

    public void reset() {
    }

    public int getQueryId() {
        return queryId;
    }

    public boolean isLight() { return this.light; }
    public void setLight(boolean value) {
        this.light = value;
    }

    public int getRunInterval() {
        return  runInterval;
    }

    public String getName() {
        return name;
    }

    public String getCacheCodes() {
        return cacheCodes;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public long getLeftTop() {
        return leftTop;
    }
    public long getRightBottom() { return rightBottom; }

    /**
     * Parses the ids the same way getCacheTypes parses codes: "5,12" gives [5, 12], and empty
     * pieces are skipped.
     */
    public ArrayList<Integer> getBookmarkIds() {
        String[] types = this.bookmarks.split(",",-1);
        ArrayList<Integer> ret = new ArrayList<Integer>(types.length);
        for (String type : types) {
            if (type.trim().length() > 0) {
                final int listId = Integer.parseInt(type);
                ret.add(listId);
            }
        }
        return ret;
    }

    /**
     * Stored by ordinal in search_type, so new constants must go at the end to keep existing rows
     * reading as before.
     */
    public enum SearchType {
        PointRadius,
        Viewport,
        CacheCodes
    }

    public void setSearchType(SearchType type) {
        this.searchType = type;
    }
    public void setLeftTop(long value) {
        this.leftTop = value;
    }
    public void setRightBottom(long value) {this.rightBottom = value;}
    public void setCenter(long value) {
        this.center = value;
    }
    public void setRadius(long value) {
        this.radius = value;
    }
    public void setPublishedTo(long value) { this.publishedTo = value; }
    public void setPublishedLastRun(boolean value) { this.publishedLastRun = value; }
    public void setPublishedBetween(boolean value) {this.publishedBetween = value; }
    public void setPublishedFrom(long value) {
        this.publishedFrom = value;
    }

    public boolean hasAnySize() { return sizeMask > 0; }


    /**
     * A zero interval means the query is never scheduled. The first slot after the last run is the
     * one that is found, and the query counts as due up to five minutes early. Example: interval
     * 60, runDate 9:00, now 10:58. The next slot after 9:00 is 10:00; 10:58 is past 9:55, so the
     * query is due.
     */
    public boolean isDue(final long now) {
        // Returning early matters: nextRunTime returns 0 for a zero interval, which would make
        // every time due.
        if (this.runInterval == 0) return false;
        // Slots are counted from the last run.
        final long start = this.runDate; // last run
        final long nextTime = nextRunTime(start);
        // With runDate zero, nextRunTime(0) steps from 0 to one interval, so any real current time
        // is due and a query that has never run is due at once.
        return now >= (nextTime - TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * Example: size 3 checks bit 3, value 8.
     */
    public boolean hasSize(int size) {
        return (sizeMask & sizeBit(size)) != 0;
    }
    public boolean hasDifficulty(double difficulty) {
        return (difficultyMask & difficultyBit(difficulty)) != 0;
    }
    public boolean hasAnyDifficulty() { return difficultyMask > 0; }
    public boolean hasAnyTerrain() { return terrainMask > 0; }

    /**
     * Returns the first slot strictly after now, or 0 when runInterval is zero or negative. The
     * start is runDate, or now itself when runDate is zero, rounded down to a multiple of the
     * cycle length, which is the interval capped at 60 minutes; slots then follow every interval
     * from there. Example: interval 90 and a runDate of 10:20 on a grid of hour multiples: the
     * start rounds to 10:00 and the result is 11:30.
     */
    public long nextRunTime(final long now) {
        if (this.runInterval > 0) {
            // The 60L makes the product long, so large intervals do not overflow int; the cycle
            // below stays int because its cap keeps it at most 3,600,000 ms.
            final long intervalMs = this.runInterval * 60L * 1000; // milliseconds
            long startTime = 0;
            // The comparison widens runDate to double and holds only when runDate is zero.
            if (this.runDate == 0.0) startTime = now;
            else startTime = this.runDate;
            final long currentCycle = Math.min(60, this.runInterval)  * 60 * 1000; // milliseconds
            // Integer division drops the remainder, aligning the start to the cycle grid;
            // 15-minute intervals, for example, start on quarter-hour multiples.
            long cycleStart = (startTime / currentCycle) * currentCycle;
            // step through the intervals until a time beyond now is reached
            while(cycleStart <= now) {
                // Steps one interval at a time, so the number of passes grows with the gap between
                // the start and now; the <= test also skips a slot that equals now exactly.
                cycleStart += intervalMs;
            }
            return cycleStart;
        }
        return 0;
    }

    /**
     * Adds a comma only when the list already has an entry, so "" becomes "2" and then "2,8";
     * duplicates are not checked.
     */
    public void addCacheType(CacheType cacheType) {
        if (this.cacheTypeList.length() > 0) {
            this.cacheTypeList = this.cacheTypeList + ",";
        }
        this.cacheTypeList = this.cacheTypeList +
                String.valueOf(cacheType.getCode());
    }
    public void clearCacheTypes() { this.cacheTypeList = ""; }
    public void clearSize() {
        sizeMask = 0;
    }
    public void clearTerrain() {
        terrainMask = 0;
    }
    public void clearDifficulty() { difficultyMask = 0; }
    /**
     * Setting bits with OR makes a repeated add leave the mask unchanged; the clear methods reset
     * a mask to zero, meaning no filter.
     */
    public void addDifficulty(double difficulty) {
        difficultyMask = difficultyMask | difficultyBit(difficulty);
    }
    public void addSize(int size) {
        sizeMask = sizeMask | sizeBit(size);
    }
    public void addTerrain(double terrain) {
        terrainMask = terrainMask | terrainBit(terrain);
    }

    public void setEnabled(final boolean value) { this.enabled = value; }
    public boolean isEnabled() { return this.enabled; }

    /**
     * Sizes 1 to 8 are listed (the size codes, Small being 8).
     */
    public String getSizeText() {
        // Example: sizeMask 18 (2 | 16) gives "1,4".
        StringBuilder b = new StringBuilder();
        for (int size = 1; size <= 8; size++) {
            if ((sizeMask & sizeBit(size)) != 0) {
                if (b.length() > 0) b.append(',');
                b.append(size);
            }
        }
        return b.toString();
    }

    /**
     * Walks the same half-steps as getDifficultyText, over terrainMask; mask 1028 (4 | 1024) gives
     * "1.0,5.0".
     */
    public String getTerrainText() {
        StringBuilder b = new StringBuilder();
        for (double terrain = 1.0; terrain <= 5.0; terrain += 0.5) {
            if ((terrainMask & terrainBit(terrain)) != 0) {
                if (b.length() > 0) b.append(',');
                b.append(terrain);
            }
        }
        return b.toString();
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) { this.url = value; }

    private Bitmap thumbnail;

    /**
     * Reads the file only on the first call and caches the bitmap afterwards. The path depends on
     * queryId, so an unsaved query looks for the file named 0.png.
     */
    public Bitmap getThumbnail() throws IOException {
        if (this.thumbnail == null) {
            this.thumbnail = BitmapLoader.loadFileBitmap(thumbnailPath());
        }
        return this.thumbnail;
    }
    public void setThumbnail(Bitmap bitmap) { this.thumbnail = bitmap; }
    /**
     * One PNG per query id inside the queries image folder; save writes it and deleteThumbnail
     * removes it.
     */
    private String thumbnailPath() {
        return imageDirectory() + File.separator + this.queryId + ".png";
    }
    /**
     * The result of File.delete is not checked, so a missing file is ignored, and the cached
     * bitmap is dropped either way.
     */
    public void deleteThumbnail() {
        new File(thumbnailPath()).delete();
        this.thumbnail = null;
    }
    /**
     * storageDir is used as a prefix with no separator before images, so it has to end with one.
     */
    private String imageDirectory() {
        return MainApplication.storageDir + "images" + File.separator + "queries";
    }

    public void addExtra(String path) {
        if (this.extras == null) {
            this.extras = new ArrayList<String>();
        }
        this.extras.add(path);
    }

    public ArrayList<String> getExtras() {
        return extras;
    }

    private Geocache source;

    public Geocache getSource() {
        return this.source;
    }

    public void setSource(Geocache source) {
        this.source = source;
    }

    private Waypoint sorter;

    /**
     * Links the cache to this query through queryresult rows, one for each log whose wasInserted
     * is true, all in one transaction. Any failure, including the DatabaseUnavailableException
     * thrown when an insert returns -1, rolls the transaction back and leaves through rethrow
     * unchanged.
     */
    public void saveResults(
            DatabaseWrapper db,
            int cacheId,
            ArrayList<LogEntry> logs) {
        try {
            db.beginTransaction();
            try {
                if (insertResultStatement == null) {
                    insertResultStatement = db.compileStatement(
                            "insert into queryresult (query_id, cache_id, log_id) values(?,?,?)");
                }
                int total = 0;
                for (LogEntry log : logs) {
                    if (log.wasInserted()) {
                        insertResultStatement.bindLong(1, queryId);
                        insertResultStatement.bindLong(2, cacheId);
                        insertResultStatement.bindLong(3, log.getLogId());
                        final int resultId = (int) insertResultStatement.executeInsert();
                        insertResultStatement.clearBindings();
                        if (resultId == -1) throw new app.cache.db.DatabaseUnavailableException("insert queryresult failed");
                        total++;
                    }

                }
                // add an dummy log if no logs was found
                if (total == 0) {
                    // total counts only logs that were actually inserted, so this placeholder row
                    // with log id 0 is also written when logs were passed but none qualified.
                    insertResultStatement.bindLong(1, queryId);
                    insertResultStatement.bindLong(2, cacheId);
                    insertResultStatement.bindLong(3, 0);
                    final int resultId = (int) insertResultStatement.executeInsert();
                    insertResultStatement.clearBindings();
                    if (resultId == -1) throw new app.cache.db.DatabaseUnavailableException("insert queryresult failed");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Throwable thrown) {
            // the checked database exception is passed on without being declared
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred at the call site as an unchecked type and the cast is erased at runtime, so
     * the original throwable is thrown as it is without a throws clause. The RuntimeException
     * return type lets callers write throw rethrow(...), which tells the compiler the statement
     * never completes normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Removes every queryresult row for this id; when delete2 calls it, the delete runs inside
     * delete2's enclosing transaction.
     */
    public void deleteResults(DatabaseWrapper db) {
        db.beginTransaction();
        try {
            final String where = "query_id=?";
            db.delete("queryresult",where, new String[] { Integer.toString(this.queryId) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }
    /**
     * Deletes the results first, then the query row, then the thumbnail file. The file is removed
     * after setTransactionSuccessful but before endTransaction, so it is not restored if the
     * commit fails.
     */
    public void delete2(DatabaseWrapper db) {
        db.beginTransaction();
        try {
            deleteResults(db);
            db.delete("query","query_id=?", new String[] { Integer.toString(this.queryId) });
            db.setTransactionSuccessful();
            deleteThumbnail();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Compares by id only, so two unsaved queries, both with id 0, compare equal.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Query && queryId == ((Query) other).queryId;
    }

    /**
     * Held in memory only; save does not write it.
     */
    private Travelbug dataSource;

    public Travelbug getDataSource() {
        return dataSource;
    }

    public void setDataSource(Travelbug value) {
        dataSource = value;
    }

    public void setLastUpdate(long value) { this.lastUpdate = value; }

    private long lastUpdate;

    public void setResultCount(int value) {
        this.resultCount = value;
    }

    public void setRunInterval(int value) { this.runInterval = value; }

    public void setLastRun(long value) {
        this.lastRun = value;
    }

    /**
     * Not persisted; queryList sets QueryType.Query on every loaded row.
     */
    public void setType(QueryType type) { this.type = type; }
    public QueryType getType() { return this.type; }

    /**
     * Held in memory only; save does not write it.
     */
    public void setSearchText(String text) {
        this.searchText = text;
    }

    public String getSearchText() {
        return this.searchText;
    }

    public void setMaxFavPoints(int value) {
        this.maxFavPoints = value;
    }

    public void setMinTrackables(int value) { this.minTrackables = value; }

    public void setMaxTrackables(int value) { this.maxTrackables = value; }

    public void setMinFavPoints(int value) {
        this.minFavPoints = value;
    }

    public void setMaxTrackableLogs(int value) { this.maxTrackableLogs = value;}
    public void setMaxLogs(int value) {
        this.maxLogs = value;
    }

    /**
     * An empty string means no bookmark filter, and buildFilterItems then adds no bookmark item.
     */
    public void clearBookmarks() { this.bookmarks = ""; }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setPremium(int value) {
        this.premium = value;
    }

    public int getAvailable() { return this.available; }

    public AppReadyListener getListener() { return this.listener; }

}
