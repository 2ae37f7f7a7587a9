/*
 * Maps rows of the cache table to objects and back. Static finders build a query from a fixed
 * column list plus an optional join, where, order and limit, turn each cursor row into an
 * instance, and can drop rows using the static filter flags that loadFilters reads from settings.
 * Lite instances from queryLite carry only the columns needed for lists, while full instances from
 * query also hold descriptions, note, owner, country and state. saveInternal merges an instance
 * into the row that has the same code and then stores its child lists in the same transaction.
 * getHtmlDetails renders a full instance into a details page from raw templates cached in static
 * fields, and processImages rewrites description images to local files.
 */
package app.cache.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.garmerel.ImportStats;
import app.cache.model2.ResultTask;
import app.cache.util.BbCodeFormatter;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.HtmlEditor;
import app.cache.util.ImageCache;
import app.cache.util.ThemeUtils;
import app.cache.util.TileBounds;
import app.cache.util.UuidValidator;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Implements ResultTask: take hands out a new full instance, and finish clears every mutable field
 * back to its declared default so the instance can be refilled for the next cache.
 */
public class Geocache implements ResultTask<Geocache> {

    /**
     * Columns read by queryLite, in the order its cursor indexes 0 to 17 expect. The trailing
     * space lets "from" follow directly. Adding or moving a column means shifting those indexes.
     */
    private static final String ACCESS_COLUMNS_FULL_JOIN = "c.cache_id, c.gs_id, c.id, c.name, c.date_hidden, c.date_found, c.date_dnf, " +
            "c.latitude, c.longitude, c.type, c.size, c.difficulty, c.terrain, c.available, c.archived, c.myown, c.favorite, c.coordsfalse ";

    /**
     * Select list read by query, whose cursor indexes 0 to 33 follow this order; c.folder at index
     * 26 feeds monthKey. It ends with a space so that a join or "where" can be appended without a
     * separator.
     */
    private static final String FULL_JOIN = "select " +
            "c.cache_id, c.gs_id, c.id, c.name, c.date_hidden, c.date_found, c.date_dnf, c.date_inserted, c.date_updated, c.latitude, " +
            "c.longitude, c.corr_latitude, c.corr_longitude, c.type, c.size, " +
            "c.difficulty, c.terrain,c.shortdesc, c.longdesc, c.hint, c.url, c" +
            ".available, c.archived, c.myown, c.favorite, c.coordsfalse, c.folder, c.note, c.premium, c.favoritepoints, c.hasbeenfavorited, " +
            "c.country_id, c.state_id, c.user_id from cache c ";

    /**
     * Line break put into HTML output wherever plain text had a newline.
     */
    private static final String EOL = "<br>";

    static {
        new Geocache(false);
    }

    /**
     * True for instances built by queryLite, which does not fill descriptions, hint, note, owner,
     * country, state, corrected coordinates, the inserted and updated dates, or the premium and
     * favourite point fields. It is final, so finish keeps it.
     */
    private final boolean lite;
    /**
     * Row id in the cache table. 0 means the instance has no row yet, and the lazy child getters
     * then return empty lists instead of querying. saveInternal sets it from the existing row or
     * from the insert result.
     */
    private int cacheId;
    /**
     * Numeric form of the code, stored as gs_id. setGcCode derives it through DateUtils.codeToId,
     * and getCodeValue formats it back to text.
     */
    private int codeValue;
    /**
     * The code text, stored in the id column. saveInternal looks up the existing row by it, so two
     * instances with the same code write the same row.
     */
    private String gcCode          = "";
    // year * 100 + month, stored as the image folder of the cache
    private int monthKey;
    private String name            = "";
    private CacheType type         = CacheType.Unknown;
    private CacheSize size         = CacheSize.Unknown;
    private CacheRate difficulty   = null;
    private CacheRate2 terrain      = null;
    /**
     * Latitude and longitude packed into one long by GeoUtils.pack. 0 means no position, which
     * skips the distance calculation and hides the coordinate rows of the details page.
     */
    private long coords;
    /**
     * Packed like coords. 0 means none and is written as SQL null in both corr columns; query
     * reads it back as 0 unless both columns hold values.
     */
    private long correctedCoords;
    private User owner;
    private User originalOwner;
    private String shortDesc       = "";
    private String longDesc        = "";
    private String hint            = "";
    private Country country        = null;
    private State state            = null;
    private long createdDate       = 0L;
    private long dateFound         = 0L;
    private long dateDnf           = 0L;
    private long dateInserted      = 0L;
    private long dateUpdated       = 0L;
    private String url             = "";
    private boolean available      = true;
    private boolean archived       = false;
    private boolean myOwn          = false;
    private boolean favorite       = false;
    private boolean coordsFalse    = false;
    /**
     * Null means no note. It is stored as SQL null, and the details page then hides the note
     * block.
     */
    private String note            = null;

    /**
     * Each of these three values has a matching ...Set flag that only its setter raises.
     * saveInternal keeps the stored column value for any of them whose flag is still false, so a
     * default false or 0 here does not overwrite data already in the row.
     */
    private boolean premium         = false;
    private int favoritePoints    = 0;
    private boolean favoritedFlag   = false;
    private boolean premiumSet      = false;
    private boolean favoritePointsSet = false;
    private boolean favoritedSet    = false;

    /**
     * Long.MAX_VALUE marks an unknown distance: hasDistance then reports false, and sortByDistance
     * puts such caches after all measured ones.
     */
    private long distance          = Long.MAX_VALUE;
    private String distanceText    = "";
    /**
     * Shared by every instance and read in updateDistance; it stays 0 until loadUnits is called
     * with the settings.
     */
    private static int distanceUnit;

    /**
     * These child lists are null until they are loaded or added to. Each lazy getter fills its
     * list once and then keeps returning it, so rows changed later in the database are not seen
     * until finish clears the list.
     */
    private ArrayList<LogEntry> logs        = null;
    private ArrayList<Travelbug> travelbugs  = null;
    private ArrayList<Waypoint> waypoints    = null;
    private ArrayList<CacheAttribute> attributes = null;
    private ArrayList<CacheFilter> images       = null;

    /**
     * Must run before distances are formatted, since updateDistance reads the unit for all
     * instances from this static field.
     */
    public static void loadUnits(Settings settings) {
        distanceUnit       = settings.getDistanceUnit();
    }

    /**
     * Public constructor for a new full instance. initMonthKey gives it the current month as its
     * image folder key. The private constructor used by the finders leaves the key at 0 until
     * query reads the row's folder value.
     */
    public Geocache() {
        this(false);
        initMonthKey();
    }

    private Geocache(boolean lite) {
        this.lite = lite;
    }

    /**
     * Looks up a full instance by its code text. Returns null when no row matches; when several
     * rows match, only the first in database order is returned.
     */
    public static Geocache findByGcCode(DatabaseWrapper db, String code) {
        List<Geocache> list = query(db, null, "c.id = ?", null, new String[]{code}, 0, false);
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Returns a lite instance, so descriptions, owner, country and state are not loaded; findById
     * gives the full row.
     */
    public static Geocache findByCacheId(DatabaseWrapper db, int cacheId) {
        List<Geocache> list = queryLite(db, null, "c.cache_id = ?", null, new String[]{String.valueOf(cacheId)}, 0, false, false);
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Caches that have a hidden date, newest first. The limit is applied in the query before
     * filtering, so fewer than limit entries may come back.
     */
    public static ArrayList<Geocache> findNewest(DatabaseWrapper db, long location, int limit) {
        ArrayList<Geocache> list = queryLite(db, null, "c.date_hidden > 0 ", "c.date_hidden desc", null, limit, false, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Sorts the given list in place and returns the same list. Caches without a distance
     * (Long.MAX_VALUE) end up last.
     */
    public static ArrayList<Geocache> sortByDistance(ArrayList<Geocache> list) {
        list.sort((first, second) -> Long.compare(first.distance, second.distance));
        return list;
    }

    /**
     * Builds "select [distinct] columns from cache c" plus the optional join, where, order and
     * limit, then reads each row into a lite instance. values are bound to the ? placeholders in
     * order. Because the limit is in the query, filtering afterwards can return fewer items: with
     * limit 50 and 10 rows failing passesFilter, 40 are returned. Distances are not set here;
     * callers do that.
     */
    private static ArrayList<Geocache> queryLite(DatabaseWrapper db, String join, String where, String order, String[] values, int limit, boolean useHidden, boolean applyFilter) {

        // useHidden adds distinct, so a cache that matches several joined rows appears only once.
        String postfix = useHidden ? "select " + "distinct " : "select ";
        String query = postfix + ACCESS_COLUMNS_FULL_JOIN + "from cache c ";

        if (join != null) {
            query += join;
        }

        if (where != null) {
            query += " where " + where;
        }

        if (order != null) {
            query += " order by " + order;
        }

        if (limit > 0) {
            query += " limit " + limit;
        }

        Cursor cursor       = db.rawQuery(query, values);
        ArrayList<Geocache> list = new ArrayList<>();
        // Pre-sizing uses the cursor's row count, which can exceed the final size when the filter
        // drops rows.
        list.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            Geocache cache = new Geocache(true);
            cache.cacheId        = cursor.getInt(0);
            cache.codeValue      = cursor.getInt(1);
            cache.gcCode         = cursor.getString(2);
            cache.name           = cursor.getString(3);
            cache.createdDate    = cursor.getLong(4);
            cache.dateFound      = cursor.getLong(5);
            cache.dateDnf        = cursor.getLong(6);
            // The separate latitude and longitude columns are packed into the single coords long.
            cache.setCoordinates(GeoUtils.pack(cursor.getInt(7), cursor.getInt(8)));
            cache.type           = CacheType.fromOrdinal(cursor.getInt(9));
            cache.size           = CacheSize.fromOrdinal(cursor.getInt(10));
            cache.difficulty     = CacheRate.of(cursor.getInt(11));
            cache.terrain        = CacheRate2.of(cursor.getInt(12));
            cache.available      = cursor.getLong(13) != 0L;
            cache.archived       = cursor.getLong(14) != 0L;
            cache.myOwn          = cursor.getLong(15) != 0L;
            cache.favorite       = cursor.getLong(16) != 0L;
            cache.coordsFalse    = cursor.getLong(17) != 0L;

            // With applyFilter false every row is kept; otherwise the static filter flags decide.
            if (!applyFilter || passesFilter(cache)) {
                list.add(cache);
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Turns the id list into a comma list for an in clause: ArrayList.toString of [3, 7, 9] gives
     * "[3, 7, 9]", and stripping the first and last characters leaves "3, 7, 9". A null or empty
     * list returns an empty list without touching the database. The filter is not applied here.
     */
    public static ArrayList<Geocache> findByCacheIds(DatabaseWrapper db, ArrayList<Integer> codes, long location, int limit) {

        if (codes != null && codes.size() > 0) {
            String codesList = codes.toString();
            codesList = codesList.substring(1, codesList.length() - 1);

            ArrayList<Geocache> list = queryLite(db, null, "c.cache_id in (" + codesList + ")", "c.date_hidden desc", null, limit, false,
                    false);
            updateDistances(list, location);
            return list;
        }
        else {
            return new ArrayList<Geocache>();
        }
    }

    /**
     * Orders rows in the query by the expression from GeoUtils so that the limit keeps the nearest
     * ones, then computes exact distances in Java and sorts again by them. Rows with latitude or
     * longitude 0 are excluded because they have no position.
     */
    public static ArrayList<Geocache> findNearby(DatabaseWrapper db, long locationLong, int limit) {

        String where = "c.latitude != 0 and c.longitude != 0 ";
        String order = GeoUtils.nearestSqlExpression(locationLong);
        ArrayList<Geocache> list = queryLite(db, null, where, order, null, limit, false, true);

        updateDistances(list, locationLong);
        sortByDistance(list);

        return list;
    }

    /**
     * Nearby caches that are not found yet, not owned by the given user id, have a position, are
     * enabled, not archived and not marked as own, nearest first. Ordering and re-sorting work as
     * in findNearby.
     */
    public static ArrayList<Geocache> findNotOwnedNear(DatabaseWrapper db, long location, int userId, int limit) {

        String query = "c.date_found = 0 " +
                "and c.user_id != ? " +
                "and c.latitude != 0 and c.longitude != 0 " +
                "and c.available != 0 and c.archived = 0 and c." + "myown" + " = 0";

        ArrayList<Geocache> list = queryLite(db, null, query, GeoUtils.nearestSqlExpression(location), new String[] { String.valueOf
                (userId) }, limit, false, true);

        updateDistances(list, location);
        sortByDistance(list);

        return list;
    }

    /**
     * Full instances for the given owner id, newest hidden first, with the filter applied.
     */
    public static ArrayList<Geocache> findByUser(DatabaseWrapper db, long location, int userId, int limit) {
        ArrayList<Geocache> list = query(db, null, "c.user_id = ?", "c.date_hidden desc", new String[]{String.valueOf(userId)}, limit,
                true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Joins the queryresult table to list the caches of one stored query. distinct is requested,
     * and the filter is not applied.
     */
    public static ArrayList<Geocache> findInQueryResult(DatabaseWrapper db, long location, int queryId, int limit) {
        ArrayList<Geocache> list = queryLite(db, "inner join queryresult qr on qr.cache_id = c.cache_id ", "qr.query_id = ?",
                "c.date_hidden desc", new String[]{String.valueOf(queryId)}, limit, true, false);
        updateDistances(list, location);

        return list;
    }

    /**
     * Caches whose latitude lies between the bounds' X values and whose longitude lies between its
     * Y values, excluding the given ids. The argument array holds the four bounds first, then one
     * entry per id: with ids [5, 8] it has 6 slots, and the clause ends in "not in (?,?)" bound to
     * "5" and "8". A null or empty id list adds no exclusion.
     */
    public static ArrayList<Geocache> findInBounds(DatabaseWrapper db, TileBounds bounds, List<Integer> ids, int limit, boolean applyFilter) {

        String[] arg = new String[ids != null ? ids.size() + 4 : 4];
        arg[0]     = String.valueOf(bounds.getMinX());
        arg[1]     = String.valueOf(bounds.getMaxX());
        arg[2]     = String.valueOf(bounds.getMinY());
        arg[3]     = String.valueOf(bounds.getMaxY());

        StringBuilder where = new StringBuilder();
        where.append("c.latitude >= ? and c.latitude <= ? and c.longitude >= ? and c.longitude <= ?");

        if (ids != null && ids.size() > 0) {
            where.append(" and c.cache_id not in (");
            int count = ids.size();

            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    where.append(',');
                }
                where.append('?');
                arg[4 + i] = String.valueOf(ids.get(i));
            }
            where.append(')');
        }

        return queryLite(db, null, where.toString(), null, arg, limit, false, applyFilter);
    }

    /**
     * Same bounds test as findInBounds, limited to rows whose date_updated is older than
     * timestamp.
     */
    public static ArrayList<Geocache> findInBoundsUpdated(DatabaseWrapper db, TileBounds bounds, long timestamp, int limit, boolean
            applyFilter) {
        String where = "c.latitude >= ? " +
                " and c.latitude <= ? " +
                "and c.longitude >= ? " +
                "and c.longitude <= ? " +
                "and c.date_updated < ?";

        return queryLite(db, null, where, null, new String[]{String.valueOf(bounds.getMinX()), String.valueOf(bounds.getMaxX()),
                String.valueOf(bounds.getMinY()), String.valueOf(bounds.getMaxY()), String.valueOf(timestamp)}, limit, false,
                applyFilter);
    }

    /**
     * True when any category has at least one box unchecked; with every setting at its default
     * true it is false. Before loadFilters runs, every static flag is false, so this returns true.
     */
    public static boolean hasFilter() {
        return hasTypeFilter() || hasSizeFilter() || hasTerrainFilter() || hasDifficultyFilter() || hasStatusFilter();
    }

    /**
     * Matches the text anywhere in the code or the name, binding a lower case and an upper case
     * pattern for each column. For "ab" the four bound values are "%ab%", "%AB%", "%ab%" and
     * "%AB%". A % or _ inside the text acts as a LIKE wildcard. No filter is applied.
     */
    public static ArrayList<Geocache> findByText(DatabaseWrapper db, long location, String text, int limit) {

        String tlower = "%" + text.toLowerCase(Locale.getDefault()) + "%";
        String tupper = "%" + text.toUpperCase(Locale.getDefault()) + "%";

        String where = "c.id like ? or c.id like ? or c.name like ? or c.name like ?";
        ArrayList<Geocache> list = query(db, null, where, "c.date_hidden desc", new String[]{tlower, tupper, tlower, tupper}, limit,
                false);

        updateDistances(list, location);
        return list;
    }

    /**
     * With found true, only found caches in the state are listed, newest find first; otherwise all
     * caches in the state are listed, newest hidden first.
     */
    public static ArrayList<Geocache> findByState(DatabaseWrapper db, long location, int stateId, boolean found, int limit) {
        String where;
        String order;
        if (found) {
            where = "c.state_id = ? and c.date_found > 0";
            order = "c.date_found desc";
        }
        else {
            where = "c.state_id = ?";
            order = "c.date_hidden desc";
        }

        ArrayList<Geocache> list = queryLite(db, null, where, order, new String[]{String.valueOf(stateId)}, limit, false, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Caches for which the user has a WillAttend log and whose hidden date is now or later,
     * soonest first. The log type is compared by its ordinal, so reordering LogType changes which
     * stored logs match.
     */
    public static ArrayList<Geocache> findAttendedPending(DatabaseWrapper db, int userId, int limit) {
        String join = "inner join log l on l.cache_id = c.cache_id ";
        String where = "l.type = ? and l.user_id = ? and c.date_hidden >= ?";
        String order = "c.date_hidden asc";
        return queryLite(db, join, where, order, new String[]{String.valueOf(LogType.WillAttend.ordinal()), String.valueOf(userId),
                String.valueOf(System.currentTimeMillis())}, limit, false, false);
    }

    /**
     * Rebuilds date_dnf for all caches from the user's DidntFindIt logs inside one transaction:
     * every nonzero date_dnf is first set to 0, then each log writes its date to its cache. The
     * list is walked from end to start, so when a cache has several such logs, the one nearest the
     * front of the list is written last and stays. If anything throws, endTransaction without
     * setTransactionSuccessful rolls the whole change back.
     */
    public static void resetDnf(DatabaseWrapper db, int userId) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("date_dnf", Integer.valueOf(0));
            db.update("cache", values, "date_dnf <> 0", null);
            values.clear();

            ArrayList<LogEntry> dnfLogs = LogEntry.loadDidntFindForUser(db, userId, 0L, Integer.MAX_VALUE);
            for (int i = dnfLogs.size() - 1; i >= 0; i--) {
                LogEntry log = dnfLogs.get(i);
                values.put("date_dnf", Long.valueOf(log.getDate()));
                db.update("cache", values, "cache_id = ?", new String[] { String.valueOf(log.getCacheId()) });
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Caches in the country, optionally only found ones ordered by find date; the filter is
     * applied.
     */
    public static ArrayList<Geocache> findByCountry(DatabaseWrapper db, long location, int countryId, boolean found, int limit) {
        String where = "c.country_id = ?";
        String order = "c.date_hidden desc";

        if (found) {
            where += " and c.date_found > 0";
            order  = "c.date_found desc";
        }

        ArrayList<Geocache> list = queryLite(db, null, where, order, new String[]{String.valueOf(countryId)}, limit, false, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Caches with a DNF date that have not been found since, latest DNF first.
     */
    public static ArrayList<Geocache> findDnf(DatabaseWrapper db, long location, int limit) {
        String where = "c.date_dnf > 0 and c.date_found = 0";
        ArrayList<Geocache> list = queryLite(db, null, where, "c.date_dnf desc", null, limit, false, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Full instances marked favourite, newest hidden first, filtered.
     */
    public static ArrayList<Geocache> findFavorites(DatabaseWrapper db, long location, int limit) {
        ArrayList<Geocache> list = query(db, null, "c.favorite = 1", "c.date_hidden desc", null, limit, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Found caches, most recent find first, filtered.
     */
    public static ArrayList<Geocache> findFound(DatabaseWrapper db, long location, int limit) {
        ArrayList<Geocache> list = queryLite(db, null, "c.date_found > 0", "c.date_found desc", null, limit, false, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Caches of one geotour through the geotour_cache join, ordered by name. The join text has no
     * trailing space, which works because queryLite starts the where clause with a space.
     */
    public static ArrayList<Geocache> findInGeotour(DatabaseWrapper db, long location, int geotourId, int limit) {
        String join  = "inner join geotour_cache gtc on gtc.cache_id = c.cache_id";
        String where = "gtc.geotour_id = ?";

        ArrayList<Geocache> list = queryLite(db, join, where, "c.name", new String[]{String.valueOf(geotourId)}, limit, false, true);
        updateDistances(list, location);

        return list;
    }

    /**
     * Full instance by row id, or null when no row has that id.
     */
    public static Geocache findById(DatabaseWrapper db, int id) {
        List<Geocache> list = query(db, null, "c.cache_id = ?", null, new String[] { String.valueOf(id) }, 0, false);

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Reads the row id stored under "cache_id". A null bundle or a missing key (getInt then gives
     * 0) returns null without a query.
     */
    public static Geocache fromBundle(DatabaseWrapper db, Bundle bundle) {
        if (bundle != null) {
            int id = bundle.getInt("cache_id");
            if (id == 0) {
                return null;
            }
            return findById(db, id);
        }

        return null;
    }

    /**
     * A location of 0 means unknown and leaves every distance as it was; otherwise each cache
     * computes its own distance and text.
     */
    public static void updateDistances(ArrayList<Geocache> list, long location) {
        if (location != 0L) {
            for (Geocache cache : list) {
                cache.updateDistance(location);
            }
        }
    }

    public static boolean hasTypeFilter() {
        return !filterTypeTraditional || !filterTypeMulti || !filterTypeOther;
    }

    public static boolean hasSizeFilter() {
        return !filterSizeMicro || !filterSizeSmall || !filterSizeRegular || !filterSizeLarge || !filterSizeOther;
    }

    public static boolean hasTerrainFilter() {
        return !filterTerrain1 || !filterTerrain2 || !filterTerrain3 || !filterTerrain4 || !filterTerrain5;
    }

    public static boolean hasDifficultyFilter() {
        return !filterDifficulty1 || !filterDifficulty2 || !filterDifficulty3 || !filterDifficulty4 || !filterDifficulty5;
    }

    /**
     * Copies the filter checkboxes from settings into static flags shared by all queries. Each
     * defaults to true, meaning that category is shown. This must run before any query with
     * applyFilter true, because until then all flags are false and passesFilter rejects every
     * cache.
     */
    public static void loadFilters(Settings settings) {
        filterTypeTraditional = settings.getBooleanPref("cachefilter_type_traditional", true);
        filterTypeMulti   = settings.getBooleanPref("cachefilter_type_multistage", true);
        filterTypeOther    = settings.getBooleanPref("cachefilter_type_other", true);

        filterSizeMicro    = settings.getBooleanPref("cachefilter_size_micro", true);
        filterSizeSmall    = settings.getBooleanPref("cachefilter_size_small", true);
        filterSizeRegular  = settings.getBooleanPref("cachefilter_size_regular", true);
        filterSizeLarge    = settings.getBooleanPref("cachefilter_size_large", true);
        filterSizeOther    = settings.getBooleanPref("cachefilter_size_other", true);

        filterTerrain1      = settings.getBooleanPref("cachefilter_terrain_1", true);
        filterTerrain2      = settings.getBooleanPref("cachefilter_terrain_2", true);
        filterTerrain3      = settings.getBooleanPref("cachefilter_terrain_3", true);
        filterTerrain4      = settings.getBooleanPref("cachefilter_terrain_4", true);
        filterTerrain5      = settings.getBooleanPref("cachefilter_terrain_5", true);

        filterDifficulty1   = settings.getBooleanPref("cachefilter_difficulty_1", true);
        filterDifficulty2   = settings.getBooleanPref("cachefilter_difficulty_2", true);
        filterDifficulty3   = settings.getBooleanPref("cachefilter_difficulty_3", true);
        filterDifficulty4   = settings.getBooleanPref("cachefilter_difficulty_4", true);
        filterDifficulty5   = settings.getBooleanPref("cachefilter_difficulty_5", true);

        filterStatusFound    = settings.getBooleanPref("cachefilter_status_found", true);
        filterStatusDnf      = settings.getBooleanPref("cachefilter_status_dnf", true);
        filterStatusMyOwn    = settings.getBooleanPref("cachefilter_status_myown", true);
        filterStatusDisabled = settings.getBooleanPref("cachefilter_status_disabled", true);
        filterStatusArchived = settings.getBooleanPref("cachefilter_status_archived", true);
    }

    public static boolean hasStatusFilter() {
        return !filterStatusFound || !filterStatusDnf || !filterStatusMyOwn || !filterStatusDisabled || !filterStatusArchived;
    }

    /**
     * Counts all rows with a one-off compiled statement that is closed after use.
     */
    public static int countAll(DatabaseWrapper db) {
        String query = "select count(*) from cache";
        SQLiteStatement stmt = db.compileStatement(query);
        int count = (int)stmt.simpleQueryForLong();
        stmt.close();

        return count;
    }

    /**
     * Deletes files older than time from the images folder, which processImages fills with
     * per-month subfolders, and returns the count FileUtil reports.
     */
    public static int discardImagesBefore(long time) {
        return FileUtil.cleanDirectoryBefore(MainApplication.storageDir + "images" + File.separator, time);
    }

    public static int countImagesIn(FileUtil.BaseTask filter) {
        return FileUtil.countFiles(MainApplication.storageDir + "images" + File.separator, filter);
    }

    /**
     * Returns true only when the cache passes all five checks: type, size, terrain band,
     * difficulty band and status. Types other than Traditional and Multi share the type "other"
     * flag, and sizes other than the four named ones share the size "other" flag.
     */
    public static boolean passesFilter(Geocache cache) {
        boolean typeOk;

        switch (cache.type) {
        case Traditional:
            typeOk = filterTypeTraditional;
            break;
        case Multi:
            typeOk = filterTypeMulti;
            break;
        default:
            typeOk = filterTypeOther;
            break;
        }

        boolean sizeOk;

        switch (cache.size) {
        case Micro:
            sizeOk = filterSizeMicro;
            break;
        case Small:
            sizeOk = filterSizeSmall;
            break;
        case Regular:
            sizeOk = filterSizeRegular;
            break;
        case Large:
            sizeOk = filterSizeLarge;
            break;
        default:
            sizeOk = filterSizeOther;
            break;
        }

        // Terrain and difficulty values fall into five bands of ten: up to 10 is band 1, up to 20
        // band 2, and so on, with anything above 40 in band 5. A terrain value of 25 is checked
        // against filterTerrain3. getTerrain and getDifficulty create a default when the field is
        // null.
        int terrainValue = cache.getTerrain().getValue();
        boolean terrainOk = terrainValue <= 10 ? filterTerrain1 : terrainValue <= 20 ? filterTerrain2 : terrainValue <= 30 ? filterTerrain3 : terrainValue <= 40 ? filterTerrain4 : filterTerrain5;
        int difficultyValue = cache.getDifficulty().getRate();
        boolean difficultyOk = difficultyValue <= 10 ? filterDifficulty1 : difficultyValue <= 20 ? filterDifficulty2 : difficultyValue <= 30 ? filterDifficulty3 : difficultyValue <= 40 ? filterDifficulty4 : filterDifficulty5;
        // Status works as an exclusion: the cache fails if any unchecked status box matches it.
        // With the found box off, a cache with dateFound above 0 is rejected whatever its other
        // flags are.
        boolean statusOk = !(!filterStatusFound && cache.dateFound > 0L || !filterStatusDnf && cache.dateDnf > 0L ||
                !filterStatusMyOwn && cache.myOwn || !filterStatusDisabled && !cache.available || !filterStatusArchived && cache
                .archived);

        return typeOk && sizeOk && terrainOk && difficultyOk && statusOk;
    }

    /**
     * Works like queryLite but reads the whole column list into a full instance and never uses
     * distinct. Each row also calls the country, state and owner finders. The limit is applied
     * before filtering.
     */
    private static ArrayList<Geocache> query(DatabaseWrapper db, String join, String where, String order, String[] values, int limit, boolean
            applyFilter) {

        String query  = FULL_JOIN;

        if (join != null) {
            query = FULL_JOIN + join;
        }

        if (where != null) {
            // No leading space here, so FULL_JOIN or a join text must end with a space.
            query += "where " + where;
        }

        if (order != null) {
            query += " order by " + order;
        }

        if (limit > 0) {
            query += " limit " + limit;
        }

        Cursor cursor = db.rawQuery(query, values);
        ArrayList<Geocache> list = new ArrayList<Geocache>();
        list.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            Geocache cache = new Geocache(false);
            cache.cacheId          = cursor.getInt(0);
            cache.codeValue        = cursor.getInt(1);
            cache.gcCode           = cursor.getString(2);
            cache.name             = cursor.getString(3);
            cache.createdDate      = cursor.getLong(4);
            cache.dateFound        = cursor.getLong(5);
            cache.dateDnf          = cursor.getLong(6);
            cache.dateInserted     = cursor.getLong(7);
            cache.dateUpdated      = cursor.getLong(8);
            cache.setCoordinates(GeoUtils.pack(cursor.getInt(9), cursor.getInt(10)));

            // Corrected coordinates are taken only when both columns are non-null; a half-filled
            // pair counts as none.
            long corrected = 0L;
            if (!cursor.isNull(11) && !cursor.isNull(12)) {
                corrected = GeoUtils.pack(cursor.getInt(11), cursor.getInt(12));
            }

            cache.setCorrectedCoords(corrected);
            cache.type             = CacheType.fromOrdinal(cursor.getInt(13));
            cache.size             = CacheSize.fromOrdinal(cursor.getInt(14));
            cache.difficulty       = CacheRate.of(cursor.getInt(15));
            cache.terrain          = CacheRate2.of(cursor.getInt(16));
            cache.shortDesc        = cursor.getString(17);
            cache.longDesc         = cursor.getString(18);
            cache.hint             = cursor.getString(19);
            cache.url              = cursor.getString(20);
            cache.available        = cursor.getLong(21) != 0L;
            cache.archived         = cursor.getLong(22) != 0L;
            cache.myOwn            = cursor.getLong(23) != 0L;
            cache.favorite         = cursor.getLong(24) != 0L;
            cache.coordsFalse      = cursor.getLong(25) != 0L;
            // The folder column becomes monthKey, the image subfolder used by processImages.
            cache.monthKey         = cursor.getInt(26);

            if (cursor.isNull(27)) {
                cache.note = null;
            }
            else {
                cache.note = cursor.getString(27);
            }

            // A null column leaves its field at the default (false or 0) and does not raise the
            // matching ...Set flag.
            if (!cursor.isNull(28)) {
                cache.premium = cursor.getLong(28) != 0L;
            }

            if (!cursor.isNull(29)) {
                cache.favoritePoints = cursor.getInt(29);
            }

            if (!cursor.isNull(30)) {
                cache.favoritedFlag = cursor.getInt(30) != 0;
            }

            cache.country = Country.findById(db, cursor.getInt(31));
            cache.state   = State.findById(db, cursor.getInt(32));
            cache.setOwner(User.getUserById(db, cursor.getInt(33)));

            // Filtering happens after the country, state and owner lookups, so rejected rows still
            // cost those calls.
            if (applyFilter && !passesFilter(cache)) {
                continue;
            }
            list.add(cache);
        }

        cursor.close();
        return list;
    }

    /**
     * Full instance matched on the numeric gs_id, or null.
     */
    public static Geocache findByGsId(DatabaseWrapper db, long gsId) {
        List<Geocache> list = query(db, null, "c.gs_id = ?", null, new String[] { String.valueOf(gsId) }, 0, false);

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Packed coordinates for the given row ids, in the order the database returns them, which need
     * not match the order of ids.
     */
    public static ArrayList<Long> findCoordinates(DatabaseWrapper db, ArrayList<Integer> ids) {
        String query = "select latitude, longitude from cache where cache_id in (" + TextUtils.join(",", ids) +
                ")";
        Cursor cursor          = db.rawQuery(query, null);
        ArrayList<Long> list   = new ArrayList<Long>();
        list.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            list.add(GeoUtils.pack(cursor.getInt(0), cursor.getInt(1)));
        }

        cursor.close();
        return list;
    }

    public CacheSize getSize() {
        return size;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Creates and keeps an empty State when none is set, so callers get a non-null value.
     */
    public State getState() {
        if (state == null) {
            state = new State();
        }
        return state;
    }

    public void setType(CacheType type) {
        this.type = type;
    }

    public CacheRate2 getTerrain() {
        if (terrain == null) {
            // Its own instance: the parsers set the value on it, which must not change the
            // shared instance of(0) hands out.
            terrain = new CacheRate2();
        }
        return terrain;
    }

    /**
     * Loads once by row id; an unsaved instance gets an empty list. addTravelbug appends to the
     * same list.
     */
    public ArrayList<Travelbug> getTravelbugs(DatabaseWrapper db) {
        if (travelbugs == null) {
            if (cacheId == 0) {
                travelbugs = new ArrayList<Travelbug>();
            }
            else {
                travelbugs = Travelbug.findByCacheId(db, cacheId, Integer.MAX_VALUE);
            }
        }
        return travelbugs;
    }

    public CacheType getType() {
        return type;
    }

    /**
     * Same lazy load as getTravelbugs, for waypoints.
     */
    public ArrayList<Waypoint> getWaypoints(DatabaseWrapper db) {
        if (waypoints == null) {
            if (cacheId == 0) {
                waypoints = new ArrayList<Waypoint>();
            }
            else {
                waypoints = Waypoint.findByCache(db, cacheId, Integer.MAX_VALUE);
            }
        }

        return waypoints;
    }

    /**
     * getCountry ensures country is non-null before its name is read.
     */
    public boolean hasHints() {
        getCountry();

        return shortDesc.length() > 0 || longDesc.length() > 0 || country.getName().length() > 0;
    }

    /**
     * False while distance holds the Long.MAX_VALUE marker, that is, until updateDistance has run
     * with both positions known.
     */
    public boolean hasDistance() {
        return distance != Long.MAX_VALUE;
    }

    /**
     * Loads the travelbug list if needed and compares ids one by one.
     */
    public boolean hasTravelbug(DatabaseWrapper db, int travelbugId) {
        ArrayList<Travelbug> list = getTravelbugs(db);

        for (Travelbug tb : list) {
            if (tb.getId() == travelbugId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rewrites description HTML for display. Text lacking either < or > counts as plain and comes
     * back trimmed, with newlines turned into <br>. For HTML, each img with an absolute or
     * root-relative source is mapped to a local file under the images folder. An existing file
     * replaces the source; otherwise, with download true, a placeholder is shown and the download
     * is queued under a hash key. convertAttribs then strips fixed sizes, and the empty paragraph
     * pass runs in either mode.
     */
    public String processImages(MainApplication application, String html, boolean download, boolean convertAttribs, ImportStats stats,
            boolean urgent) throws UnsupportedEncodingException {

        boolean isHtml = html.contains("<") && html.contains(">");
        String plain  = html.trim().replace("\n", EOL);

        if (isHtml) {
            HtmlEditor editor = new HtmlEditor(html);
            editor.reset();

            while (editor.findTag("img")) {
                if (editor.findAttribute("src")) {
                    String src = editor.getAttributeValue();

                    // A root-relative source gets the site's host put in front, so it can be
                    // fetched and named like any absolute source.
                    if (src.startsWith("/")) {
                        src = "https://www.geocaching.com" + src;
                    }

                    // Only http and https sources are rewritten; a source with any other scheme
                    // keeps its tag unchanged apart from the convertAttribs step.
                    if (src.startsWith("http") || src.startsWith("https")) {
                        src = URLDecoder.decode(src, "utf-8");
                        String fileName = src.replace("http://", "").replace("https://", "").replace("/", ".");
                        fileName = gcCode + "." + fileName;
                        // The ?rnd= suffix is cut only when it appears after the first ten
                        // characters and the name ends in a digit: C.h.p.q.jpg?rnd=123 has it at
                        // index 11 and becomes C.h.p.q.jpg. The same cut is applied to the source
                        // URL below, so both refer to the file without the suffix.
                        int fileRnd = fileName.indexOf("?rnd=");

                        // drop a trailing numeric cache-buster
                        if (fileRnd > 10 && Character.isDigit(fileName.charAt(fileName.length() - 1))) {
                            fileName = fileName.substring(0, fileRnd);
                        }

                        int srcRnd = src.indexOf("?rnd=");
                        if (srcRnd > 10 && Character.isDigit(src.charAt(src.length() - 1))) {
                            src = src.substring(0, srcRnd);
                        }

                        // Images of a cache go into a subfolder named by monthKey when it is set;
                        // with monthKey 0 they go straight into the images folder.
                        // makeDirsWithNoMedia creates the folder before use.
                        String dir = MainApplication.storageDir + "images" + File.separator;

                        if (monthKey > 0) {
                            dir = dir + monthKey + File.separator;
                        }

                        FileUtil.makeDirsWithNoMedia(dir);
                        String path = dir + fileName;
                        String extension = FileUtil.getFileExtension(path);
                        // Only these four extensions are treated as images; a .jpeg or
                        // extension-less source keeps its remote URL and gets no link.
                        boolean isImage = extension.equals(".gif") || extension.equals(".png") || extension.equals(".jpg") || extension.equals(".bmp");
                        File file  = new File(path);
                        if (isImage) {
                            // An already downloaded file is shown from disk. Otherwise, with
                            // download true, the tag shows a waiting icon and carries the hash key
                            // in alt, the same key passed to ImageCache.download. With download
                            // false and no file, the remote source stays.
                            if (file.exists()) {
                                editor.setAttributeValue("file://" + path);
                            }
                            else if (download) {
                                editor.setAttributeValue("file:///android_asset/icon_wait_trans.gif");
                                String key = ImageCache.hashKey(path);
                                if (editor.findAttribute("alt")) {
                                    editor.setAttributeValue(key);
                                }
                                else {
                                    editor.addAttribute("alt", key);
                                }

                                // && binds tighter than ||, so the rewrite runs for an http source
                                // on the first domain or for any source that mentions the second.
                                // It turns http into https and the first domain into the second.
                                if (src.startsWith("http://") && src.contains("groundspeak.com") || src.contains("geocaching.com")) {
                                    src = src.replace("http://", "https://").replace("groundspeak.com", "geocaching.com");
                                }

                                ImageCache.download(application, key, src, dir, fileName, LogImage.OwnerType.Cache, stats, true, urgent);
                            }

                            // Each image becomes a link to the app's image view with its local
                            // path, unless it already sits inside a link, which keeps anchors from
                            // being nested.
                            if (!editor.isWithinTag("a")) {
                                editor.wrapTag("a", "href=\"velnefen://image?name='" + path + "'\"");
                            }
                        }
                    }
                }

                // An img that already has a class keeps its sizes; otherwise it gets class fill
                // and loses width and height, both as attributes and inside style.
                if (convertAttribs) {
                    if (!editor.findAttribute("class")) {
                        editor.addAttribute("class", "fill");

                        if (editor.findAttribute("width")) {
                            editor.removeAttribute();
                        }

                        if (editor.findAttribute("height")) {
                            editor.removeAttribute();
                        }

                        if (editor.findAttribute("style")) {
                            editor.removeCssProperty("width");
                            editor.removeCssProperty("height");
                        }
                    }
                }
            }

            // Each of these passes restarts the editor from the top: tables and cells lose width
            // attributes and CSS width and height, and divs lose CSS width and height.
            if (convertAttribs) {
                editor.reset();
                while (editor.findTag("table")) {
                    if (editor.findAttribute("width")) {
                        editor.removeAttribute();
                    }

                    if (editor.findAttribute("style")) {
                        editor.removeCssProperty("width");
                        editor.removeCssProperty("height");
                    }
                }

                editor.reset();
                while (editor.findTag("td")) {
                    if (editor.findAttribute("width")) {
                        editor.removeAttribute();
                    }

                    if (editor.findAttribute("style")) {
                        editor.removeCssProperty("width");
                        editor.removeCssProperty("height");
                    }
                }

                editor.reset();
                while (editor.findTag("div")) {
                    if (editor.findAttribute("style")) {
                        editor.removeCssProperty("width");
                        editor.removeCssProperty("height");
                    }
                }

                // A font size is removed only when the tag holds exactly one word: <font
                // size=5>Go</font> loses its size and is wrapped in a fillfont span, while empty
                // content or two words such as "Go now" are skipped.
                editor.reset();
                while (editor.findTag("font")) {
                    if (editor.findAttribute("size")) {
                        String content = editor.getTagContent().trim();

                        if (content.length() <= 0 || content.split("\\s+").length != 1) {
                            continue;
                        }
                        editor.removeAttribute();
                        editor.wrapTag("span", "class=\"" + "fillfont" + "\"");
                    }
                }
            }

            // Runs whether or not convertAttribs is set, and touches only paragraphs without
            // content.
            editor.reset();
            while (editor.findTag("p")) {
                if (!editor.hasContent()) {
                    editor.removeTag();
                    editor.replaceWithEmptyTag("br");
                    editor.replaceWithEmptyTag("br");
                }
            }

            return editor.getHtml();
        }

        // plain is returned only for input that is not HTML.
        return plain;
    }

    public boolean isLite() {
        return lite;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Same lazy load as getTravelbugs, for attributes; addAttribute appends to this list.
     */
    public ArrayList<CacheAttribute> getAttributes(DatabaseWrapper db) {
        if (attributes == null) {
            if (cacheId == 0) {
                attributes = new ArrayList<CacheAttribute>();
            }
            else {
                attributes = CacheAttribute.getForCache(db, cacheId, Integer.MAX_VALUE);
            }
        }

        return attributes;
    }

    /**
     * Full save including children, using the full update statement when the row exists.
     */
    public synchronized boolean save(DatabaseWrapper db, ImportStats stats) {
        return saveInternal(db, stats, false, true);
    }

    /**
     * Renders the attributes as HTML: displayMode 0 uses the short templates with one icon per
     * attribute, and 1 uses the long ones with icon and name. Any other mode, or an empty list,
     * yields an empty string. Templates are read from raw resources once and kept in static fields
     * for all instances.
     */
    public String getAttributesText(DatabaseWrapper db, Context context, int displayMode, boolean download) throws IOException {

        ArrayList<CacheAttribute> list = getAttributes(db);
        StringBuilder html    = new StringBuilder();

        if (list.size() > 0) {
            switch (displayMode) {
            case 0:
                if (attrShortTemplate == null) {
                    attrShortTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_attribute_short);
                }

                if (attrShortItemTemplate == null) {
                    attrShortItemTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_attribute_short_item);
                }

                StringBuilder shortItems = new StringBuilder();

                for (int i = 0; i < list.size(); i++) {
                    CacheAttribute attribute = list.get(i);
                    shortItems.append(String.format(attrShortItemTemplate, attribute.getIconUri(download)));
                }
                html.append(String.format(attrShortTemplate, shortItems.toString()));
                break;
            case 1:
                if (attrTemplate == null) {
                    attrTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_attribute);
                }

                if (attrItemTemplate == null) {
                    attrItemTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_attribute_item);
                }

                StringBuilder items = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    CacheAttribute attribute = list.get(i);
                    items.append(String.format(attrItemTemplate, attribute.getIconUri(download), attribute.getName()));
                }
                html.append(String.format(attrTemplate, items.toString()));
                break;
            }
        }

        return html.toString();
    }

    /**
     * Writes this cache and, with fetch true, its owner, country, state and child lists in one
     * transaction, and returns true only when a new row was inserted. The row is matched by code.
     * An existing row is updated with merged values; alternate chooses a shorter update that
     * leaves descriptions, hint, note, corrected coordinates, country, state, favourite and
     * premium columns alone. The compiled statements are static: each is made on first use with
     * the db passed then and is reused by all instances.
     */
    @SneakyThrows
    public synchronized boolean saveInternal(DatabaseWrapper db, ImportStats stats, boolean alternate, boolean fetch) {
        boolean result = false;
        db.beginTransaction();

        try {
            int ownerId = 0;
            int countryId = 0;
            int stateId = 0;

            // With fetch true, owner, country and state are saved first so their ids can be
            // written into the cache row. A state is saved only when a country is present, and it
            // is linked to the country row just stored.
            if (fetch) {
                if (owner != null) {
                    ownerId = owner.save(db);
                }

                if (country != null) {
                    countryId = country.save(db);

                    if (state != null) {
                        state.setCountry(Country.findById(db, countryId));
                        stateId = state.save(db);
                    }
                }
            }

            // Only the columns needed for merging are read; the cursor is closed after the insert
            // or update.
            Cursor cursor = db.rawQuery("select cache_id, date_found, date_dnf, favorite, latitude, longitude, premium, favoritepoints, " + "hasbeenfavorited from cache where id=?",
                    new String[]{gcCode});

            if (cursor.moveToFirst()) {
                cacheId = cursor.getInt(0);

                // Values still at their empty default (0 or unset) keep what the row already
                // holds. A partial import therefore does not wipe a recorded find, DNF, favourite
                // or position.
                if (dateFound == 0L) {
                    dateFound = cursor.getLong(1);
                }

                if (dateDnf == 0L) {
                    dateDnf = cursor.getLong(2);
                }

                if (!favorite) {
                    favorite = cursor.getInt(3) != 0;
                }

                if (coords == 0L) {
                    coords = GeoUtils.pack(cursor.getInt(4), cursor.getInt(5));
                }

                if (!premiumSet) {
                    premium = cursor.getInt(6) != 0;
                }

                if (!favoritePointsSet) {
                    favoritePoints = cursor.getInt(7);
                }

                if (!favoritedSet) {
                    favoritedFlag = cursor.getInt(8) != 0;
                }

                // Each update stamps the current time as dateUpdated.
                dateUpdated = System.currentTimeMillis();

                if (alternate) {
                    if (updateSimpleStmt == null) {
                        updateSimpleStmt = db.compileStatement("update cache set user_id=?, gs_id=?" +
                                ", name=?" +
                                ", date_hidden=?" +
                                ", date_found=?" +
                                ", date_dnf=?" +
                                ", date_inserted=?" +
                                ", date_updated=?" +
                                ", latitude=?" +
                                ", longitude=?" +
                                ", type=?" +
                                ", size=?" +
                                ", difficulty=?" +
                                ", terrain=?" +
                                ", url=?" +
                                ", available=?" +
                                ", archived=?" +
                                ", myown=?" +
                                ", coordsfalse=?" +
                                ", folder=? where cache_id=?");
                    }

                    // Bind positions follow the placeholder order in the SQL above, and a missing
                    // rating is stored as 0. clearBindings after execute leaves the shared
                    // statement empty for the next call.
                    updateSimpleStmt.bindLong(1, ownerId);
                    updateSimpleStmt.bindLong(2, codeValue);
                    updateSimpleStmt.bindString(3, name);
                    updateSimpleStmt.bindLong(4, createdDate);
                    updateSimpleStmt.bindLong(5, dateFound);
                    updateSimpleStmt.bindLong(6, dateDnf);
                    updateSimpleStmt.bindLong(7, dateInserted);
                    updateSimpleStmt.bindLong(8, dateUpdated);
                    updateSimpleStmt.bindLong(9, GeoUtils.latitudeOf(coords));
                    updateSimpleStmt.bindLong(10, GeoUtils.longitudeOf(coords));
                    updateSimpleStmt.bindLong(11, type.ordinal());
                    updateSimpleStmt.bindLong(12, size.ordinal());
                    updateSimpleStmt.bindLong(13, difficulty != null ? difficulty.getRate() : 0);
                    updateSimpleStmt.bindLong(14, terrain != null ? terrain.getValue() : 0);
                    updateSimpleStmt.bindString(15, url);
                    updateSimpleStmt.bindLong(16, available ? 1 : 0);
                    updateSimpleStmt.bindLong(17, archived ? 1 : 0);
                    updateSimpleStmt.bindLong(18, myOwn ? 1 : 0);
                    updateSimpleStmt.bindLong(19, coordsFalse ? 1 : 0);
                    updateSimpleStmt.bindLong(20, monthKey);
                    updateSimpleStmt.bindLong(21, cacheId);
                    updateSimpleStmt.execute();
                    updateSimpleStmt.clearBindings();
                }
                else {
                    if (updateStmt == null) {
                        updateStmt = db.compileStatement("update cache set " +
                                "user_id=?, " +
                                "country_id=?, " +
                                "state_id=?, " +
                                "gs_id=?, " +
                                "name=?, " +
                                "date_hidden=?, " +
                                "date_found=?, " +
                                "date_dnf=?, " +
                                "date_inserted=?, " +
                                "date_updated=?, " +
                                "latitude=?, " +
                                "longitude=?, " +
                                "corr_latitude=?, " +
                                "corr_longitude=?, " +
                                "type=?, " +
                                "size=?, " +
                                "difficulty=?, " +
                                "terrain=?, " +
                                "shortdesc=?, " +
                                "longdesc=?, " +
                                "hint=?, " +
                                "url=?, " +
                                "available=?, " +
                                "archived=?, " +
                                "myown=?, " +
                                "favorite=?, " +
                                "coordsfalse=?, " +
                                "folder=?, " +
                                "note=?, " +
                                "premium=?, " +
                                "favoritepoints=?, " +
                                "hasbeenfavorited=? " +
                                "where cache_id=?");
                    }

                    updateStmt.bindLong(1, ownerId);
                    updateStmt.bindLong(2, countryId);
                    updateStmt.bindLong(3, stateId);
                    updateStmt.bindLong(4, codeValue);
                    updateStmt.bindString(5, name);
                    updateStmt.bindLong(6, createdDate);
                    updateStmt.bindLong(7, dateFound);
                    updateStmt.bindLong(8, dateDnf);
                    updateStmt.bindLong(9, dateInserted);
                    updateStmt.bindLong(10, dateUpdated);
                    updateStmt.bindLong(11, GeoUtils.latitudeOf(coords));
                    updateStmt.bindLong(12, GeoUtils.longitudeOf(coords));

                    // A missing corrected position is stored as SQL null in both columns, matching
                    // how query reads them back.
                    if (correctedCoords == 0L) {
                        updateStmt.bindNull(13);
                        updateStmt.bindNull(14);
                    }
                    else {
                        updateStmt.bindLong(13, GeoUtils.latitudeOf(correctedCoords));
                        updateStmt.bindLong(14, GeoUtils.longitudeOf(correctedCoords));
                    }

                    updateStmt.bindLong(15, type.ordinal());
                    updateStmt.bindLong(16, size.ordinal());
                    updateStmt.bindLong(17, difficulty != null ? difficulty.getRate() : 0);
                    updateStmt.bindLong(18, terrain != null ? terrain.getValue() : 0);
                    updateStmt.bindString(19, shortDesc);
                    updateStmt.bindString(20, longDesc);
                    updateStmt.bindString(21, hint);
                    updateStmt.bindString(22, url);
                    updateStmt.bindLong(23, available ? 1 : 0);
                    updateStmt.bindLong(24, archived ? 1 : 0);
                    updateStmt.bindLong(25, myOwn ? 1 : 0);
                    updateStmt.bindLong(26, favorite ? 1 : 0);
                    updateStmt.bindLong(27, coordsFalse ? 1 : 0);
                    updateStmt.bindLong(28, monthKey);
                    if (note == null) {
                        updateStmt.bindNull(29);
                    }
                    else {
                        updateStmt.bindString(29, note);
                    }

                    updateStmt.bindLong(30, premium ? 1 : 0);
                    updateStmt.bindLong(31, favoritePoints);
                    updateStmt.bindLong(32, favoritedFlag ? 1 : 0);
                    updateStmt.bindLong(33, cacheId);
                    updateStmt.execute();
                    updateStmt.clearBindings();
                }

                if (stats != null) {
                    stats.addWaypoint();
                }
            }
            else {
                // A new row gets the same time as both its inserted and its updated date.
                dateUpdated = dateInserted = System.currentTimeMillis();
                if (insertStmt == null) {
                    insertStmt = db.compileStatement("insert into cache (" +
                            "user_id, " +
                            "country_id, " +
                            "state_id, " +
                            "gs_id, " +
                            "id, " +
                            "name, " +
                            "date_hidden, " +
                            "date_found, " +
                            "date_dnf, " +
                            "date_inserted, " +
                            "date_updated, " +
                            "latitude, " +
                            "longitude, " +
                            "corr_latitude, " +
                            "corr_longitude, " +
                            "type, " +
                            "size, " +
                            "difficulty, " +
                            "terrain, " +
                            "shortdesc, " +
                            "longdesc, " +
                            "hint, " +
                            "url, " +
                            "available, " +
                            "archived, " +
                            "myown, " +
                            "favorite, " +
                            "coordsfalse, " +
                            "folder, " +
                            "note, " +
                            "premium, " +
                            "favoritepoints, " +
                            "hasbeenfavorited) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }

                insertStmt.bindLong(1, ownerId);
                insertStmt.bindLong(2, countryId);

                // A state id of 0 means none and is stored as null; owner and country ids are
                // written as they are.
                if (stateId == 0) {
                    insertStmt.bindNull(3);
                }
                else {
                    insertStmt.bindLong(3, stateId);
                }

                insertStmt.bindLong(4, codeValue);
                insertStmt.bindString(5, gcCode);
                insertStmt.bindString(6, name);
                insertStmt.bindLong(7, createdDate);
                insertStmt.bindLong(8, dateFound);
                insertStmt.bindLong(9, dateDnf);
                insertStmt.bindLong(10, dateInserted);
                insertStmt.bindLong(11, dateUpdated);
                insertStmt.bindLong(12, GeoUtils.latitudeOf(coords));
                insertStmt.bindLong(13, GeoUtils.longitudeOf(coords));

                if (correctedCoords == 0L) {
                    insertStmt.bindNull(14);
                    insertStmt.bindNull(15);
                }
                else {
                    insertStmt.bindLong(14, GeoUtils.latitudeOf(correctedCoords));
                    insertStmt.bindLong(15, GeoUtils.longitudeOf(correctedCoords));
                }

                insertStmt.bindLong(16, type.ordinal());
                insertStmt.bindLong(17, size.ordinal());
                insertStmt.bindLong(18, difficulty != null ? difficulty.getRate() : 0);
                insertStmt.bindLong(19, terrain != null ? terrain.getValue() : 0);
                insertStmt.bindString(20, shortDesc);
                insertStmt.bindString(21, longDesc);
                insertStmt.bindString(22, hint);
                insertStmt.bindString(23, url);
                insertStmt.bindLong(24, available ? 1 : 0);
                insertStmt.bindLong(25, archived ? 1 : 0);
                insertStmt.bindLong(26, myOwn ? 1 : 0);
                insertStmt.bindLong(27, favorite ? 1 : 0);
                insertStmt.bindLong(28, coordsFalse ? 1 : 0);
                insertStmt.bindLong(29, monthKey);

                if (note == null) {
                    insertStmt.bindNull(30);
                }
                else {
                    insertStmt.bindString(30, note);
                }

                insertStmt.bindLong(31, premium ? 1 : 0);
                insertStmt.bindLong(32, favoritePoints);
                insertStmt.bindLong(33, favoritedFlag ? 1 : 0);

                // executeInsert returns the new row id, or -1 on failure. -1 throws, so the
                // transaction is rolled back, and cacheId stays -1 on this instance.
                cacheId = (int)insertStmt.executeInsert();
                insertStmt.clearBindings();
                if (cacheId == -1) {
                    throw new DatabaseUnavailableException("insert cache failed");
                }

                if (stats != null) {
                    stats.addCache();
                }

                result = true;
            }

            cursor.close();

            // Children take the row id just found or created. Logs are saved one by one; when a
            // save reports true and this cache is marked as own, stats counts a duplicate.
            if (fetch) {
                if (logs != null) {
                    for (LogEntry log : logs) {
                        log.setCacheId(cacheId);

                        if (log.saveWithListener(db, stats) && stats != null && myOwn) {
                            stats.addDuplicate();
                        }
                    }
                }

                // Only the full save runs clearCacheId here, and deleteForCache for waypoints
                // below, before storing the current lists; with alternate, the lists are saved on
                // top of what is already stored.
                if (!alternate) {
                    Travelbug.clearCacheId(db, cacheId);
                }

                if (travelbugs != null) {
                    for (Travelbug tb : travelbugs) {
                        tb.setCacheId(cacheId);
                        tb.save(db, stats);
                    }
                }

                // Stored waypoints are replaced only when a list was set; a null list leaves them
                // untouched.
                if (waypoints != null) {
                    if (!alternate) {
                        Waypoint.deleteForCache(db, cacheId, true);
                    }

                    for (Waypoint wp : waypoints) {
                        wp.setCacheId(cacheId);
                        wp.save(db, stats);
                    }
                }

                if (attributes != null) {
                    CacheAttribute.saveForCache(db, attributes, cacheId);
                }

                // Images are tied to the cache through setLogId with the cache row id.
                if (images != null) {
                    for (CacheFilter image : images) {
                        image.setLogId(cacheId);
                        image.save(db);
                    }
                }
            }
            // stats records the id only after the transaction has been marked successful.
            db.setTransactionSuccessful();

            if (stats != null) {
                stats.addLogId(cacheId);
            }
        }
        finally {
            db.endTransaction();
        }

        return result;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Writes the flag straight to the row and updates the field only once the write has not
     * thrown. Unlike saveInternal, this can clear a favourite.
     */
    public void setFavorite(DatabaseWrapper db, boolean favorite) {
        db.beginTransaction();
        try {
            db.execSqlWithArgs("update cache set favorite = ? where cache_id = ?", new Object[] { String.valueOf(favorite ? 1 : 0), cacheId });
            db.setTransactionSuccessful();
            this.favorite = favorite;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Writes favoritePoints and favoritedFlag to the row regardless of the ...Set flags.
     */
    public void saveFavoritePoints(DatabaseWrapper db) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("favoritepoints", Integer.valueOf(favoritePoints));
            values.put("hasbeenfavorited", Integer.valueOf(favoritedFlag ? 1 : 0));
            db.update("cache", values, "cache_id = ?", new String[]{String.valueOf(cacheId)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public int getCacheId() {
        return cacheId;
    }

    /**
     * Stores the note at once; null clears the column and hides the note block on the details
     * page.
     */
    public void saveNote(DatabaseWrapper db, String note) {
        db.beginTransaction();
        try {
            db.execSqlWithArgs("update cache set note = ? where cache_id = ?", new Object[] { note, cacheId });
            db.setTransactionSuccessful();
            this.note = note;
        }
        finally {
            db.endTransaction();
        }
    }

    public long getCoordinates() {
        return coords;
    }

    /**
     * Writes only the found and DNF dates and the available and archived flags. applyLogChange
     * calls it after a change it could resolve.
     */
    public void updateFlags(DatabaseWrapper db) {
        db.beginTransaction();

        try {
            ContentValues con = new ContentValues();
            con.put("date_found", Long.valueOf(dateFound));
            con.put("date_dnf", Long.valueOf(dateDnf));
            con.put("available", Boolean.valueOf(available));
            con.put("archived", Boolean.valueOf(archived));
            db.update("cache", con, "cache_id = ?", new String[]{String.valueOf(cacheId)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public boolean isCoordsFalse() {
        return coordsFalse;
    }

    /**
     * Sets the archived flag despite the name; no date changes.
     */
    public void setDateFlags(boolean enabled) {
        archived = enabled;
    }

    /**
     * Substitutes and keeps the default instance from Country.getInstance when no country is set.
     */
    public Country getCountry() {
        if (country == null) {
            country = Country.getInstance();
        }
        return country;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Updates the found date, DNF date, available or archived flag for one log being added (addLog
     * true) or removed. The new values are written with updateFlags only if the change applied.
     * Enabled, Disabled and Archived logs count only when finder is true.
     */
    public void applyLogChange(DatabaseWrapper db, LogEntry log, boolean addLog, boolean finder) {
        boolean canResolve = true;
        long date = log.getDate();

        switch (log.getType()) {
        case FoundIt:
        case Attended:
        case WebcamPhotoTaken:
            // Adding a find sets dateFound only when none is set, so an earlier find date stays.
            // Removing one clears it only when the log's date equals the stored one. Example: with
            // 0 stored, adding a log dated D sets D; removing a log dated E while D is stored
            // changes nothing.
            if (addLog) {
                if (dateFound == 0L) {
                    dateFound = date;
                }
                else {
                    canResolve = false;
                }
            }
            else if (dateFound == date) {
                dateFound = 0L;
            }
            else {
                canResolve = false;
            }
            break;
        case DidntFindIt:
            // Adding a DNF keeps the latest date: with D stored, a log dated later replaces it,
            // and an earlier or equal one is ignored. Removing clears the date only on an exact
            // match.
            if (addLog) {
                if (date > dateDnf) {
                    dateDnf = date;
                }
                else {
                    canResolve = false;
                }
            }
            else if (dateDnf == date) {
                dateDnf = 0L;
            }
            else {
                canResolve = false;
            }
            break;
        case Enabled:
            if (finder) {
                // nowAvailable differs from wasAvailable only when the cache was unavailable and a
                // log is added. So adding Enabled makes the cache available, while removing an
                // Enabled log does not change the flag.
                boolean wasAvailable = available;
                boolean nowAvailable = wasAvailable | addLog;
                if (wasAvailable != nowAvailable) {
                    available = addLog;
                }
                else {
                    canResolve = false;
                }
            }
            else {
                canResolve = false;
            }
            break;
        case Disabled:
            // Adding Disabled applies only to an available cache and makes it unavailable;
            // removing it applies only to an unavailable one and makes it available again.
            if (finder && available == addLog) {
                available = !addLog;
            }
            else {
                canResolve = false;
            }
            break;
        case Archived:
            // Archived is set when the log is added and cleared when it is removed, but only when
            // this changes the flag.
            if (finder && archived != addLog) {
                archived = addLog;
            }
            else {
                canResolve = false;
            }
            break;
        // Other log types leave the row as it is.
        default:
            canResolve = false;
            break;
        }

        if (canResolve) {
            updateFlags(db);
        }
    }

    public CacheRate getDifficulty() {
        if (difficulty == null) {
            // Its own instance: the parsers set the rate on it, which must not change the shared
            // instance of(0) hands out.
            difficulty = new CacheRate();
        }
        return difficulty;
    }

    public void setCoordinates(long location) {
        this.coords = location;
    }

    public long getDistance() {
        return distance;
    }

    public void setCoordsFalse(boolean falseCoords) {
        this.coordsFalse = falseCoords;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public void setCorrectedCoords(long correctedCoords) {
        this.correctedCoords = correctedCoords;
    }

    /**
     * Creates the list on first use; there is no duplicate check, unlike addImage.
     */
    public void addAttribute(CacheAttribute bag) {
        if (attributes == null) {
            attributes = new ArrayList<CacheAttribute>();
        }
        attributes.add(bag);
    }

    public long getDateDnf() {
        return dateDnf;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    /**
     * Resets every mutable field to its declared default so the instance can be refilled. monthKey
     * is cleared and then set to the current month by initMonthKey.
     */
    @Override
    public void finish() {
        cacheId      = 0;
        codeValue    = 0;
        gcCode       = "";
        monthKey     = 0;
        name         = "";
        type         = CacheType.Unknown;
        size         = CacheSize.Unknown;
        difficulty   = null;
        terrain      = null;
        coords = 0L;
        correctedCoords = 0L;
        owner = null;
        originalOwner = null;
        shortDesc    = "";
        longDesc     = "";
        hint         = "";
        country      = null;
        state        = null;
        createdDate  = 0L;
        dateFound    = 0L;
        dateDnf      = 0L;
        dateInserted = 0L;
        dateUpdated  = 0L;
        url          = "";
        available    = true;
        archived     = false;
        myOwn        = false;
        favorite     = false;
        coordsFalse  = false;
        note         = null;
        premium      = false;
        favoritePoints = 0;
        favoritedFlag  = false;
        premiumSet      = false;
        favoritePointsSet = false;
        favoritedSet    = false;
        distance     = Long.MAX_VALUE;
        distanceText = "";
        logs         = null;
        travelbugs   = null;
        waypoints    = null;
        attributes   = null;
        images       = null;
        initMonthKey();
    }

    /**
     * Travelbugs currently owned by the user, plus those the user grabbed or retrieved from this
     * cache, minus any the user dropped off anywhere. removeAll uses Travelbug equality, and each
     * query is capped at 1000.
     */
    public ArrayList<Travelbug> getTravelbugsOfUser(DatabaseWrapper db, int userId) {
        ArrayList<Travelbug> list = Travelbug.findByCurrentOwner(db, userId, 1000);
        list.addAll(Travelbug.findByUserLog(db, userId, LogType.GrabIt, 0, codeValue, 1000));
        list.addAll(Travelbug.findByUserLog(db, userId, LogType.RetrieveItFromACache, 0, codeValue, 1000));
        list.removeAll(Travelbug.findByUserLog(db, userId, LogType.DroppedOff, 0, 0, 1000));

        return list;
    }

    /**
     * Needs both positions; otherwise the distance resets to the unknown marker. The text joins
     * the distance, formatted in the unit from loadUnits, with the name of the bearing from
     * location towards the cache.
     */
    public void updateDistance(long location) {
        if (location != 0L && coords != 0L) {
            distance     = GeoUtils.distance(coords, location);
            distanceText = DateUtils.formatDistance(distance, distanceUnit) + " " + GeoUtils.bearingNameBetween(location, coords);
        }
        else {
            distance     = Long.MAX_VALUE;
            distanceText = "";
        }
    }

    /**
     * Instances are equal when their row ids are equal, so two unsaved instances (both 0) are
     * equal; contains checks such as the one in getLogEntries rely on equals of their own element
     * types.
     */
    @Override
    public boolean equals(Object obj) {

        return this == obj || obj instanceof Geocache && cacheId == ((Geocache)obj).cacheId;
    }

    /**
     * Records that the user favourited this cache, inserting a cachefavuser row only when the pair
     * is absent, so repeated calls add nothing. A failed insert throws, and the transaction rolls
     * back.
     */
    @SneakyThrows
    public void addFavoriteUser(DatabaseWrapper db, User user) {
        db.beginTransaction();

        try {
            Cursor cursor = db.rawQuery("select cachefavuser_id from cachefavuser where cache_id=? and user_id=?",
                    new String[]{String.valueOf(cacheId), String.valueOf(user.getId())});

            if (!cursor.moveToFirst()) {
                if (insertFavUserStmt == null) {
                    insertFavUserStmt = db.compileStatement("insert into cachefavuser (cache_id, user_id) values(?,?)");
                }

                insertFavUserStmt.bindLong(1, cacheId);
                insertFavUserStmt.bindLong(2, user.getId());
                int id = (int)insertFavUserStmt.executeInsert();
                insertFavUserStmt.clearBindings();

                if (id == -1) {
                    throw new DatabaseUnavailableException("insert cachefavuser failed");
                }
            }

            cursor.close();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Skips an image equal to one already held, so repeated parsing of the same image adds it
     * once.
     */
    public void addImage(CacheFilter image) {
        if (images == null) {
            images = new ArrayList<CacheFilter>();
        }

        for (CacheFilter existing : images) {
            if (existing.equals(image)) {
                return;
            }
        }

        images.add(image);
    }

    public int getFavoritePoints() {
        return favoritePoints;
    }

    /**
     * Appends without checks; saveInternal stores every entry in the list.
     */
    public void addLog(LogEntry log) {
        if (logs == null) {
            logs = new ArrayList<LogEntry>();
        }
        logs.add(log);
    }

    public long getDateFound() {
        return dateFound;
    }

    /**
     * Sets the favourite field in memory only. saveInternal keeps a stored true when this field is
     * false.
     */
    public void setMarked(boolean favorite) {
        this.favorite = favorite;
    }

    public void addTravelbug(Travelbug tbs) {
        if (travelbugs == null) {
            travelbugs = new ArrayList<Travelbug>();
        }

        travelbugs.add(tbs);
    }

    /**
     * Travelbugs stored in this cache plus those the user dropped off here, minus any the user
     * grabbed or retrieved anywhere.
     */
    public ArrayList<Travelbug> getTravelbugsInCache(DatabaseWrapper db, int userId) {
        ArrayList<Travelbug> list = Travelbug.findByCacheId(db, cacheId, 1000);
        list.addAll(Travelbug.findByUserLog(db, userId, LogType.DroppedOff, 0, codeValue, 1000));
        list.removeAll(Travelbug.findByUserLog(db, userId, LogType.GrabIt, 0, 0, 1000));
        list.removeAll(Travelbug.findByUserLog(db, userId, LogType.RetrieveItFromACache, 0, 0, 1000));

        return list;
    }

    /**
     * Marks the value as set, so saveInternal writes it even when it is 0.
     */
    public void setFavoritePoints(int favoritePoints) {
        this.favoritePoints = favoritePoints;
        favoritePointsSet = true;
    }

    public void addWaypoint(Waypoint wpt) {
        if (waypoints == null) {
            waypoints = new ArrayList<Waypoint>();
        }
        waypoints.add(wpt);
    }

    public int getGsId() {
        return codeValue;
    }

    public void clearLogs() {
        logs = null;
    }

    public boolean isArchivedFlag() {
        return archived;
    }

    public void setDateFoundField(long dateFound) {
        this.dateFound = dateFound;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    /**
     * Marks the value as set, so saveInternal writes it even when it is false.
     */
    public void setFavorited(boolean favorited) {
        this.favoritedFlag = favorited;
        favoritedSet = true;
    }

    /**
     * The user's favourite point on this cache (hasbeenfavorited), set by setFavorited.
     */
    public boolean isFavorited() {
        return favoritedFlag;
    }

    @Override
    public Geocache take() {
        return new Geocache(false);
    }

    /**
     * Returns the hint, not the note, as HTML; unless decrypted is true, it is ROT13-encoded by
     * BbCodeFormatter first.
     */
    public String getNoteHtml(boolean decrypted) {
        return decrypted ? hint.replace("\n", EOL) : BbCodeFormatter.rot13(hint).replace("\n", EOL);
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Removes child rows first and the cache row last, all in one transaction, so a failure
     * anywhere leaves everything in place. findImages loads the image list if it was not loaded
     * yet.
     */
    public void delete(DatabaseWrapper db) {
        db.beginTransaction();

        try {
            CacheAttribute.deleteForCache(db, cacheId);
            Travelbug.deleteByCacheId(db, cacheId);
            LogEntry.deleteLogsForCache(db, cacheId);
            Waypoint.deleteForCache(db, cacheId, false);
            CacheAttribute.deleteForCache(db, cacheId);

            for (CacheFilter image : findImages(db, Integer.MAX_VALUE)) {
                image.delete(db);
            }

            Leg.deleteByCacheId(db, cacheId);
            db.delete("queryresult", "cache_id=?", new String[]{Integer.toString(cacheId)});
            db.delete("cachefavuser", "cache_id=?", new String[]{Integer.toString(cacheId)});
            db.delete("cache", "cache_id=?", new String[]{Integer.toString(cacheId)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Builds the details page by formatting the cached page template with one argument per
     * placeholder; section templates are loaded lazily into static fields. Any error is logged and
     * returned as a small HTML page with the exception class and message. As a side effect,
     * longDesc is replaced with its normalized form.
     */
    public String getHtmlDetails(Context context, MainApplication application, DatabaseWrapper db, Settings settings, boolean decryptHint,
            int logLimit, boolean download, boolean loading) {
        // These calls replace null country, state, difficulty, terrain and owner with defaults, so
        // the objs lines below can call them without null checks.
        getCountry();
        getOwner();
        getState();
        getDifficulty();
        getTerrain();

        try {
            boolean nightMode = ThemeUtils.isNightMode(context);

            // The page template is reread when night mode differs from the last render, because
            // injectStyles puts theme styles into it. Each "&#37;" in the raw file becomes a %s
            // placeholder.
            if (cachedDetailsTemplate == null || nightMode != lastNightMode) {
                lastNightMode          = nightMode;
                cachedDetailsTemplate  = HtmlEditor.readRaw(context, R.raw.details_cache);
                cachedDetailsTemplate  = cachedDetailsTemplate.replace("&#37;", "%s");
                cachedDetailsTemplate  = ThemeUtils.injectStyles(context, cachedDetailsTemplate);
            }

            // Every geotour row uses the same built-in icon.
            ArrayList<Geotour> geotours = Geotour.findByCacheId(db, cacheId);
            StringBuilder geotourHtml = new StringBuilder();

            if (geotours.size() > 0) {
                if (geotourTemplate == null) {
                    geotourTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_geotour);
                }

                for (Geotour geotour : geotours) {
                    String icon = "file:///android_asset/icon_geotour.png";
                    geotourHtml.append(String.format(geotourTemplate, geotour.getGeotourId(), icon, geotour.getName2()));
                }
            }

            ArrayList<Waypoint> waypointList = getWaypoints(db);
            StringBuilder waypointHtml      = new StringBuilder();
            String empty                    = "";

            if (waypointList.size() > 0) {
                if (wptTemplate == null) {
                    wptTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_wpi);
                }

                // User-type waypoints fill the template with description, comment and a correction
                // label; other types pass the type text, description and comment in those slots
                // instead.
                for (Waypoint wp : waypointList) {
                    if (wp.getWptype().isUserType()) {
                        String text = wp.isCorrection() ? "(" + context.getString(R.string.label_waypoint_is_correction) + ")" : "";
                        waypointHtml.append(String.format(wptTemplate, wp.getWpId(), wp.getWptype().getIconUrl(wp.getIcon()), wp.getDescription(), wp
                                .getComment(), text));
                    }
                    else {
                        waypointHtml.append(String.format(wptTemplate, wp.getWpId(), wp.getWptype().getIconUrl(wp.getIcon()), wp.getWptype()
                                .getType(), wp.getDescription(), wp.getComment()));
                    }
                }
            }

            ArrayList<Travelbug> travelbugList = getTravelbugs(db);
            StringBuilder travelbugHtml    = new StringBuilder();

            if (travelbugList.size() > 0) {
                if (tbTemplate == null) {
                    tbTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_tb);
                }

                // the local/normal marker templates are only used when at least one travelbug has local logs
                boolean hasTbLogs = false;
                for (Travelbug tb : travelbugList) {
                    if (tb.getLogs(db).size() > 0) {
                        if (tbLocalTemplate == null) {
                            tbLocalTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_tb_local);
                        }

                        if (tbNormalTemplate == null) {
                            tbNormalTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_tb_normal);
                        }
                        hasTbLogs = true;
                        break;
                    }
                }

                // Markers appear only when some travelbug has local logs; then a bug with logs
                // gets the local marker and the rest get the normal one.
                for (Travelbug tb : travelbugList) {
                    ArrayList<TravelbugLog> tbLogs = tb.getLogs(db);
                    String imagePath = tb.getImagePath(download, "file:///android_asset/icon_travelbug.png");
                    String marker = "";
                    if (hasTbLogs) {
                        marker = tbLogs.size() > 0 ? tbLocalTemplate : tbNormalTemplate;
                    }
                    travelbugHtml.append(String.format(tbTemplate, tb.getId(), imagePath, marker, tb.getRef(), tb.getName()));
                }
            }

            // getLogEntries caches its list on first use, so the logLimit of the first render also
            // caps later ones.
            ArrayList<LogEntry> logList = getLogEntries(db, 0L, logLimit);
            StringBuilder logHtml    = new StringBuilder();
            boolean hasDrafts = false;

            if (logList.size() > 0) {
                if (logTemplate == null) {
                    logTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_log);
                }

                // Finds whether a draft comes before the cutoff. Scanning stops at the first
                // non-draft at index logLimit or above, or at the first draft, which loads the
                // marker templates. When logs come from getLogEntries, drafts are listed first.
                int logIndex = 0;
                do {
                    if (logIndex < logList.size()) {
                        LogEntry entry = logList.get(logIndex);
                        if (logIndex >= logLimit && !entry.isDraft()) {
                            break;
                        }
                        if (entry.isDraft()) {
                            if (logLocalTemplate == null) {
                                logLocalTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_log_local);
                            }

                            if (logNormalTemplate == null) {
                                logNormalTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_log_normal);
                            }
                            hasDrafts = true;

                            break;
                        }
                        logIndex++;
                        continue;
                    }
                    break;
                } while (true);

                // Same cutoff: non-drafts stop at logLimit, while drafts before that point are all
                // shown. With logLimit 2 and [draft, log, log, log], the first two entries are
                // rendered and the markers are used.
                for (int i = 0; i < logList.size(); i++) {
                    LogEntry entry = logList.get(i);
                    if (i >= logLimit && !entry.isDraft()) {
                        break;
                    }
                    String marker = "";
                    if (hasDrafts) {
                        marker = entry.isDraft() ? logLocalTemplate : logNormalTemplate;
                    }
                    String date = DateUtils.formatDate(entry.getDate());
                    CharSequence label = application.getText(entry.getType().getLabelRes());
                    String finder = entry.getFinder().buildDisplayName(context, true);
                    logHtml.append(String.format(logTemplate, entry.getLogId(), entry.getType().getCode(), marker, date, label, finder));
                }
            }

            // displayMode comes from settings; values other than 0 and 1 give no attributes
            // section.
            String attributesHtml = getAttributesText(db, context, settings.getCacheDetailsAttrLayout(), download);
            ArrayList<CacheFilter> imageList = findImages(db, Integer.MAX_VALUE);
            StringBuilder imageHtml           = new StringBuilder();

            if (imageList.size() > 0) {
                if (imageTemplate == null) {
                    imageTemplate = HtmlEditor.readRaw(context, R.raw.details_cache_image);
                }

                // An image whose guid already appears in the long description is skipped, since it
                // is shown inline there.
                for (CacheFilter image : imageList) {
                    if (!longDesc.contains(image.getGuid())) {
                        boolean active  = image.hasPrimaryFile();
                        String uri = image.getUri(application, download);
                        String imageName = image.getName();
                        String description = BbCodeFormatter.escapeQuotes(image.getDescription());
                        String path  = BbCodeFormatter.escapeQuotes(image.getPrimaryPath());
                        // a description that starts with a uuid is not shown
                        if (description.length() >= 36 && UuidValidator.isUuid(description.substring(0, 36))) {
                            description = null;
                        }

                        // Without a primary file, the waiting icon is shown in place of the image.
                        if (!active) {
                            uri = "file:///android_asset/icon_wait_trans.gif";
                        }

                        String key  = ImageCache.hashKey(imageName);
                        String descriptionStyle = description != null && description.length() > 0 ? "" : "style=\"display:none;\"";
                        String pathStyle = path != null && path.length() > 0 ? "" : "style=\"display:none;\"";
                        imageHtml.append(String.format(imageTemplate, image.getLogImageId(), uri, key, descriptionStyle, description, pathStyle, path));
                    }
                }
            }
            String shortDescSource = shortDesc;
            String longDescSource = longDesc;
            longDesc = new HtmlEditor(longDescSource).normalize();
            boolean fitToScreen   = settings.isCacheDetailsShrinkImg();
            // Both descriptions go through processImages with the original text; fitToScreen
            // decides whether fixed sizes are stripped, and no stats are passed.
            String shortDescHtml = processImages(application, shortDescSource, download, fitToScreen, null, true);
            String longDescHtml  = processImages(application, longDescSource, download, fitToScreen, null, true);
            boolean hasCoords  = coords != 0L;

            // With false coordinates or a correction, the corrected position is shown and the
            // original is listed separately; otherwise coords is shown and the original row is
            // hidden. With coordsFalse true but no correction, the shown position is 0 and its row
            // is hidden.
            long shownCoords = coordsFalse || correctedCoords != 0L ? correctedCoords : coords;
            long originalCoords  = coordsFalse || correctedCoords != 0L ? coords : 0L;

            boolean noDescription = shortDescHtml.length() == 0 && longDescHtml.length() == 0;

            String page        = cachedDetailsTemplate;
            int index          = 0;
            // Each entry fills the next %s of the page template in order, so adding a field means
            // inserting it at the same position in both.
            Object[] objs      = new Object[78];
            objs[index++]      = gcCode;
            objs[index++]      = fitToScreen ? "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\"/>" : "";
            objs[index++]      = country.getFlagUrl();
            objs[index++]      = type.getIconUrl();
            objs[index++]      = name;
            objs[index++]      = gcCode;
            objs[index++]      = DateUtils.formatDate(createdDate);
            objs[index++]      = country.getName();
            objs[index++]      = state.getName();
            objs[index++]      = shownCoords != 0L ? "" : "style=\"display:none;\"";
            objs[index++]      = GeoUtils.formatLatitude(shownCoords);
            objs[index++]      = GeoUtils.formatLongitude(shownCoords);
            objs[index++]      = correctedCoords == 0L ? "" : ("(" + context.getString(R.string.logtype_coordsupdated) + ")");
            objs[index++]      = originalCoords != 0L ? "" : "style=\"display:none;\"";
            objs[index++]      = GeoUtils.formatLatitude(originalCoords);
            objs[index++]      = GeoUtils.formatLongitude(originalCoords);
            objs[index++]      = hasCoords ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_size);
            objs[index++]      = context.getString(R.string.label_difficulty);
            objs[index++]      = context.getString(R.string.label_terrain);
            objs[index++]      = context.getString(R.string.label_distance);
            objs[index++]      = size.getAssetPath();
            objs[index++]      = difficulty.getAssetPath();
            objs[index++]      = terrain.getAssetUrl();
            objs[index++]      = getDistanceText();
            // The owner row is hidden when the owner id is 0 or when both name and alias are
            // empty.
            objs[index++]      = (owner.getId() == 0 || (owner.getName().length() <= 0 && (owner.getAlias() == null || owner.getAlias().length() <= 0))) ? "style=\"display:none;\"" : "";
            objs[index++]      = AvatarImage.getAvatarUrl(owner.getProfile(db), application, download);
            objs[index++]      = owner.buildDisplayName(context, true);
            objs[index++]      = geotourHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = geotourHtml;
            objs[index++]      = attributesHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = attributesHtml;

            // The status block shows when at least one of the status lines below is visible.
            boolean hasStatus = (myOwn || favorite || !available || archived || dateFound != 0L || dateDnf != 0L || favoritedFlag || favoritePoints > 0 || premium);

            objs[index++]      = hasStatus ? "" : "style=\"display:none;\"";
            objs[index++]      = myOwn ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_myown);
            objs[index++]      = favorite ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_favorite);
            objs[index++]      = !available && !archived ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(LogType.Disabled.getLabelRes());
            objs[index++]      = archived ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(LogType.Archived.getLabelRes());
            // A found date shows as a find for ordinary caches and as attendance for events.
            objs[index++]      = dateFound != 0L && !type.isEvent() ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(LogType.FoundIt.getLabelRes()) + " " + DateUtils.formatDate(dateFound);
            objs[index++]      = dateFound != 0L && type.isEvent() ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(LogType.Attended.getLabelRes()) + " " + DateUtils.formatDate(dateFound);
            objs[index++]      = dateDnf != 0L ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(LogType.DidntFindIt.getLabelRes()) + " " + DateUtils.formatDate(dateDnf);
            objs[index++]      = favoritedFlag ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_favorite_set);
            objs[index++]      = favoritePoints > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_favorite_points) + " " + favoritePoints;
            objs[index++]      = premium ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_premium);
            objs[index++]      = note != null ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getString(R.string.label_note);
            objs[index++]      = note != null ? note.replace("\n", EOL) : "";
            objs[index++]      = waypointHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = waypointHtml.toString();
            objs[index++]      = travelbugHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = travelbugHtml.toString();
            objs[index++]      = logHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = logHtml;
            objs[index++]      = shortDescHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = shortDescHtml;
            objs[index++]      = longDescHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = longDescHtml;
            objs[index++]      = hint != null && hint.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getText(R.string.label_hints);
            objs[index++]      = context.getText(R.string.label_hints_decrypt);
            objs[index++]      = (decryptHint ? hint : BbCodeFormatter.rot13(hint)).replace("\n", EOL);
            // The no-hints line shows only when the hint is empty, a position exists and some
            // description was rendered.
            objs[index++]      = hint != null && hint.length() != 0 || !hasCoords || noDescription ? "style=\"display:none;\"" : "";
            objs[index++]      = context.getText(R.string.label_nohints);
            objs[index++]      = imageHtml.length() > 0 ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getText(R.string.label_cache_images);
            objs[index++]      = imageHtml;
            // The not-refreshed notice shows when there is no description and nothing is loading;
            // the last slot hides its element unless loading is true.
            objs[index++]      = noDescription && !loading ? "" : "style=\"display:none;\"";
            objs[index++]      = context.getText(R.string.menu_details_not_refreshed);
            objs[index++]      = !loading ? "style=\"display:none;\"" : empty;

            return String.format(page, objs);
        }
        catch (Throwable error) {
            // Any failure, including a template whose placeholders do not match objs, ends here
            // instead of propagating.
            DebugLog.logMessage(error.toString());
            return "<html><body>" + error.getClass().getName() + "<br>" + error.getMessage() + "</body></html>";
        }
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Removes only this cache's favourite-user rows; the cache row and its children stay.
     */
    public void delete2(DatabaseWrapper db) {
        db.beginTransaction();

        try {
            db.delete("cachefavuser", "cache_id=?", new String[]{Integer.toString(cacheId)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public String getCode() {
        return gcCode;
    }

    /**
     * Keeps the numeric gs_id in step with the code, so the code should be set through here rather
     * than by assigning the field.
     */
    public void setGcCode(String code) {
        gcCode = code;
        codeValue = DateUtils.codeToId(code);
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    /**
     * Loads once and keeps the list; the limit of the first call decides its size, and later calls
     * return the same list.
     */
    public ArrayList<CacheFilter> findImages(DatabaseWrapper db, int limit) {
        if (images == null) {
            images = CacheFilter.queryPage(db, cacheId, limit);
        }

        return images;
    }

    /**
     * Drafts come first, then stored logs from start that are not already in the list, until the
     * list holds limit entries; drafts count towards the limit. Example: limit 3 with 2 drafts
     * adds at most one stored log. The result is cached, so later calls ignore start and limit.
     */
    public ArrayList<LogEntry> getLogEntries(DatabaseWrapper db, long start, int limit) {
        if (logs == null) {
            if (cacheId == 0) {
                logs = new ArrayList<LogEntry>();
            }
            else {
                logs = LogEntry.loadDraftsForCache(db, cacheId);

                for (LogEntry entry : LogEntry.loadForCache(db, start, cacheId, limit)) {
                    if (!logs.contains(entry) && logs.size() < limit) {
                        logs.add(entry);
                    }
                }
            }
        }
        return logs;
    }

    /**
     * Sets the own-cache flag despite the name.
     */
    public void setHiddenFlag(boolean marked) {
        myOwn = marked;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMyOwn() {
        return myOwn;
    }

    public void setNoteRaw(String note) {
        this.note = note;
    }

    public String getName() {
        return name;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getNote() {
        return note;
    }

    public void setOriginalOwner(User owner) {
        originalOwner = owner;
    }

    /**
     * Creates and keeps an empty User when none is set, so the details page can read its id and
     * name.
     */
    public User getOwner() {
        if (owner == null) {
            owner = new User();
        }

        return owner;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
        premiumSet = true;
    }

    /**
     * Creates and keeps an empty User when none is set; saveInternal does not store the original
     * owner.
     */
    public User getOriginalOwner() {
        if (originalOwner == null) {
            originalOwner = new User();
        }

        return originalOwner;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    /**
     * Returns the formatted text of the numeric code, not the number itself.
     */
    public String getCodeValue() {
        return DateUtils.formatCacheCode(codeValue);
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setSize(CacheSize size) {
        this.size = size;
    }

    @Override
    public void start2() {}

    public void setEnabledFlag(boolean enabled) {}

    public void setLongDescHtml(boolean html) {}

    public void setShortDescHtml(boolean html) {}

    /**
     * Fills monthKey only when it is 0. Calendar months start at 0, so the fourth month of year Y
     * gives Y*100+3.
     */
    private void initMonthKey() {
        if (monthKey == 0) {
            Calendar calendar  = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            monthKey = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH);
        }
    }

    /**
     * Section templates shared by all instances, read from raw resources on first use and then
     * kept; only cachedDetailsTemplate is reread, when night mode changes.
     */
    private static String cachedDetailsTemplate;
    private static String geotourTemplate;
    private static String wptTemplate;
    private static String tbTemplate;
    private static String tbLocalTemplate;
    private static String tbNormalTemplate;
    private static String logTemplate;
    private static String logLocalTemplate;
    private static String logNormalTemplate;
    private static String imageTemplate;
    private static boolean lastNightMode;

    private static String attrTemplate;
    private static String attrItemTemplate;
    private static String attrShortTemplate;
    private static String attrShortItemTemplate;

    /**
     * Compiled statements shared by all instances, created on first use against the database
     * passed then and reused afterwards, with their bindings cleared after each run.
     */
    private static SQLiteStatement insertFavUserStmt;

    private static SQLiteStatement insertStmt;
    private static SQLiteStatement updateStmt;
    private static SQLiteStatement updateSimpleStmt;
    /**
     * Filter checkboxes copied by loadFilters, where true means the category is shown. Java starts
     * them at false.
     */
    private static boolean filterTypeTraditional;
    private static boolean filterTypeMulti;
    private static boolean filterTypeOther;
    private static boolean filterSizeMicro;
    private static boolean filterSizeSmall;
    private static boolean filterSizeRegular;
    private static boolean filterSizeLarge;
    private static boolean filterSizeOther;
    private static boolean filterTerrain1;
    private static boolean filterTerrain2;
    private static boolean filterTerrain3;
    private static boolean filterTerrain4;
    private static boolean filterTerrain5;
    private static boolean filterDifficulty1;
    private static boolean filterDifficulty2;
    private static boolean filterDifficulty3;
    private static boolean filterDifficulty4;
    private static boolean filterDifficulty5;
    private static boolean filterStatusFound;
    private static boolean filterStatusDnf;
    private static boolean filterStatusMyOwn;
    private static boolean filterStatusDisabled;
    private static boolean filterStatusArchived;
}
