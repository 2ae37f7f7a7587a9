/*
 * Defines the application's cache database: its file location, its version taken from the
 * installed package's build number, the full schema built on creation, stepwise column changes for
 * older files, and a report that checks each table's column count. Constructing the helper reads
 * the package info and stores the build number and version name in static fields that the static
 * getters return. BaseDatabaseHelper calls onCreate, onOpen and onUpgrade while opening the file,
 * and getSchemaReport works on an already opened wrapper.
 */
package app.cache.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import app.cache.model.EventType;
import app.cache.model.Event;

import com.velnefen.velnefen.activities.MainApplication;

public class CacheDatabaseHelper extends BaseDatabaseHelper {

    /**
     * Static, so it is shared by all instances and holds 0 until the first helper is constructed;
     * getSchemaReport compares it with the version stored in the file.
     */
    private static int buildVersion;

    private static String versionName;

    CacheDatabaseHelper(Context context) throws PackageManager.NameNotFoundException {
        // The package lookup is a static call because no instance method can run before super; it
        // also fills buildVersion and versionName as a side effect.
        super(context, getDatabaseFileName(), null, loadPackageVersion(context));
    }

    /**
     * Reads the build number and version name of the package and returns the build number, which is used as
     * database version.
     */
    private static int loadPackageVersion(Context context) throws PackageManager.NameNotFoundException {

        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The cast keeps only the low 32 bits of the long version code, so a code inside int
        // range, such as 164, passes through unchanged.
        buildVersion = (int)PackageInfoCompat.getLongVersionCode(packageInfo);
        versionName = packageInfo.versionName;

        return buildVersion;
    }

    public static String getDatabaseFileName() {
        // No separator is inserted, so storageDir must end with one. Example: "dir/" gives
        // "dir/VelneFen.db".
        return MainApplication.storageDir + "VelneFen.db";
    }

    /**
     * Returns 0 until a helper has been constructed in this process, since only loadPackageVersion
     * assigns the field.
     */
    public static int getBuildVersion() {
        return buildVersion;
    }

    /**
     * Example: version name "2.1" and build 164 give "2.1 (build 164)"; before any helper exists
     * the result is "null (build 0)".
     */
    public static String getFullVersion() {
        return versionName + " (build " + buildVersion + ")";
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * BaseDatabaseHelper calls this only for a new file or for one it has just deleted and
     * recreated. The tables use if not exists, but most index statements here do not, so running
     * this a second time on the same file would throw at the first plain create index.
     */
    @Override
    public void onCreate(DatabaseWrapper db) {

        // Each integer primary key column aliases SQLite's rowid, so inserting null there assigns
        // the next free id; the same holds for every table below.
        db.execSql("create table if not exists country (" +
                "country_id       integer primary key," +
                "gs_id            integer null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "code             text null," +
                "name             text not null)");

        // Every state needs a country_id; the index created next lets SQLite find a country's
        // states without scanning the table.
        db.execSql("create table if not exists state (" +
                "state_id         integer primary key," +
                "country_id       integer not null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "name             text not null," +
                "gs_id            integer not null," +
                "foreign key(country_id) references country(country_id))");
        db.execSql("create index index_state_country_id on state(country_id)");

        // Unlike state, a user may have no country, since country_id here is nullable; gs_id is
        // the only other required column besides the key.
        db.execSql("create table if not exists user (" +
                "user_id          integer primary key," +
                "country_id       integer null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "name             text    null," +
                "alias            text    null," +
                "gs_id            integer not null," +
                "membertype       integer null," +
                "latitude         integer null," +
                "longitude        integer null," +
                "findcount        integer null," +
                "hidecount        integer null," +
                "isfriend         integer null," +
                "foreign key(country_id) references country(country_id))");
        // Indexed like state.country_id, so lookups of users by country can use an index.
        db.execSql("create index index_user_country_id on user(country_id)");

        // A cache row needs an owning user, a text id, coordinates and a folder; country, state,
        // corrected coordinates and all descriptive columns are optional. The four published_*
        // columns have the same names and types as the last four columns of the query table.
        db.execSql("create table if not exists cache (" +
                "cache_id         integer primary key," +
                "user_id          integer not null," +
                "country_id       integer null," +
                "state_id         integer null," +
                "gs_id            integer null," +
                "id               text     not null," +
                "name             text     null," +
                "date_hidden      integer null," +
                "date_found       integer null," +
                "date_dnf         integer null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "latitude         integer not null," +
                "longitude        integer not null," +
                "corr_latitude    integer null," +
                "corr_longitude   integer null," +
                "type             integer null," +
                "size             integer null," +
                "difficulty       integer null," +
                "terrain          integer null," +
                "shortdesc        text null," +
                "longdesc         text null," +
                "hint             text null," +
                "url              text null," +
                "available        integer null," +
                "archived         integer null," +
                "myown            integer null," +
                "favorite         integer null," +
                "coordsfalse      integer null," +
                "folder           integer not null," +
                "note             text null," +
                "premium          integer null," +
                "favoritepoints   integer null," +
                "hasbeenfavorited integer null," +
                "published_from   integer null," +
                "published_to     integer null," +
                "published_lastrun integer null," +
                "published_between integer null," +

                "foreign key(user_id) references user(user_id)," +
                "foreign key(country_id) references country(country_id)," +
                "foreign key(state_id) references state(state_id))");
        // Three indexes follow: by owner, by the text id and by latitude, so lookups by id and
        // range conditions on latitude can avoid a full scan.
        db.execSql("create index index_cache_user_id on cache(user_id)");
        db.execSql("create index index_cache_id on cache(id)");
        db.execSql("create index index_cache_latitude on cache(latitude)");

        // Columns declared as date, such as date_created, get SQLite's NUMERIC affinity, while the
        // other date columns in this schema are declared integer.
        db.execSql("create table if not exists log (" +
                "log_id           integer    primary key," +
                "cache_id         integer    not null," +
                "user_id          integer not null," +
                "type             integer not null," +
                "date_created     date    not null," +
                "text             text    not null," +
                "gs_id            integer null," +
                "import_id        integer null," +
                "encrypted        integer null," +
                "latitude         integer null," +

                "longitude        integer null," +
                "guid             text    null," +
                "hasbeenfavorited integer null," +
                "draft_refcode    text    null," +

                "foreign key(cache_id) references cache(cache_id)," +
                "foreign key(user_id) references user(user_id))");
        // Logs are indexed both by their cache and by gs_id, so either column can be searched
        // without scanning every log.
        db.execSql("create index index_log_cache_id on log(cache_id)");
        db.execSql("create index index_log_gs_id on log(gs_id)");

        // Each log image belongs to one log; filename1 to filename3 are separate nullable text
        // columns, while guid is required.
        db.execSql("create table if not exists logimage (" +
                "logimage_id      integer    primary key," +
                "log_id           integer not null," +
                "type             integer not null," +
                "folder           integer not null," +
                "filename1        text     null," +
                "filename2        text     null," +
                "filename3        text     null," +
                "guid             text    not null," +
                "name             text    null," +
                "description      text    null," +
                "mobileurl        text    null," +
                "thumburl         text    null," +
                "url              text    null," +
                "createddate      integer null," +
                "foreign key(log_id) references log(log_id))");
        db.execSql("create index index_logimage_log_id on logimage(log_id)");

        // Holds the types that waypoint.wptype_id points at; both of its data columns are
        // nullable.
        db.execSql("create table if not exists wptype (" +
                "wptype_id    integer    primary key," +
                "gs_id        integer null," +
                "type         text     null)");

        // A waypoint always has a type, a user, a text id, a comment, a description and
        // coordinates, but cache_id may be null, so a waypoint can exist without a cache.
        db.execSql("create table if not exists waypoint (" +
                "wp_id            integer    primary key," +
                "wptype_id        integer not null," +
                "user_id          integer not null," +
                "cache_id         integer null," +
                "id               text     not null," +
                "comment          text     not null," +
                "description      text     not null," +
                "date_created     integer null," +
                "latitude         integer    not null," +
                "longitude        integer    not null," +
                "icon             text     null," +
                "url              text     null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "formula          text    null," +
                "formula_values   text    null," +
                "is_correction    integer null," +

                "foreign key(wptype_id) references wptype(wptype_id)," +
                "foreign key(user_id) references user(user_id)," +
                "foreign key(cache_id) references cache(cache_id))");
        // The cache_id index also covers waypoints with a null cache_id, and the latitude index
        // mirrors the one on cache.
        db.execSql("create index index_waypoint_wptype_id on waypoint(wptype_id)");
        db.execSql("create index index_waypoint_cache_id on waypoint(cache_id)");
        db.execSql("create index index_waypoint_latitude on waypoint(latitude)");

        // travelbug references travelbugtype, which is created further down; SQLite accepts a
        // foreign key to a table that does not exist yet, because the parent table is only looked
        // up when rows are changed with foreign key enforcement on.
        db.execSql("create table if not exists travelbug (" +
                "travelbug_id     integer    primary key," +
                "cache_id         integer    null," +
                "ref              text     not null," +
                "name             text     not null," +
                "type             integer not null," +
                "gs_id            integer not null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "travelbugtype_id integer    not null," +
                "goal             text    not null," +

                "description      text    null," +
                "current_owner    integer null," +
                "original_owner   integer null," +
                "created_date     integer null," +
                "usercount        integer null," +
                "alltobecoll      integer null," +
                "archived         integer null," +
                "incollection     integer null," +
                "trackingnumber   text    null," +
                "iconurl          text    null," +

                "meterstravelled  integer null," +

                "foreign key(cache_id) references cache(cache_id)," +
                "foreign key(travelbugtype_id) references travelbugtype(travelbugtype_id))");
        db.execSql("create index index_travelbug_cache_id on travelbug(cache_id)");

        // Here the cache column is named cacheid and is a required integer with no foreign key,
        // while travelbug_id and user_id are constrained.
        db.execSql("create table if not exists travelbuglog (" +
                "travelbuglog_id  integer    primary key," +
                "travelbug_id     integer    not null," +
                "gs_id            integer not null," +
                "import_id        integer not null," +
                "archived         integer not null," +
                "encoded          integer not null," +
                "code             text    not null," +
                "guid             text    not null," +
                "text             text    not null," +

                "cacheid          integer    not null," +
                "user_id          integer not null," +
                "type             integer not null," +
                "date_created     date    not null," +
                "date_visit       date    not null," +
                "latitude         integer    null," +
                "longitude        integer    null," +

                "foreign key(travelbug_id) references travelbug(travelbug_id)," +
                "foreign key(user_id) references user(user_id))");
        // These two indexes use if not exists, so they are skipped rather than failing when they
        // already exist.
        db.execSql("create index if not exists index_travelbuglog_travelbug_id on travelbuglog(travelbug_id)");
        db.execSql("create index if not exists index_travelbuglog_gs_id on travelbuglog(gs_id)");

        // Places hold a short and a long name with required coordinates and are referenced by
        // leg.place_id.
        db.execSql("create table if not exists place (" +
                "place_id         integer    primary key," +
                "shortname        text    not null," +
                "longname         text    not null," +
                "latitude         integer    not null," +
                "longitude        integer    not null," +
                "date_inserted    integer null," +
                "date_updated     integer null)");

        // A trail is only a name; its points live in the point table, each with trail_id,
        // coordinates and a required altitude.
        db.execSql("create table if not exists trail (" +
                "trail_id         integer    primary key," +
                "name             text    not null," +
                "date_inserted    integer null," +
                "date_updated     integer null)");
        db.execSql("create table if not exists point (" +
                "point_id         integer    primary key," +
                "trail_id         integer not null," +
                "date_inserted    integer null," +
                "latitude         integer    not null," +
                "longitude        integer    not null," +
                "altitude         integer    not null," +
                "foreign key(trail_id) references trail(trail_id))");
        // Lets a trail's points be read through an index on trail_id.
        db.execSql("create index index_point_trail_id on point(trail_id)");


        // repeat is a required integer on each route; the legs of a route are stored in the leg
        // table.
        db.execSql("create table if not exists route (" +
                "route_id         integer    primary key," +
                "name             text    not null," +
                "date_inserted    integer null," +
                "date_updated     integer null," +
                "repeat           integer not null)");

        // A leg belongs to one route and may point at a cache, a waypoint or a place through three
        // nullable keys; sort_order is a required integer.
        db.execSql("create table if not exists leg (" +
                "leg_id           integer    primary key," +
                "route_id         integer not null," +
                "name             text    not null," +
                "cache_id         integer null," +
                "wp_id            integer null," +
                "place_id         integer null," +
                "date_inserted    integer null," +
                "sort_order       integer not null, " +
                "foreign key(route_id) references route(route_id)," +
                "foreign key(cache_id) references cache(cache_id)," +
                "foreign key(wp_id) references waypoint(wp_id)," +
                "foreign key(place_id) references place(place_id))");
        // One index for each optional target of a leg, so legs that use a given cache, waypoint or
        // place can be found without a scan.
        db.execSql("create index index_leg_cache_id on leg(cache_id)");
        db.execSql("create index index_leg_wp_id on leg(wp_id)");
        db.execSql("create index index_leg_place_id on leg(place_id)");

        // event has no foreign keys; type, date, text and number are required, and import_id is
        // optional.
        db.execSql("create table if not exists event (" +
                "event_id         integer    primary key," +
                "type             integer    not null," +
                "date             integer    not null," +
                "text             text    not null," +
                "number           integer not null," +
                "import_id        integer null)");

        // user_id here has no unique constraint or index. The last four columns are also added by
        // onUpgrade to files below version 164, so created and upgraded files both end with the
        // same 25 columns that getSchemaReport expects.
        db.execSql("create table if not exists userprofile (" +
                "userprofile_id      integer    primary key," +
                "user_id             integer not null," +
                "username            text    null," +
                "avatarurl           text    null," +
                "accesstoken         text    null," +
                "refreshbefore       integer null," +
                "refreshtoken        text    null," +
                "date_updated        integer null," +

                "membertype          text    null," +
                "cachesleft          integer null," +
                "currentcachecount   integer null," +
                "maxcachecount       integer null," +
                "date_cachelimit     integer null," +
                "pointsavailable     integer null," +
                "totalpoints         integer null," +
                "totaluntilnextpoint integer null," +
                "forumtitle          text    null," +
                "location            text    null," +

                "membersince         integer null," +
                "occupation          text    null," +
                "profiletext         text    null," +

                "liteCallsRemaining  integer null," +
                "fullCallsRemaining  integer null," +
                "liteCallsUntil      integer null," +
                "fullCallsUntil      integer null," +

                "foreign key(user_id) references user(user_id))");

        // Each row holds required found, type and count integers for one profile, linked through
        // userprofile_id.
        db.execSql("create table if not exists userprofilefound (" +
                "userprofilefound_id  integer primary key," +
                "userprofile_id       integer not null," +
                "found                integer not null," +
                "type                 integer not null," +
                "count                integer not null," +
                "foreign key(userprofile_id) references userprofile(userprofile_id))");

        // souvenir has no foreign keys; cacheid, countryid, stateid and creatorid are
        // unconstrained nullable integers.
        db.execSql("create table if not exists souvenir (" +
                "souvenir_id          integer primary key," +
                "abouttheartist       text null," +
                "artistname           text null," +
                "artisturl            text null," +
                "cacheid              integer null," +
                "coordinates          text null," +
                "countryid            integer null," +
                "creatorguid          text null," +
                "creatorid            integer null," +
                "creatorname          text null," +
                "creatorurl           text null," +
                "daterangeend         integer null," +
                "daterangestart       integer null," +
                "feedback             text null," +
                "ignorelocation       integer null," +
                "imagepath            text null," +
                "information          text null," +
                "isactive             integer null," +
                "isapproved           integer null," +
                "luapath              text null," +
                "souvenirguid         text null," +
                "gs_souvenirid        integer null," +
                "stateid              integer null," +
                "thumbpath            text null," +
                "title                text null)");

        // Links a profile to a souvenir, both required, with optional datediscovered and howfound
        // values.
        db.execSql("create table if not exists upsouvenir (" +
                "upsouvenir_id        integer primary key," +
                "userprofile_id       integer not null," +
                "souvenir_id          integer not null," +
                "datediscovered       integer null," +
                "howfound             integer null," +

                "foreign key(userprofile_id) references userprofile(userprofile_id)," +
                "foreign key(souvenir_id) references souvenir(souvenir_id))");


        // Created after travelbug, which already declares a foreign key to travelbugtype_id.
        db.execSql("create table if not exists travelbugtype (" +
                "travelbugtype_id integer    primary key," +
                "gs_id            integer not null," +
                "name             text    not null," +
                "image_url        text    not null)");

        // Every column except the four published_* ones is not null, so an insert must supply
        // values for all 33 required columns besides query_id; the table has 38 columns in all,
        // matching getSchemaReport.
        db.execSql("create table if not exists query (" +
                "query_id         integer    primary key," +
                "name             text    not null," +
                "currentlocation  integer not null," +
                "search_type      integer not null," +
                "lefttop_lat      integer not null," +
                "lefttop_lon      integer not null," +
                "rigthtbottom_lat integer not null," +
                "rigthtbottom_lon integer not null," +
                "center_lat       integer not null," +
                "center_lon       integer not null," +
                "radius           integer not null," +
                "notfound         integer not null," +
                "terrain          integer not null," +
                "difficulty       integer not null," +
                "size             text    not null," +
                "cachecode        text    not null," +
                "cachetype        text    not null," +
                "bookmarks        text    not null," +
                "archived         integer not null," +
                "available        integer not null," +
                "premium          integer not null," +
                "hiddenbyuser     text    not null," +
                "nothiddenbyuser  text    not null," +
                "notfoundbyuser   text    not null," +
                "run_date         integer not null," +
                "run_interval     integer not null," +
                "run_count        integer not null," +
                "light            integer not null," +
                "maxlogs          integer not null," +
                "maxtrackablelogs integer not null," +
                "mintrackables    integer not null," +
                "maxtrackables    integer not null," +
                "minfavopoints    integer not null," +
                "maxfavopoints    integer not null," +
                "published_from   integer null," +
                "published_to     integer null," +
                "published_lastrun integer null," +
                "published_between integer null " +
                ")");

        // Ties a query to a cache or a log; only query_id has a foreign key, while cache_id and
        // log_id are unconstrained and nullable.
        db.execSql("create table if not exists queryresult (" +
                "queryresult_id    integer    primary key," +
                "query_id          integer    not null," +
                "cache_id          integer null," +
                "log_id            integer null," +
                "foreign key(query_id) references query(query_id))");

        // bookmarklist stands alone with no foreign keys, and every column is required.
        db.execSql("create table if not exists bookmarklist (" +
                "bookmarklist_id   integer    primary key," +
                "id                text    not null," +
                "guid              text    not null," +
                "name              text    not null," +
                "description       text    not null," +
                "isshared          integer not null," +
                "ispublic          integer not null," +

                "isarchived        integer not null," +
                "isspecial         integer not null," +
                "typeid            integer not null)");


        // id is a separate required integer beside the attribute_id primary key; cache_attribute
        // references attribute_id, not id.
        db.execSql("create table if not exists attribute (" +
                "attribute_id     integer primary key," +
                "id               integer not null," +
                "categoryid       integer not null," +
                "name             text     not null," +
                "description      text     not null," +
                "icon             text     not null," +
                "icon_no          text     not null," +
                "icon_notchosen   text     not null," +
                "icon_yes         text     not null," +
                "hasnooption      integer not null," +
                "hasyesoption     integer not null)");

        // Join table between cache and attribute with a required ison integer; the index on
        // cache_id finds a cache's attribute rows.
        db.execSql("create table if not exists cache_attribute (" +
                "cache_attribute_id   integer primary key," +
                "cache_id             integer not null," +
                "attribute_id         integer not null," +
                "ison                 integer not null," +

                "foreign key(cache_id) references cache(cache_id)," +
                "foreign key(attribute_id) references attribute(attribute_id))");
        db.execSql("create index index_cache_attribute_cache_id on cache_attribute(cache_id)");


        // maptypearea rows below belong to a map type and carry an optional country_code, two
        // coordinate pairs and minzoom and maxzoom values.
        db.execSql("create table if not exists maptype (" +
                "maptype_id     integer primary key," +
                "name           text     not null," +
                "value          text     not null," +
                "url            text     not null," +
                "icon           text     not null)");

        db.execSql("create table if not exists maptypearea (" +
                "maptypearea_id    integer primary key," +
                "maptype_id        integer not null," +
                "country_code      text    null," +
                "latitude1         integer    null," +
                "longitude1        integer    null," +
                "latitude2         integer    null," +
                "longitude2        integer    null," +
                "minzoom           integer    null," +
                "maxzoom           integer    null," +
                "name              text     not null," +

                "foreign key(maptype_id) references maptype(maptype_id))");

        // Join table pairing a cache with a user, both columns required.
        db.execSql("create table if not exists cachefavuser (" +
                "cachefavuser_id         integer    primary key," +
                "cache_id                integer    not null," +
                "user_id                 integer    not null," +
                "foreign key(cache_id) references cache(cache_id)," +
                "foreign key(user_id) references user(user_id))");

        // Each workqueue row pairs a required type with a required integer data value;
        // date_inserted is optional.
        db.execSql("create table if not exists workqueue (" +
                "workqueue_id        integer    primary key," +
                "date_inserted       integer null," +
                "type                integer    not null," +
                "data                integer    not null)");

        // With foreign key enforcement on, a sponsor row must exist before any geotour row that
        // references it.
        db.execSql("create table if not exists sponsor (" +
                "sponsor_id          integer primary key," +
                "referenceCode       text null," +
                "name                text null," +
                "relatedWebPage      text null," +
                "relatedWebPageText  text null," +

                "date_inserted       integer null," +
                "date_updated        integer null)");


        // country_id is the last column before the constraints, and onUpgrade adds the same column
        // to files below version 162, so both paths produce 15 columns in the same order.
        db.execSql("create table if not exists geotour (" +
                "geotour_id       integer primary key," +
                "referenceCode    text not null," +
                "name             text not null," +
                "description      text null," +
                "latitude         integer not null," +

                "longitude        integer not null," +
                "geocachecount    integer not null," +
                "url              text null," +
                "coverimageurl    text null," +
                "logoimageurl     text null," +

                "favoritepoints   integer not null," +
                "date_inserted    integer not null," +
                "date_updated     integer null," +
                "sponsor_id       integer not null," +
                "country_id       integer null," +

                "foreign key(sponsor_id) references sponsor(sponsor_id)," +
                "foreign key(country_id) references country(country_id))");
        // Indexes geotours by sponsor, and the index after geotour_cache indexes that join table
        // by tour; cache_id in geotour_cache has no index.
        db.execSql("create index index_geotour_sponsor_id on geotour(sponsor_id)");

        db.execSql("create table if not exists geotour_cache (" +
                "geotourcache     integer primary key," +
                "geotour_id       integer not null," +
                "cache_id         integer not null," +

                "foreign key(geotour_id) references geotour(geotour_id)," +
                "foreign key(cache_id) references cache(cache_id))");
        db.execSql("create index index_geotour_cache_geotour_id on geotour_cache(geotour_id)");
    }

    /**
     * Nothing extra is done here, though BaseDatabaseHelper calls this for every existing file
     * before it reads the stored version.
     */
    @Override
    public void onOpen(DatabaseWrapper db) {
    }

    /**
     * The steps are cumulative: each if tests oldVersion on its own. A file at version 150 gets
     * all four steps, and one at 160 gets the last three (161, 162 and 164).
     */
    @Override
    public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
        // The message is built and reported before any schema change, so it appears even if a
        // later statement throws.
        String msg=(oldVersion==0
                ? "Creating " + super.getDatabaseName() + " version " + newVersion
                : "Upgrading " + super.getDatabaseName() + " from version " + oldVersion + " to " + newVersion);

        Event.logWithNumber(null, db, EventType.Database, msg, 0);
        // getContext returns the Context given to the constructor, which CacheDatabaseManager
        // passes in init.
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();

        // A version of 0 is treated as a creation: after logging, no migration step runs.
        if (oldVersion == 0) {
            return;
        }
        // Example: oldVersion 157 is below 158, so alias is added, while oldVersion 158 skips this
        // step.
        if (oldVersion < 158) {
            // SQLite's alter table add places the new column after all existing columns of the
            // table.
            db.execSql("alter table user add alias text null");
        }
        if (oldVersion < 161) {
            // remove all profile texts above the limit of 64K
            db.execSql("update userprofile set profiletext = null where length(profiletext) > 65535");
        }
        if (oldVersion < 162) {
            db.execSql("alter table geotour add country_id integer null");
        }
        if (oldVersion < 164) {
            // Each column is added by its own statement, because SQLite's alter table adds one
            // column per statement.
            db.execSql("alter table userprofile add liteCallsRemaining  integer null");
            db.execSql("alter table userprofile add fullCallsRemaining  integer null");
            db.execSql("alter table userprofile add liteCallsUntil      integer null");
            db.execSql("alter table userprofile add fullCallsUntil      integer null");
        }
    }

    /**
     * Returns an empty string when the stored version differs from the build number. Otherwise it
     * returns one line for each problem found, so an empty result then means every listed table
     * exists with at least the expected number of columns.
     */
    String getSchemaReport(DatabaseWrapper db) {
        StringBuilder sb=new StringBuilder();

        // db.getDatabaseVersion reads the version stored in the file, which BaseDatabaseHelper
        // sets to the build number after create or upgrade.
        if(getBuildVersion()==db.getDatabaseVersion()) {
            // validateTable reports a table only when it is missing or has fewer columns than
            // given, and extra columns pass. Example: if country had 5 columns, the line would
            // read "Table 'country' contains 5 columns (6 expected)".
            db.validateTable("country",             6, sb);
            db.validateTable("state",               6, sb);
            db.validateTable("user",                12, sb);
            db.validateTable("cache",               34, sb);
            db.validateTable("log",                 14, sb);
            db.validateTable("logimage",            14, sb);
            db.validateTable("wptype",              3, sb);
            db.validateTable("waypoint",            17, sb);
            db.validateTable("travelbug",           21, sb);
            db.validateTable("travelbuglog",        16, sb);
            db.validateTable("place",               7, sb);
            db.validateTable("trail",               4, sb);
            db.validateTable("point",               6, sb);
            db.validateTable("route",               5, sb);
            db.validateTable("leg",                 8, sb);
            db.validateTable("event",               6, sb);
            db.validateTable("userprofile",         25, sb);
            db.validateTable("userprofilefound",    5, sb);
            db.validateTable("travelbugtype",       4, sb);
            db.validateTable("query",               38, sb);
            db.validateTable("queryresult",         4, sb);
            db.validateTable("bookmarklist",        10, sb);
            db.validateTable("attribute",           11, sb);
            db.validateTable("cache_attribute",     4, sb);
            db.validateTable("maptype",             5, sb);
            db.validateTable("maptypearea",         10, sb);
            db.validateTable("souvenir",            25, sb);
            db.validateTable("upsouvenir",          5, sb);
            db.validateTable("cachefavuser",        3, sb);
            db.validateTable("workqueue",           4, sb);
            db.validateTable("sponsor",             7, sb);
            db.validateTable("geotour",             14, sb);
            db.validateTable("geotour_cache",       3, sb);
        }

        return sb.toString();
    }
}
