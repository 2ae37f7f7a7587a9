/*
 * Keeps country reference data and the stored country table in step. A background loader reads a
 * tab-separated raw resource into static name and code tables while holding the write lock. init()
 * waits only for a latch that opens once the fallback instance exists, so lookups that take the
 * read lock block until parsing ends. Rows read from the country table are overlaid with reference
 * fields, matched by name after alias mapping or else by code, and cached by id. save() inserts or
 * updates a row and registers the object in that id cache. Count fields stay at -1 until
 * loadCounts() fills them from the cache table.
 */
package app.cache.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.util.SparseIntArray;

import androidx.core.content.res.ResourcesCompat;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.BitmapLoader;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.TileBounds;
import app.cache.util.TileFactory;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class Country {
    /**
     * Result of the last location lookup, handed back to callers as this same shared list rather
     * than a copy, and cleared and refilled in place on the next scan.
     */
    private static final ArrayList<Country> cachedList = new ArrayList<>();
    /**
     * Countries by row id, filled by query() and save(); findById() checks it before going to the
     * database.
     */
    private static final Hashtable<Integer, Country> byId = new Hashtable<>();
    /**
     * Opened once by the loader right after instance is set, so init() returns before the file has
     * been parsed.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);
    private static Country instance;
    /**
     * The loader holds the write lock for the whole parse and readers take the read lock; the read
     * lock is reentrant, so findByGsId() can call query(), which locks again.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Two-character code to reference entry; null until the loader creates it.
     */
    private static Hashtable<String, Country> byCode;
    /**
     * Upper-cased (Locale.US) name to reference entry; findByLocation() and buildFlagImages()
     * iterate over its values.
     */
    private static Hashtable<String, Country> byName;
    private static TileFactory tileIndex;
    /**
     * Last point stored by the loaded branch of findByLocation(); 0 means no point yet.
     */
    private static long lastLookup;
    private static boolean loaded;
    /**
     * Maps alternate country names to the spelling used in the reference data; findCached()
     * applies it before the name lookup, and only on an exact, case-sensitive key match.
     */
    private static final HashMap<String, String> aliases = new HashMap<String, String>() {
        {
            put("Bonaire, Sint Eustatius and Saba", "Bonaire, Saint Eustatius and Saba");
            put("Cocos (Keeling) Islands", "Cocos Islands");
            put("Congo", "Republic of the Congo");
            put("Côte d'Ivoire", "Ivory Coast");
            put("Curaçao", "Curacao");
            put("French Southern and Antarctic Territories", "French Southern Territories");
            put("Macedonia", "North Macedonia");
            put("Palestine", "Palestinian Territory");
            put("Réunion", "Reunion");
            put("Saint Barthélemy", "Saint Barthelemy");
            put("Sark", "Guernsey");
            put("Svalbard and Jan Mayen Islands", "Svalbard and Jan Mayen");
            put("Swaziland", "Eswatini");
            put("Timor-Leste", "Timor Leste");
            put("US Minor Outlying Islands", "United States Minor Outlying Islands");
            put("US Virgin Islands", "U.S. Virgin Islands");
            put("Wallis and Futuna Islands", "Wallis and Futuna");
            put("Vatican City State", "Vatican");
        }
    };

    /**
     * Both statements are compiled on the first save that needs them and reused by every later
     * save.
     */
    private static SQLiteStatement insertStmt;
    private static SQLiteStatement updateStmt;
    private int countryId;
    private String code;
    private String name;
    private int gsId;
    /**
     * Epoch milliseconds from System.currentTimeMillis() taken in save(); 0 until then.
     */
    private long dateInsertedMillis = 0L;
    private long dateUpdatedMillis = 0L;
    private String flagUrl;
    private Drawable flagDrawable;
    /**
     * -1 means not counted yet; loadCounts() sets the found and cache counts, and resetCounts()
     * puts all three back to -1.
     */
    private int foundCount;
    private int cacheCount;
    private int pendingCount;
    private String capital;
    private String continent;
    private String currencyName;
    private String phoneCode;
    /**
     * Region tested by findByLocation(); countries without one are never matched there.
     */
    private TileBounds boundary;
    /**
     * Set only by the setters when a value changes; save() writes a row when this is set or the
     * country has no id yet.
     */
    private boolean dirty;

    static {
        instance = null;
        tileIndex = null;
        lastLookup = 0L;
        byCode = null;
        byName = null;
        loaded = false;
    }

    /**
     * An empty code and name make getName() return "Unknown" and both flag getters use the
     * unknown-flag image.
     */
    public Country() {
        this.code = "";
        this.name = "";
        this.foundCount = -1;
        this.cacheCount = -1;
        this.pendingCount = -1;
        this.dirty = false;
    }

    public static ArrayList<Country> findByLocation(long latlon) {
        lock.readLock().lock();
        try {
            if (loaded) {
                if (lastLookup != 0L && GeoUtils.distance(latlon, lastLookup) < 5000L) {
                    return cachedList;
                } else {
                    lastLookup = latlon;
                    int lat = GeoUtils.latitudeOf(latlon);
                    int lon = GeoUtils.longitudeOf(latlon);
                    System.currentTimeMillis();
                    tileIndex.create(lat, lon);
                    throw new NullPointerException();
                }
            } else {
                // Reuses the previous result when it holds exactly one country whose boundary
                // still contains the point. Otherwise it scans every reference country and keeps
                // each one whose boundary contains the point, so a point on a border can give
                // several countries.
                if (cachedList.size() != 1 || !cachedList.get(0).boundary.contains(latlon)) {
                    cachedList.clear();
                    for (Enumeration<Country> el = byName.elements(); el.hasMoreElements(); ) {
                        Country country = el.nextElement();
                        if (country.boundary != null && country.boundary.contains(latlon)) {
                            cachedList.add(country);
                        }
                    }
                }
                return cachedList;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Exact, case-sensitive match on the two-character code as it was read from the reference
     * file; returns null when there is no match.
     */
    public static Country getByCode(String code) {
        if (byCode.containsKey(code)) {
            return byCode.get(code);
        } else {
            return null;
        }
    }

    /**
     * The empty fallback country; it is set before the latch opens, so it is non-null once init()
     * has returned.
     */
    public static Country getInstance() {
        return instance;
    }

    /**
     * Starts the loader thread and waits for the latch, where an interrupt only restarts the wait.
     * Because the latch opens before parsing, later lookups that take the read lock still wait
     * until the file has been read.
     */
    public static void init(MainApplication ctx) {
        new Thread(new CountryLoader(ctx)).start();

        while (true) {
            try {
                initLatch.await();
                return;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs every save in one transaction, so a failure rolls back all rows. Stored countries that are not
     * dirty are skipped by save(). Failures surface as exceptions; the return value is always
     * true.
     */
    public static boolean saveAll(DatabaseWrapper db, ArrayList<Country> countryArray) {
        db.beginTransaction();
        try {
            for (Country country : countryArray) {
                country.save(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Turns two-column rows (country id, count) into a sparse map. append() is cheapest with
     * ascending keys, which both callers' order by country_id gives.
     */
    private static SparseIntArray queryCounts(DatabaseWrapper db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        SparseIntArray result = new SparseIntArray(cursor.getCount());
        while (cursor.moveToNext()) {
            result.append(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return result;

    }

    public static void loadCounts(DatabaseWrapper db, ArrayList<Country> list) {
        if (list.size() == 0) {
            return;
        }

        // Ids come from the objects themselves, so a country never saved is queried as id 0 and
        // ends up with counts of 0. For example, ids 3 and 7 become the SQL list "3,7".
        List<Integer> idCollection = list.stream().map(i -> i.countryId).collect(Collectors.toList());
        String idValues = idCollection.stream().map(String::valueOf).collect(Collectors.joining(","));

        String baseSql = "select country.country_id, count(cache.cache_id) from country left outer join cache on cache.country_id = country.country_id " +
                "where country.country_id in (" + idValues + ")";
        String cacheCountSql = baseSql + " group by country.country_id order by country.country_id";
        // The extra condition on cache.date_found drops countries with no found caches from this
        // result, and get() then gives 0 for them. In the first query the left join still gives
        // such a country a row, with a count of 0.
        String foundCountSql = baseSql + " and cache.date_found > 0 group by country.country_id order by country.country_id";

        SparseIntArray counts = queryCounts(db, cacheCountSql);
        SparseIntArray foundCounts = queryCounts(db, foundCountSql);
        for (Country country : list) {
            country.cacheCount = counts.get(country.countryId);
            country.foundCount = foundCounts.get(country.countryId);
        }
    }

    /**
     * Counts only stored rows, not reference entries.
     */
    public static int countCountries(DatabaseWrapper db) {
        SQLiteStatement statement = db.compileStatement("select count(*) from country");
        int result = (int) statement.simpleQueryForLong();
        statement.close();
        return result;
    }

    /**
     * Builds the select from the optional parts in this order. tableJoin and where are appended as
     * raw SQL, so a join needs its own trailing space and values belong in whereArgs. A limit of 0
     * or less adds no limit clause.
     */
    private static ArrayList<Country> query(DatabaseWrapper db, String tableJoin, String where, String orderBy, String[] whereArgs, int limit) {
        lock.readLock().lock();
        try {
            String sql = "select cn.country_id, cn.gs_id, cn.date_inserted, cn.date_updated, cn.code, cn.name from country cn ";
            if (tableJoin != null) {
                sql += tableJoin;
            }
            if (where != null) {
                sql += "where " + where;
            }
            if (orderBy != null) {
                sql += " order by " + orderBy;
            }
            if (limit > 0) {
                sql += " limit " + limit;
            }

            Cursor cursor = db.rawQuery(sql, whereArgs);
            ArrayList<Country> list = new ArrayList<>();
            list.ensureCapacity(cursor.getCount());
            while (cursor.moveToNext()) {
                Country country = new Country();
                country.countryId = cursor.getInt(0);
                country.gsId = cursor.getInt(1);
                country.dateInsertedMillis = cursor.getLong(2);
                country.dateUpdatedMillis = cursor.getLong(3);
                country.code = cursor.getString(4);
                country.name = cursor.getString(5);
                // A name match wins, and the code is tried only when the stored name is unknown to
                // the reference data. Either match replaces the stored code and name with the
                // reference spelling, while id, gsId and dates come from the row.
                Country cached = findCached(country.name);
                if (cached != null) {
                    country.code = cached.code;
                    country.name = cached.name;
                    country.continent = cached.continent;
                    country.currencyName = cached.currencyName;
                    country.phoneCode = cached.phoneCode;
                } else if (country.code != null) {
                    cached = getByCode(country.code);
                    if (cached != null) {
                        country.code = cached.code;
                        country.name = cached.name;
                        country.continent = cached.continent;
                        country.currencyName = cached.currencyName;
                        country.phoneCode = cached.phoneCode;
                    }
                }
                // Replaces any earlier object for this id, so findById() returns the copy read
                // most recently.
                byId.put(country.countryId, country);
                list.add(country);
            }
            cursor.close();
            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    public static ArrayList<Country> listAll(DatabaseWrapper db, int limit) {
        return query(db, null, null, "cn.name", null, limit);
    }

    public static ArrayList<Country> listWithFoundCaches(DatabaseWrapper db, int limit) {
        String table = null;
        // Keeps only countries with at least one cache whose date_found is non-zero.
        String where = "exists(select * from cache where cache.country_id = cn.country_id and cache.date_found != 0)";
        String orderBy = "cn.name";
        String[] whereArgs = null;
        return query(db, table, where, orderBy, whereArgs, limit);
    }

    /**
     * Always queries the table and skips byId; returns the first matching row or null.
     */
    public static Country findByGsId(DatabaseWrapper db, int gsId) {
        lock.readLock().lock();
        try {
            ArrayList<Country> list = query(db, null, "cn.gs_id = ?", null, new String[]{String.valueOf(gsId)}, 0);
            Country result = list.size() == 0 ? null : list.get(0);
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Checks byId first. Id 0 is the id an unsaved country has, so it is never queried and gives
     * whatever byId holds for 0, usually null. A miss in both byId and the table returns null.
     */
    public static Country findById(DatabaseWrapper db, int countryId) {
        lock.readLock().lock();
        try {
            Country result = byId.get(countryId);
            if (result == null && countryId != 0) {
                ArrayList<Country> list = query(db, null, "cn.country_id = ?", null, new String[]{String.valueOf(countryId)}, 0);
                if (list.size() > 0) {
                    result = list.get(0);
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The alias step is case-sensitive, but the name lookup then upper-cases with Locale.US, so
     * "france" and "FRANCE" find the same entry. Returns the shared reference object itself, not a
     * copy.
     */
    private static Country findCached(String name) {
        if (aliases.containsKey(name)) {
            name = aliases.get(name);
        }
        lock.readLock().lock();
        try {
            if (byName.containsKey(name.toUpperCase(Locale.US))) {
                return byName.get(name.toUpperCase(Locale.US));
            } else {
                return null;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Tries the reference data first; names unknown there, and reference countries not stored yet,
     * are looked up in the table, with an exact match on the stored name.
     */
    public static Country findByName(DatabaseWrapper db, String name) {
        Country country = findCached(name);
        // Reference entries loaded from the file keep countryId 0 until saved. The table search
        // uses the reference spelling when there is one; with no row, the reference entry, or
        // null, is returned unchanged.
        if (country == null || country.countryId == 0) {
            ArrayList<Country> list = query(db, null, "cn.name = ?", null, new String[]{country == null ? name : country.name}, 0);
            if (list.size() == 0) {
                return country;
            }
            country = list.get(0);
        }
        return country;
    }

    public static ArrayList<Country> listWithCaches(DatabaseWrapper db, int limit) {
        String table = null;
        // Keeps only countries with at least one cache row, found or not.
        String where = "exists(select * from cache where cache.country_id = cn.country_id)";
        String orderBy = "cn.name";
        String[] whereArgs = null;
        return query(db, table, where, orderBy, whereArgs, limit);
    }

    /**
     * Concatenates one img tag per reference country with a non-empty code into a single HTML
     * fragment, in hash-table order.
     */
    public static String buildFlagImages() {
        lock.readLock().lock();
        try {
            StringBuilder sb = new StringBuilder();
            for (Country c : byName.values()) {
                if (c.code.length() > 0) {
                    sb.append("<img src=\"");
                    sb.append(c.getFlagUrl());
                    sb.append("\"/>");
                }
            }
            return sb.toString();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public String getCode() {
        return code;
    }

    public int getCountryId() {
        return countryId;
    }

    /**
     * Loads the drawable on first call and keeps it. The asset name comes from the lower-cased
     * code, so code "DE" gives flag_de.png. The bundled unknown flag is used when the code is
     * empty or the asset load throws IOException.
     */
    public Drawable getFlag(Context context) {
        if (flagDrawable == null) {
            try {
                if (code.length() == 0) {
                    flagDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.flag_unknown, null);
                } else {
                    flagDrawable = BitmapLoader.loadAssetDrawable(context, "flag_" + code.toLowerCase(Locale.US) + ".png");
                }
            } catch (IOException e) {
                flagDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.flag_unknown, null);
            }
        }
        return flagDrawable;
    }

    public String getFlagUrl() {
        if (flagUrl == null) {
            if (code.length() > 0) {
                flagUrl = "file:///android_asset/flag_" + code.toLowerCase(Locale.US) + ".png";
            } else {
                flagUrl = "file:///android_asset/flag_unknown.png";
            }
        }
        return flagUrl;
    }

    public int getFoundCount() {
        return foundCount;
    }

    /**
     * An empty name is shown as "Unknown"; the stored name stays empty.
     */
    public String getName() {
        if (name.length() == 0) {
            return "Unknown";
        }
        return name;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Puts all three counts back to -1, the not-counted marker.
     */
    public void resetCounts() {
        foundCount = -1;
        cacheCount = -1;
        pendingCount = -1;
    }

    /**
     * A clean country that already has an id returns at once. Otherwise it checks whether a row
     * with this id exists: if so it updates that row and stamps date_updated, else it inserts a
     * row and takes the new row id. dirty is cleared and the object registered in byId only after
     * the write succeeds.
     */
    public synchronized int save(DatabaseWrapper db) {
        if (!dirty && countryId != 0) {
            return countryId;
        }

        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select country_id from country where country_id=?", new String[]{String.valueOf(countryId)});
            if (cursor.moveToFirst()) {
                dateUpdatedMillis = System.currentTimeMillis();
                if (updateStmt == null) {
                    updateStmt = db.compileStatement("update country set gs_id=?, date_updated=?, code=?, name=? where country_id=?");
                }
                updateStmt.bindLong(1, gsId);
                updateStmt.bindLong(2, dateUpdatedMillis);
                updateStmt.bindString(3, code);
                updateStmt.bindString(4, name);
                updateStmt.bindLong(5, countryId);
                updateStmt.execute();
                // Clears the bindings so the shared statement carries no values into the next
                // save.
                updateStmt.clearBindings();
            } else {
                dateInsertedMillis = System.currentTimeMillis();
                if (insertStmt == null) {
                    insertStmt = db.compileStatement("insert into country (gs_id, date_inserted, code, name) values(?,?,?,?)");
                }
                insertStmt.bindLong(1, gsId);
                insertStmt.bindLong(2, dateInsertedMillis);
                insertStmt.bindString(3, code);
                insertStmt.bindString(4, name);
                // executeInsert() returns the new rowid, or -1 on failure, which throws below and
                // skips setTransactionSuccessful().
                countryId = (int) insertStmt.executeInsert();
                insertStmt.clearBindings();
                if (countryId == -1) {
                    throw new DatabaseUnavailableException("insert country failed");
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
            // A failed save never reaches this line, so the country stays dirty and is written
            // again on the next save().
            dirty = false;
            byId.put(countryId, this);
            return countryId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the country dirty only when the value differs, and never clears dirty, so changing a
     * value and then restoring it still leaves it dirty.
     */
    public void setGsId(int gsId) {
        dirty |= gsId != this.gsId;
        this.gsId = gsId;
    }

    /**
     * Marks dirty when exactly one side is null or the two strings differ; two nulls or equal
     * strings leave the flag as it was. For example, null to "X" sets it, and "X" to "X" does not.
     */
    private void markDirtyIfChanged(String oldValue, String newValue) {
        dirty |= (oldValue == null && newValue != null || oldValue != null && newValue == null)
                || (oldValue != null && !oldValue.equals(newValue));
    }

    public void setName(String name) {
        markDirtyIfChanged(this.name, name);
        this.name = name;
    }

    /**
     * Equality is by row id only, so any two unsaved countries (id 0) are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        return obj instanceof Country && countryId == ((Country) obj).countryId;
    }

    /**
     * Background parser for the reference file, holding the write lock from before the latch opens
     * until the last line has been read.
     */
    private static class CountryLoader implements Runnable {
        private final MainApplication ctx;

        CountryLoader(MainApplication ctx) {
            this.ctx = ctx;
        }

        private void load() {
            DebugLog.log(this, "[CountryItem] Init started");
            // Lowers the scheduling priority of this loader thread only.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            lock.writeLock().lock();
            // The unknown country is the fallback getInstance() hands out; it is set before the
            // latch opens, so it is there once init() returns.
            instance = new Country();
            initLatch.countDown();
            try {
                try {
                    // New tables are created here while the write lock is still held, so readers
                    // never see them half-filled.
                    byName = new Hashtable<>();
                    byCode = new Hashtable<>();
                    // Converts CRLF line endings so each split piece is one line. The -1 limit
                    // keeps trailing empty strings, which then fail the column check.
                    String text = FileUtil.readRawResourceUtf8(ctx.getApplicationContext(), R.raw.country_info).replace("\r\n", "\n");

                    for (String line : text.split("\n", -1)) {

                        try {
                            if (line.startsWith("#")) { // Skip a comment line
                                continue;
                            }
                            // Lines with fewer than 12 tab-separated fields are skipped. The -1
                            // limit keeps empty trailing fields, so the column positions stay
                            // fixed.
                            String[] columns = line.split("\t", -1);
                            if (columns.length >= 12) {
                                Country country = new Country();
                                country.code = columns[0].trim();
                                country.name = columns[4].trim();
                                country.capital = columns[5].trim();
                                country.continent = columns[8].trim();
                                country.currencyName = columns[10].trim();
                                country.phoneCode = columns[11].trim();
                                // Only two-character codes go into the code table. A later line
                                // with the same code or upper-cased name replaces the earlier
                                // entry.
                                if (country.code.length() == 2) {
                                    byCode.put(country.code, country);
                                }
                                if (country.name.length() > 0) {
                                    byName.put(country.name.toUpperCase(Locale.US), country);
                                }
                                try {
                                    // Loads the flag only to log countries that have no flag
                                    // asset; the drawable itself is discarded.
                                    String assetFileName = "flag_" + country.code.toLowerCase(Locale.US) + ".png";
                                    BitmapLoader.loadAssetDrawable(ctx.getApplicationContext(), assetFileName);
                                } catch (Exception ignore) {
                                    DebugLog.logMessage("[CountryItem] Flag is missing for country " + country.code + " " + country.name);
                                }
                            }
                        } catch (Exception e) {
                            // A bad line is logged and skipped, and parsing goes on with the next
                            // line.
                            DebugLog.logException(ctx, e);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logException(this, e);
                }
            } finally {
                // Runs even after a read failure, so the write lock is always released and waiting
                // readers go on with whatever was parsed.
                DebugLog.log(this, "[CountryItem] Init ended (" + byName.size()
                        + " countries found)");
                lock.writeLock().unlock();
            }


        }

        @Override
        public void run() {
            load();
        }
    }
}
