/*
 * Geotour stores geotour rows and their links to geocaches (the geotour_cache table) in SQLite,
 * loads them back, ranks them by distance from a point and renders a detail page as HTML. Every
 * finder goes through queryGeotours, which also loads each row's sponsor, country and link count.
 * The compiled insert, update and link statements are static fields, so all instances share them.
 * Each is compiled the first time it is needed, against the DatabaseWrapper passed at that moment.
 * save runs inside one transaction, and toHtml keeps one static template that it reloads when
 * night mode changes.
 */
package app.cache.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.HtmlEditor;
import app.cache.util.ImageCache;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import lombok.SneakyThrows;

public class Geotour extends DatabaseEntity {

    /**
     * Shared by every instance and set only through setDistanceUnit, so it holds whatever Settings
     * value was applied last.
     */
    private static int distanceUnit;

    /**
     * The prepared page template: the raw resource with its placeholder entities turned into %s
     * and the theme styles injected.
     */
    private static String htmlTemplate;

    /**
     * The night-mode state htmlTemplate was built for; toHtml compares it with the current state
     * to decide whether to reload.
     */
    private static boolean cachedFlag;

    private Sponsor sponsor;

    private Country country = null;

    /**
     * Lazily compiled and then reused for every later insert, with bindings cleared after each
     * use.
     */
    private static SQLiteStatement insertStatement;

    private static SQLiteStatement updateStatement;

    /**
     * Shared by linkCache and by save's link loop; prepareLinkStatement compiles it once.
     */
    private static SQLiteStatement cacheLinkStatement;

    private int geotourId;

    private String referenceCode;

    private String name;

    private String description;

    /**
     * Latitude and longitude packed into one long by GeoUtils.pack; updateDistance treats 0 as "no
     * location".
     */
    private long location;

    /**
     * The count stored in the geotour row itself, as opposed to cacheCount, which is counted from
     * link rows.
     */
    private int geocacheCount;

    private String url;

    private String coverImageUrl;

    private String logoImageUrl;

    private int favoritePoints;

    /**
     * Epoch milliseconds set by save on insert; dateUpdated is set on each update and read as 0
     * when its column is null.
     */
    private long dateInserted;

    private long dateUpdated;

    private int sponsorId;

    /**
     * 0 means no country; queryGeotours then skips the lookup and country stays null.
     */
    private int countryId;

    /**
     * Computed at load time from geotour_cache rows and never written back by save.
     */
    private int cacheCount;

    /**
     * Long.MAX_VALUE when either location is unknown, so those tours sort after every measured
     * one.
     */
    private long distance;

    /**
     * save rebuilds this tour's link rows from this list only when it is non-null and non-empty.
     */
    private ArrayList<Geocache> caches;

    /**
     * With a reference point of 0 nothing is updated, so each distance keeps its previous value (0
     * on a freshly loaded tour).
     */
    public static void updateDistances(ArrayList<Geotour> geotours, long l) {
        if (l != 0) {
            for (final Geotour geotour : geotours) {
                geotour.updateDistance(l);
            }
        }
    }

    /**
     * Sorts ascending in place and returns the same list, so the caller's list is reordered too.
     */
    private static ArrayList<Geotour> sortByDistance(ArrayList<Geotour> geotours) {
        Collections.sort(geotours, (arg0, arg1) -> {
            return Long.compare(arg0.distance, arg1.distance);
        });
        return geotours;
    }

    @SneakyThrows
    public static void linkCache(DatabaseWrapper db, int geotourId, int cacheId) {
        SQLiteStatement stmt = db.compileStatement("select count(*) from geotour_cache where geotour_id=" + geotourId + " and cache_id=" + cacheId);
        boolean exists = stmt.simpleQueryForLong() > 0;
        stmt.close();
        if (!exists) {
            prepareLinkStatement(db);
            cacheLinkStatement.bindLong(1, geotourId);
            cacheLinkStatement.bindLong(2, cacheId);
            int rowId = (int) cacheLinkStatement.executeInsert();
            // Clears the bound values so the shared statement holds no values from this link when
            // it is next used.
            cacheLinkStatement.clearBindings();
            if (rowId == -1) {
                throw new DatabaseUnavailableException("insert geotour_cache failed");
            }
        }
    }

    /**
     * Counts this tour's link rows, which becomes cacheCount; a tour with no links gives 0.
     */
    private int countCaches(DatabaseWrapper db) {
        SQLiteStatement stmt = db.compileStatement("select count(*) from geotour_cache where geotour_id = " + geotourId);
        int count = (int) stmt.simpleQueryForLong();
        stmt.close();
        return count;
    }

    private static void prepareLinkStatement(DatabaseWrapper db) {
        if (cacheLinkStatement == null) {
            cacheLinkStatement = db.compileStatement("insert into geotour_cache (geotour_id, cache_id) values(?,?)");
        }
    }

    /**
     * Downloads only URLs starting with http, and only when no file with the same derived name is
     * already in the image directory. Two URLs whose file names match therefore share one cached
     * file.
     */
    private void downloadImage(String url, boolean foreground) {
        String fileName = FileUtil.getFileName(url);
        if (url.startsWith("http") || url.startsWith("https")) {
            String imageDirPath = imageDirectory();
            File imageFile = new File(imageDirPath + fileName);
            if (!imageFile.exists()) {
                ImageCache.download(null, null, url, imageDirPath, fileName, LogImage.OwnerType.Geotour, null, foreground, false);
            }
        }
    }

    /**
     * Builds the select from optional joins, a where clause, an order and a limit, and binds args
     * to the ? placeholders. A limit of 0 or less means no limit. The column indexes read below
     * depend on the fixed column order in this select.
     */
    private static ArrayList<Geotour> queryGeotours(DatabaseWrapper db, String joins, String whereClause, String orderBy, String[] args, int limit) {
        StringBuilder rawSql = new StringBuilder("select gt.geotour_id, gt.referenceCode, gt.name, gt.description, gt.latitude, gt.longitude, gt.geocachecount, gt.url, gt.coverimageurl, gt.logoimageurl, gt.favoritepoints, gt.date_inserted, gt.date_updated, gt.sponsor_id, gt.country_id from geotour gt ").append(joins != null ? joins : "");
        if (whereClause != null) {
            rawSql.append(" where ").append(whereClause);
        }
        if (orderBy != null) {
            rawSql.append(" order by ").append(orderBy);
        }
        if (limit > 0) {
            rawSql.append(" limit ").append(limit);
        }
        Cursor c = db.rawQuery(rawSql.toString(), args);
        ArrayList<Geotour> geotours = new ArrayList<>();
        geotours.ensureCapacity(c.getCount());
        while (c.moveToNext()) {
            Geotour geotour = new Geotour();
            geotour.geotourId = c.getInt(0);
            geotour.referenceCode = c.getString(1);
            geotour.name = c.getString(2);
            geotour.description = c.getString(3);
            // Latitude and longitude are stored as separate integer columns and packed here into
            // one long.
            geotour.location = GeoUtils.pack(c.getInt(4), c.getInt(5));
            geotour.geocacheCount = c.getInt(6);
            geotour.url = c.isNull(7) ? null : c.getString(7);
            geotour.coverImageUrl = c.isNull(8) ? null : c.getString(8);
            geotour.logoImageUrl = c.isNull(9) ? null : c.getString(9);
            geotour.favoritePoints = c.getInt(10);
            geotour.dateInserted = c.getLong(11);
            geotour.dateUpdated = c.isNull(12) ? 0 : c.getLong(12);
            geotour.sponsorId = c.getInt(13);
            geotour.countryId = c.isNull(14) ? 0 : c.getInt(14);
            // Each row costs further queries: sponsor, link count and possibly country, so loading
            // N tours runs roughly 2N to 3N extra queries.
            geotour.sponsor = Sponsor.getById(db, geotour.sponsorId);
            geotour.cacheCount = geotour.countCaches(db);

            if(geotour.countryId != 0) {
                geotour.country = Country.findById(db, geotour.countryId);
            }

            geotours.add(geotour);
        }
        c.close();
        return geotours;
    }

    /**
     * The inner join gives one row per link, so a tour appears once for each geotour_cache row
     * that pairs it with this cache.
     */
    public static ArrayList<Geotour> findByCacheId(DatabaseWrapper db, int cacheId) {
        return queryGeotours(db, "inner join geotour_cache gtc on gtc.geotour_id = gt.geotour_id", "gtc.cache_id = ?", null, new String[]{String.valueOf(cacheId)}, 0);
    }

    /**
     * The id is the primary key used by update, so at most one row matches; null when none does.
     */
    public static Geotour findById(DatabaseWrapper db, int geotourId) {
        ArrayList<Geotour> geotours = queryGeotours(db, null, "gt.geotour_id = ?", null, new String[]{String.valueOf(geotourId)}, 0);
        return geotours.size() > 0 ? geotours.get(0) : null;
    }

    /**
     * Newest first by insert time; a limit of 0 or less returns all tours.
     */
    public static ArrayList<Geotour> findRecent(DatabaseWrapper db, int limit) {
        return queryGeotours(db, null, null, "gt.date_inserted desc", null, limit);
    }

    /**
     * SQL ordering by GeoUtils' expression picks the first limit candidates. Exact distances are
     * then computed and the list re-sorted in memory. With location 0 no distances change, and
     * Collections.sort is stable, so the SQL order is kept.
     */
    public static ArrayList<Geotour> findNearby(DatabaseWrapper db, long location, int limit) {
        String nearestExpression = GeoUtils.nearestSqlExpressionFor(location, "gt");
         ArrayList<Geotour> geotours = queryGeotours(db, null, null, nearestExpression,null, limit);
        Geotour.updateDistances(geotours, location);
        Geotour.sortByDistance(geotours);
        return geotours;
    }

    public static Geotour findByReferenceCode(DatabaseWrapper db, String referenceCode) {
        ArrayList<Geotour> geotours = queryGeotours(db, null, "gt.referenceCode = ?", null, new String[]{referenceCode}, 0);
        return geotours.size() > 0 ? geotours.get(0) : null;
    }

    private String localImageUrl(String imageUrl, boolean foreground) {
        if (imageUrl == null) {
            return null;
        }

        String imageDirectory = imageDirectory();
        String fileName = FileUtil.getFileName(imageUrl);
        File cachedCopy = new File(imageDirectory + fileName);
        if (cachedCopy.exists()) {
            return "file://" + cachedCopy.getAbsolutePath();
        }
        if (foreground) {
            downloadImage(imageUrl, true);
        }
        return imageUrl;
    }

    /**
     * Creates the directory on first use and writes an empty .nomedia file into it only when
     * mkdirs succeeds. An IOException is logged and the path is still returned.
     */
    private String imageDirectory() {
        String path = MainApplication.storageDir + "images" + File.separator + "geotours" + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                if (dir.mkdirs()) {
                    FileUtil.writeText("", path + ".nomedia");
                }
            } catch (IOException e) {
                DebugLog.logException(this, e);
            }
        }
        return path;
    }

    public static void setDistanceUnit(Settings settings) {
        Geotour.distanceUnit = settings.getDistanceUnit();
    }

    @SneakyThrows
    public synchronized boolean save(DatabaseWrapper db) {
        boolean isNew = false;
        db.beginTransaction();
        try {
            if (geotourId > 0) {
                dateUpdated = System.currentTimeMillis();
                if (updateStatement == null) {
                    updateStatement = db.compileStatement("update geotour set referenceCode=?, name=?, description=?, latitude=?, longitude=?, geocachecount=?, url=?, coverimageurl=?, logoimageurl=?, favoritepoints=?, date_inserted=?, date_updated=?, sponsor_id=?, country_id=? where geotour_id=?");
                }
                // Bind positions must follow the column order in the update SQL; position 15 is
                // the where-clause id.
                bindString(updateStatement,  1, referenceCode);
                bindString(updateStatement,  2, name);
                bindString(updateStatement,  3, description);
                bindLong(updateStatement,  4, GeoUtils.latitudeOf(location));
                bindLong(updateStatement,  5, GeoUtils.longitudeOf(location));
                bindLong(updateStatement,  6, geocacheCount);
                bindString(updateStatement,  7, url);
                bindString(updateStatement,  8, coverImageUrl);
                bindString(updateStatement,  9, logoImageUrl);
                bindLong(updateStatement, 10, favoritePoints);
                bindLong(updateStatement, 11, dateInserted);
                bindLong(updateStatement, 12, dateUpdated);
                bindLong(updateStatement, 13, sponsorId);
                bindLong(updateStatement, 14, countryId);
                bindLong(updateStatement, 15, geotourId);
                updateStatement.execute();
                updateStatement.clearBindings();
            } else {
                dateInserted = System.currentTimeMillis();
                if (insertStatement == null) {
                    insertStatement = db.compileStatement("insert into geotour (referenceCode, name, description, latitude, longitude, geocachecount, url, coverimageurl, logoimageurl, favoritepoints, date_inserted, date_updated, sponsor_id, country_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                // Same column order as the update, minus the trailing id, which the insert
                // generates.
                bindString(insertStatement,  1, referenceCode);
                bindString(insertStatement,  2, name);
                bindString(insertStatement,  3, description);
                bindLong(insertStatement,  4, GeoUtils.latitudeOf(location));
                bindLong(insertStatement,  5, GeoUtils.longitudeOf(location));
                bindLong(insertStatement,  6, geocacheCount);
                bindString(insertStatement,  7, url);
                bindString(insertStatement,  8, coverImageUrl);
                bindString(insertStatement,  9, logoImageUrl);
                bindLong(insertStatement, 10, favoritePoints);
                bindLong(insertStatement, 11, dateInserted);
                bindLong(insertStatement, 12, dateUpdated);
                bindLong(insertStatement, 13, sponsorId);
                bindLong(insertStatement, 14, countryId);
                // Storing the new row id means a second save of this object updates the row
                // instead of inserting it again.
                geotourId = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();
                if (geotourId == -1) {
                    throw new DatabaseUnavailableException("insert geotour failed");
                }
                isNew = true;
            }
            // Deletes all existing links and then inserts one per cache, so the list replaces the
            // links rather than adding to them. A null or empty list leaves existing links
            // untouched.
            if (caches != null && caches.size() > 0) {
                db.execSqlWithArgs("delete from geotour_cache where geotour_id=?", new String[]{String.valueOf(geotourId)});
                prepareLinkStatement(db);
                for (Geocache cache : caches) {
                    cacheLinkStatement.bindLong(1, geotourId);
                    cacheLinkStatement.bindLong(2, cache.getCacheId());
                    int rowId = (int) cacheLinkStatement.executeInsert();
                    cacheLinkStatement.clearBindings();
                    if (rowId == -1) {
                        throw new DatabaseUnavailableException("insert geotour_cache failed");
                    }
                }
            }
            // Reached only when every statement succeeded; it marks the transaction to commit in
            // endTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return isNew;
    }

    public void setLocation(long location) {
        this.location = location;
    }


    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    /**
     * Both points must be non-zero. For example, a tour at location 0 gets Long.MAX_VALUE and
     * moves to the end of sortByDistance.
     */
    public void updateDistance(long l) {
        if (l != 0 && location != 0) {
            this.distance = GeoUtils.distance(location, l);
            String distanceText = DateUtils.formatDistance(distance, distanceUnit) + " " + GeoUtils.bearingNameBetween(l, location);
        } else {
            this.distance = Long.MAX_VALUE;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFavoritePoints(int favoritePoints) {
        this.favoritePoints = favoritePoints;
    }

    public void setGeocacheCount(int geocacheCount) {
        this.geocacheCount = geocacheCount;
    }

    public void setLogoImageUrl(String logoImageUrl) {
        this.logoImageUrl = logoImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public void setSponsorId(int sponsorId) {
        this.sponsorId = sponsorId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by geotourId alone, so any two unsaved tours (id 0) compare equal.
        return this == obj || (obj instanceof Geotour && geotourId == ((Geotour) obj).geotourId);
    }

    /**
     * Reads the linked cache ids in whatever order the query returns them; the list is empty when
     * there are no links.
     */
    public ArrayList<Integer> findCacheIds(DatabaseWrapper db) {
        Cursor c = db.rawQuery("select cache_id from geotour_cache where geotour_id = ?", new String[]{String.valueOf(geotourId)});
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.ensureCapacity(c.getCount());
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        return ids;
    }

    public Country getCountry() {
        return country;
    }

    public long getDistance() {
        return distance;
    }

    public long getFavoritePoints() {
        return favoritePoints;
    }

    public int getGeotourId() {
        return geotourId;
    }

    public long getGeocacheCount() {
        return geocacheCount;
    }

    /**
     * Fills the template's %s slots by position with String.format. It expects sponsor to be
     * loaded, as queryGeotours does. The name and sponsor fields are HTML-escaped, while
     * description and image URLs are inserted as given.
     */
    public String toHtml(Context context, Settings settings, boolean foreground) {
        try {
            // the template is cached and reloaded when the night mode changes
            boolean currentFlag = ThemeUtils.isNightMode(context);
            boolean requireReload = htmlTemplate == null || currentFlag != cachedFlag;
            if (requireReload) {
                cachedFlag = currentFlag;
                htmlTemplate = HtmlEditor.readRaw(context, R.raw.details_geotour);
                htmlTemplate = htmlTemplate.replace("&#37;", "%s");
                htmlTemplate = ThemeUtils.injectStyles(context, htmlTemplate);
            }

            // When image shrinking is on, a viewport meta tag is added so the page fits the device
            // width.
            boolean shrinkImage = settings.isCacheDetailsShrinkImg();
            String viewportMeta = shrinkImage ? "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\"/>" : "";

            // The argument order must match the slot order in details_geotour. The two style
            // arguments hide either the linked-text sponsor row or the bare-link row, depending on
            // which sponsor values are present.
            return String.format(htmlTemplate, geotourId, viewportMeta,
                    htmlText(name), orEmpty(localImageUrl(coverImageUrl, foreground)), orEmpty(description),
                    htmlText(sponsor.getName()), (sponsor.getRelatedWebPageText() == null || sponsor.getRelatedWebPage() == null) ? "style=\"display:none;\"" : "", htmlText(sponsor.getRelatedWebPageText()), htmlText(sponsor.getRelatedWebPage()),
                    (sponsor.getRelatedWebPageText() != null || sponsor.getRelatedWebPage() == null) ? "style=\"display:none;\"" : "", htmlText(sponsor.getRelatedWebPage()),orEmpty(localImageUrl(logoImageUrl, foreground))
            );
        } catch (IOException e) {
            // A failed template read yields a minimal page showing the exception class and message
            // instead of throwing.
            DebugLog.logMessage(e.toString());
            return "<html><body>" + e.getClass().getName() + "<br>" + e.getMessage() + "</body></html>";
        }
    }

    public String getName2() {
        return name;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Used for values inserted into the page without escaping.
     */
    private String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Escapes HTML special characters so names display as text; null becomes an empty string.
     */
    private String htmlText(String s) {
        return s == null ? "" : TextUtils.htmlEncode(s);
    }
}
