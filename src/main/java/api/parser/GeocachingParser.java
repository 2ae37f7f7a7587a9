/*
 * Reads the JSON answers of the web API and writes them to the database, one page per startParse
 * call. startParse parses the page, then records its method, details and status as the pending
 * run. Pages with the same method and the same details object stay in one run, and a different
 * pair finishes the old run first. finishPreviousParse saves the bookmark lists gathered over the
 * pages and publishes the outcome to the trackable store. Errors clear the pending run and publish
 * HttpStatus.Error instead, while the user pool and the bookmark buffer persist across runs until
 * clearPools.
 */
package api.parser;

import app.cache.db.DatabaseWrapper;
import app.cache.model.BookmarkList;
import app.cache.model.CacheAttribute;
import app.cache.model.CacheFilter;
import app.cache.model.CacheSize;
import app.cache.model.CacheStats;
import app.cache.model.CacheType;
import app.cache.model.Country;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.GalleryImage;
import app.cache.model.Geocache;
import app.cache.model.Geotour;
import app.cache.model.LogEntry;
import app.cache.model.LogImage;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.model.Query;
import app.cache.model.Souvenir;
import app.cache.model.Sponsor;
import app.cache.model.State;
import app.cache.model.TravelBugEvent;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.GeoUtils;
import app.garmerel.ImportStats;

import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Turns the JSON answers of the web API into model rows. Each answer is parsed and saved as it
 * arrives; the run it belongs to stays pending until finishPreviousParse (or the start of another
 * run) reports its outcome to the session state. Every page adds the number of items it held to
 * GeocacheDetails.favoritePoints, which is how RemoteSync tells whether another page follows.
 */
public class GeocachingParser {
    private final MainApplication app;
    /**
     * Not final: reopenDatabase swaps in the application's current database and drops the pools
     * that were filled from the old one.
     */
    private DatabaseWrapper db;
    /**
     * Volatile, so a flag set or cleared on one thread is seen by other threads that call
     * isUnauthorized.
     */
    private volatile boolean unauthorized;

    /**
     * Describes the run awaiting its outcome; a null method means none is pending. pendingStatus
     * keeps its old value after a run ends and is overwritten when the next page is parsed.
     */
    private ApiMethod pendingMethod;
    private GeocacheDetails pendingDetails;
    private HttpStatus pendingStatus;

    /**
     * Users already read in this run, by reference code, so each is saved once.
     */
    private final HashMap<String, User> userPool = new HashMap<>();
    /**
     * Bookmark lists are replaced as a whole, so the pages are collected and saved at the end.
     */
    private final ArrayList<BookmarkList> bookmarkLists = new ArrayList<>();

    /**
     * Takes the database the application has now; reopenDatabase picks up a later replacement.
     */
    public GeocachingParser(MainApplication app) {
        this.app = app;
        this.db = app.getDatabase();
    }

    public void setUnauthorized() {
        unauthorized = true;
    }

    public void clearUnauthorized() {
        unauthorized = false;
    }

    public boolean isUnauthorized() {
        return unauthorized;
    }

    /**
     * Also clears the pools, so no user read from the old database is reused.
     */
    void reopenDatabase() {
        db = app.getDatabase();
        clearPools();
    }

    /**
     * Forgets the pooled users and the unsaved bookmark list pages. A GetBookmarkListsForUser run
     * finished after this saves only the pages that arrived since.
     */
    public void clearPools() {
        userPool.clear();
        bookmarkLists.clear();
    }

    /**
     * Logs the message as an API event. With notify, the error is counted, the pending run is
     * dropped and observers of the session state are told that it failed.
     */
    public void reportError(String message, boolean notify) {
        DebugLog.logMessage(message);
        // Every message becomes an API event in the database, whether notify is set or not.
        Event.log(app, db, EventType.Api, message);
        if (notify) {
            // Falls back to the store's current phase when no run is pending, so the failure is
            // still reported under some method.
            ApiMethod method = pendingMethod != null ? pendingMethod : app.getTrackableStore().getPhase();
            pendingMethod = null;
            pendingDetails = null;
            app.getSettings().incrementLiveApiErrors();
            app.getTrackableStore().setPhaseAndStatus(method, null, HttpStatus.Error, false);
        }
    }

    /**
     * Reports a failed attempt. Observers hear of it only on the last of the five attempts, or
     * at once when fatal.
     */
    public void handleErrorWithRetry(Exception ex, ApiMethod method, int attempt, boolean fatal) {
        // Every attempt goes to the debug log. For example, a non-fatal attempt 3 only adds an API
        // event, while attempt 5 goes through handleError and drops the pending run.
        DebugLog.logMessage(method.name() + " attempt " + attempt + ": " + ErrorReporter.describeThrowable(ex));
        if (fatal || attempt >= 5) {
            handleError(ex, method);
        } else {
            Event.log(app, db, EventType.Api, method.name() + " attempt " + attempt + " failed: " + ex.getMessage());
        }
    }

    /**
     * Logs the exception and reports the call as failed. The run in progress is dropped, so a
     * later finishPreviousParse does not report it as a success.
     */
    public void handleError(Exception ex, ApiMethod method) {
        Event.logException(app, db, ex);
        app.getSettings().incrementLiveApiErrors();
        // With the pending run cleared, the next startParse skips finishPreviousParse, so this
        // failure is not followed by a second report for the same run.
        pendingMethod = null;
        pendingDetails = null;
        // Details are passed as null, so observers learn only the method.
        app.getTrackableStore().setPhaseAndStatus(method, null, HttpStatus.Error, false);
    }

    /**
     * Ends the pending run: saves what was collected over its pages and reports its outcome.
     * Returns the outcome, or true when no run is pending.
     */
    public boolean finishPreviousParse() {
        ApiMethod method = pendingMethod;
        GeocacheDetails details = pendingDetails;
        // Nothing is pending when no page was parsed since the last finish or error, and that
        // counts as success.
        if (method == null) {
            return true;
        }
        // Cleared before saving, so an error in the save goes to handleError as a failure and the
        // run is never reported twice.
        pendingMethod = null;
        pendingDetails = null;
        // Only HttpStatus.OK counts as success. pendingStatus holds the last page's status,
        // because each page overwrites it.
        boolean result = pendingStatus == HttpStatus.OK;
        try {
            // Bookmark lists are saved only on success. After a failure the buffer is kept until
            // clearPools or the next successful finish.
            if (result && method == ApiMethod.GetBookmarkListsForUser) {
                // Passes a copy, so the buffer can be cleared without touching the list saveAll
                // received.
                BookmarkList.saveAll(db, new ArrayList<>(bookmarkLists));
                bookmarkLists.clear();
            }
        } catch (Exception ex) {
            handleError(ex, method);
            return false;
        }
        // Both success and failure are published with the run's details, so observers can read its
        // counts.
        app.getTrackableStore().setPhaseAndStatus(method, details, pendingStatus, false);
        return result;
    }

    /**
     * Parses one answer and saves what it holds. A run of another method, or with other details,
     * that is still pending is finished first.
     */
    public boolean startParse(ApiMethod method, GeocacheDetails details, int code, JsonReader2 json, ImportStats stats) {
        // The same method with the same details object continues the run. A new details object
        // with the same method starts a new run, even when its values are identical.
        if (pendingMethod != null && (pendingMethod != method || pendingDetails != details)) {
            finishPreviousParse();
        }
        try {
            boolean result = parse(method, details, json, stats);
            // Recorded only after parse returns; if parse throws, handleError clears the run
            // instead.
            pendingMethod = method;
            pendingDetails = details;
            // A false parse result overrides the HTTP code, so finishPreviousParse reports the run
            // as failed.
            pendingStatus = result ? HttpStatus.fromCode(code) : HttpStatus.Error;
            return result;
        } catch (Exception ex) {
            handleError(ex, method);
            return false;
        }
    }

    private boolean parse(ApiMethod method, GeocacheDetails details, JsonReader2 json, ImportStats stats) throws Exception {
        // Array answers are read through items; single-object answers such as profiles, refreshed
        // caches and created logs read json directly.
        JsonArrayReader items = json.getArray();
        switch (method) {
            case GetCountries: {
                ArrayList<Country> countries = new ArrayList<>();
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    // A country an import stored before by name gets the API's id
                    Country country = Country.findByName(db, item.getString("name"));
                    if (country == null) {
                        // A country not found by name is created with just the name and the id.
                        country = new Country();
                        country.setName(item.getString("name"));
                    }
                    country.setGsId(item.getInt("id"));
                    countries.add(country);
                }
                return Country.saveAll(db, countries);
            }
            case GetStates: {
                ArrayList<State> states = new ArrayList<>();
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    // The country is looked up by API id, so GetCountries must have stored the ids
                    // first for the link to be found.
                    State state = State.getOrCreateByName(db, item.getString("name"));
                    state.setGsId(item.getInt("id"));
                    state.setCountry(Country.findByGsId(db, item.getInt("countryId")));
                    states.add(state);
                }
                return State.saveAll(db, states);
            }
            case GetAttributeTypes: {
                ArrayList<CacheAttribute> attributes = new ArrayList<>();
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    CacheAttribute attribute = new CacheAttribute();
                    attribute.setId(item.getInt("id"));
                    attribute.setName(item.getString("name"));
                    // The API sends no description or plain icon; the columns take no null
                    attribute.setDescription("");
                    attribute.setIcon("");
                    attribute.setHasYesOption(item.getBoolean("hasYesOption"));
                    attribute.setHasNoOption(item.getBoolean("hasNoOption"));
                    attribute.setIconYes(item.getString("yesIconUrl"));
                    attribute.setIconNo(item.getString("noIconUrl"));
                    attribute.setIconNotChosen(item.getString("notChosenIconUrl"));
                    attributes.add(attribute);
                }
                // Replaces every stored attribute type
                return CacheAttribute.deleteAll(db, attributes);
            }
            case GetYourUserProfile:
                // Fills the profile the application waits for; when that profile is null,
                // parseProfile returns false and the page is marked as failed.
                return parseProfile(json, app.waitForUserProfile(), true);
            case GetAnotherUsersProfile: {
                // The profile page reads the user's profile row, so another user gets one too
                User user = readUser(json);
                // user.save returns the id used to find that user's profile row; when there is no
                // row, a new empty profile is filled and saved.
                UserProfile profile = UserProfile.findByUserId(db, user.save(db));
                return parseProfile(json, profile != null ? profile : new UserProfile(), false);
            }
            case GetUserSouvenirs: {
                ArrayList<Souvenir> souvenirs = new ArrayList<>();
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    Souvenir souvenir = new Souvenir();
                    souvenir.gsSouvenirId = item.getInt("id");
                    souvenir.title = item.getString("title");
                    souvenir.description = item.getString("description");
                    souvenir.imagePath = item.getString("imagePath");
                    souvenir.thumbPath = item.getString("thumbImagePath");
                    // The answer holds no guid; the update path binds it as a string
                    souvenir.souvenirGuid = "";
                    souvenir.dateDiscovered = parseDate(item.getString("foundDateUtc"));
                    souvenirs.add(souvenir);
                }
                // Souvenirs are saved on the waited-for profile. When no profile is loaded they
                // are dropped, but the page is still counted and reported as a success.
                UserProfile profile = app.waitForUserProfile();
                if (profile != null) {
                    profile.saveSouvenirs(db, souvenirs);
                }
                // A running total over pages; for example, pages of 50 and 12 items leave 62.
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetUserGallery: {
                // The query label is looked up as the user's gs id. Images link to that user's
                // local id, and are saved unlinked when the user is not stored.
                User user = User.getUserByGsId(db, details.location.getLabel());
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    GalleryImage image = new GalleryImage();
                    readImage(image, item);
                    image.setCreatedDate(parseDate(item.getString("createdDate")));
                    if (user != null) {
                        image.setLogIdValue(user.getId());
                    }
                    image.save(db);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            // Lists are only buffered and counted here; nothing reaches the database until
            // finishPreviousParse sees the run succeed.
            case GetBookmarkListsForUser: {
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    BookmarkList list = new BookmarkList();
                    list.setGuid(item.getString("referenceCode"));
                    list.setName(item.getString("name"));
                    list.setDescription(item.getString("description"));
                    list.setShared(item.getBoolean("isShared"));
                    list.setPublic(item.getBoolean("isPublic"));
                    bookmarkLists.add(list);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetPocketQueryList: {
                UserProfile profile = app.waitForUserProfile();
                if (profile == null) {
                    return false;
                }
                // A running total of 0 marks the first page, which empties the profile's list
                // before refilling it; later pages append to it.
                if (details.favoritePoints == 0) {
                    profile.getLogs().clear();
                }
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    // As ImportPqDialog reads it: the name as code, the date as size, the bytes as
                    // count, the caches as limit; the download reads the reference code as name
                    CacheStats pq = new CacheStats();
                    pq.setCode(item.getString("name"));
                    pq.setName(item.getString("referenceCode"));
                    pq.setLimit(item.getInt("count"));
                    pq.setCount(item.getInt("sizeInBytes"));
                    pq.setSize(parseDate(item.getString("lastUpdatedDateUtc")));
                    profile.getLogs().add(pq);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case SearchForGeocaches:
            case GetPocketQueryData:
            case GetGeoTourCaches: {
                // Each result is saved as it is read. A failure partway leaves the page's earlier
                // caches stored while the run is reported as failed.
                for (int i = 0; i < items.elementCount(); i++) {
                    saveGeocache(method, details, items.getElement(i), stats);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case RefreshGeocache:
                saveGeocache(method, details, json, stats);
                // A refresh answers with one cache object, so it counts as one item.
                details.favoritePoints++;
                return true;
            case GetGeocacheLogsByCacheCode: {
                Geocache cache = details.cacheType;
                // hintCount caps the logs kept over all pages. With a cap of 30 and 25 already
                // counted, only the first 5 of this page are saved, yet the full page size is
                // added to the total.
                for (int i = 0; i < items.elementCount() && details.favoritePoints + i < details.hintCount; i++) {
                    LogEntry log = readLog(items.getElement(i));
                    log.setCacheId(cache.getCacheId());
                    log.saveWithListener(db, stats);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetUsersGeocacheLogs: {
                // The logs are kept for RemoteSync, which fetches their caches before storing them.
                // Their DNFs are applied to the caches then, so the DNF dates are first rebuilt
                // from the logs already stored.
                if (details.favoritePoints == 0) {
                    // Runs only on the first page. The reset uses the local id of the user named
                    // by the query label and is skipped when that user is unknown.
                    User user = User.getUserByGsId(db, details.location.getLabel());
                    if (user != null) {
                        Geocache.resetDnf(db, user.getId());
                    }
                }
                // Replaced on every page, so whoever reads the logs sees only the current page's
                // logs and codes.
                details.waypoints = new ArrayList<>();
                details.attributes = new ArrayList<>();
                for (int i = 0; i < items.elementCount(); i++) {
                    JsonReader2 item = items.getElement(i);
                    LogEntry log = readLog(item);
                    String cacheCode = item.getString("geocacheCode");
                    log.setUserName(cacheCode);
                    details.waypoints.add(log);
                    // A null code still adds the log but no code, and contains keeps each code
                    // once, so two logs on one cache list that cache once.
                    if (cacheCode != null && !details.attributes.contains(cacheCode)) {
                        details.attributes.add(cacheCode);
                    }
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetImagesForGeocache: {
                // The query's source is the cache the images belong to; each image is stored as a
                // CacheFilter whose limit holds the cache id.
                Geocache cache = details.location.getSource();
                for (int i = 0; i < items.elementCount(); i++) {
                    CacheFilter image = new CacheFilter();
                    readImage(image, items.getElement(i));
                    image.setLimit(cache.getCacheId());
                    image.save(db);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetUsersWhoFavoritedCache: {
                // Each user is saved before being linked. Users pooled from earlier pages are
                // reused, so the same user object is saved again.
                Geocache cache = details.location.getSource();
                for (int i = 0; i < items.elementCount(); i++) {
                    User user = readUser(items.getElement(i));
                    user.save(db);
                    cache.addFavoriteUser(db, user);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetTrackablesInCache:
            case GetUsersTrackables:
            case GetOwnedTrackables: {
                // The first page of a cache's trackables replaces the ones linked to it before
                if (details.cacheType != null && details.favoritePoints == 0) {
                    Travelbug.clearCacheId(db, details.cacheType.getCacheId());
                }
                for (int i = 0; i < items.elementCount(); i++) {
                    Travelbug tb = readTrackable(items.getElement(i));
                    if (details.cacheType != null) {
                        tb.setCacheId(details.cacheType.getCacheId());
                    }
                    tb.save(db, stats);
                    // stats may be null; each saved trackable is counted once here.
                    if (stats != null) {
                        stats.addTrackable();
                    }
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetTrackableLogsByTBCode: {
                // The query's data source is the trackable whose logs are read; the same hintCount
                // cap as for cache logs limits how many are saved.
                Travelbug tb = details.location.getDataSource();
                for (int i = 0; i < items.elementCount() && details.favoritePoints + i < details.hintCount; i++) {
                    TravelbugLog log = readTrackableLog(items.getElement(i));
                    log.setTravelbugId(tb.getId());
                    log.save(db);
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetGeoTours: {
                for (int i = 0; i < items.elementCount(); i++) {
                    saveGeotour(items.getElement(i));
                }
                details.favoritePoints += items.elementCount();
                return true;
            }
            case GetGeoTour:
                // A single tour answer adds nothing to the running total, unlike the list.
                saveGeotour(json);
                return true;
            case CreateGeocacheLog: {
                // The created log is stored as a published log of the cache; RemoteSync then
                // deletes the draft
                LogEntry log = readLog(json);
                // Needs details.cacheType for a create call. Saving with a null stats argument
                // keeps the log out of import counts.
                log.setCacheId(details.cacheType.getCacheId());
                log.saveWithListener(db, null);
                details.createdLog = log;
                return true;
            }
            case CreateTrackableLog: {
                // The created trackable log is only handed back; nothing is saved and no trackable
                // id is set here.
                TravelbugLog log = readTrackableLog(json);
                details.createdTrackableLog = log;
                return true;
            }
            case CreateUserWaypoint: {
                // The waypoint is stored again under the code the server gave it, so it is not
                // uploaded a second time
                Waypoint waypoint = details.location.getSorter();
                String referenceCode = json.getString("referenceCode");
                // When the answer has no code, the local waypoint is left as it was.
                if (referenceCode != null) {
                    waypoint.delete(db);
                    waypoint.setCode(referenceCode);
                    waypoint.save(db, stats);
                }
                return true;
            }
            case AddFavoritePointToCache:
            case RemoveFavoritePointFromCache: {
                Geocache cache = details.location.getSource();
                boolean add = method == ApiMethod.AddFavoritePointToCache;
                cache.setFavorited(add);
                // Adjusts the local count by one without refetching; Math.max keeps it at 0 when a
                // removal meets a count already at 0.
                cache.setFavoritePoints(Math.max(0, cache.getFavoritePoints() + (add ? 1 : -1)));
                cache.saveFavoritePoints(db);
                return true;
            }
            default:
                // Uploaded images, notes, updated or deleted waypoints: the answer holds nothing
                // to store
                return true;
        }
    }

    private boolean parseProfile(JsonReader2 json, UserProfile profile, boolean yours) {
        // A missing profile fails the page, which finishPreviousParse then reports as an error.
        if (profile == null) {
            return false;
        }
        // Read up front, so the reference code is stored even when the answer has no username.
        String referenceCode = json.getString("referenceCode");
        // An answer whose username is null updates only the call limits and the sync time; the
        // account, the counts and the per-type finds and hides stay as they were.
        if (!json.isNull("username")) {
            User account = readUser(json);
            account.setFindCount(json.getInt("findCount"));
            account.setHideCount(json.getInt("hideCount"));
            account.save(db);
            profile.setAccount(account);
            profile.setUserId(account.getId());
            profile.setFoundCount(json.getInt("findCount"));
            profile.setHiddenCount(json.getInt("hideCount"));
            profile.setPointsAvailable(json.getInt("favoritePoints"));
            profile.setMemberType(membershipName(json.getInt("membershipLevelId")));
            profile.setMemberSince(parseDate(json.getString("joinedDateUtc")));
            if (!json.isNull("profileText")) {
                profile.setProfileText(json.getString("profileText"));
            }
            JsonArrayReader finds = json.getArray("geocacheFindCounts");
            for (int i = 0; i < finds.elementCount(); i++) {
                JsonReader2 item = finds.getElement(i);
                // Each entry adds the count for the cache type given by its nested geocacheType
                // id.
                profile.addFoundCount(CacheType.fromCode(item.getObject("geocacheType").getInt("id")), item.getInt("count"));
            }
            JsonArrayReader hides = json.getArray("geocacheHideCounts");
            for (int i = 0; i < hides.elementCount(); i++) {
                JsonReader2 item = hides.getElement(i);
                profile.addHiddenCount(CacheType.fromCode(item.getObject("geocacheType").getInt("id")), item.getInt("count"));
            }
        }
        JsonReader2 limits = json.getObject("geocacheLimits");
        if (limits != null) {
            // The limits arrive as seconds from now; for example, 3600 seconds gives now plus
            // 3,600,000 ms as the reset time.
            long now = System.currentTimeMillis();
            profile.setLiteCallsRemaining(limits.getInt("liteCallsRemaining"));
            profile.setLiteCallsUntil(now + limits.getLong("liteCallsSecondsToLive") * 1000);
            profile.setFullCallsRemaining(limits.getInt("fullCallsRemaining"));
            profile.setFullCallsUntil(now + limits.getLong("fullCallsSecondsToLive") * 1000);
        }
        profile.setLastSynced(System.currentTimeMillis());
        profile.save(db);
        // Only the signed-in user's own profile sets the stored reference code; another user's
        // profile leaves it unchanged.
        if (yours && referenceCode != null) {
            app.getSettings().setUserReferenceCode(referenceCode);
        }
        return true;
    }

    /**
     * Levels other than 1, 2 and 3, including 0, read as Unknown.
     */
    private static String membershipName(int level) {
        switch (level) {
            case 1:
                return "Basic";
            case 2:
                return "Charter";
            case 3:
                return "Premium";
            default:
                return "Unknown";
        }
    }

    /**
     * Builds a cache with its logs, waypoints, attributes and trackables and saves it. Lite
     * results carry no descriptions, so they update only the plain columns.
     */
    private void saveGeocache(ApiMethod method, GeocacheDetails details, JsonReader2 item, ImportStats stats) throws Exception {
        Geocache cache = new Geocache();
        cache.setGcCode(item.getString("referenceCode"));
        cache.setName(item.getString("name"));
        // Stores tenths as ints, e.g. 2.5 gives 25. The cast truncates, so 2.55 also gives 25.
        cache.getDifficulty().setRate((int) (item.getDouble("difficulty") * 10));
        cache.getTerrain().setValue((int) (item.getDouble("terrain") * 10));
        cache.setFavoritePoints(item.getInt("favoritePoints"));
        cache.setCreatedDate(parseDate(item.getString("placedDate")));
        JsonReader2 type = item.getObject("geocacheType");
        if (type != null) {
            cache.setType(CacheType.fromCode(type.getInt("id")));
        }
        JsonReader2 size = item.getObject("geocacheSize");
        if (size != null) {
            cache.setSize(CacheSize.fromSizeCode(size.getInt("id")));
        }
        // Any status other than Active makes the cache unavailable, and only Archived sets the
        // date flags, so a third status gives neither.
        cache.setAvailable("Active".equals(item.getString("status")));
        cache.setDateFlags("Archived".equals(item.getString("status")));
        cache.setCoordinates(readCoordinates(item.getObject("postedCoordinates")));
        cache.setPremium(item.getBoolean("isPremiumOnly"));
        // The alias is set only when present, so a null alias keeps a pooled user's earlier alias.
        if (!item.isNull("owner")) {
            User owner = readUser(item.getObject("owner"));
            if (!item.isNull("ownerAlias")) {
                owner.setAlias(item.getString("ownerAlias"));
            }
            cache.setOwner(owner);
        }
        JsonReader2 location = item.getObject("location");
        // A countryId of 0 leaves country and state unset; an id with no stored country gets a new
        // country with the name from the answer.
        if (location != null && location.getInt("countryId") != 0) {
            Country country = Country.findByGsId(db, location.getInt("countryId"));
            if (country == null) {
                country = new Country();
                country.setGsId(location.getInt("countryId"));
                country.setName(location.getString("country"));
            }
            cache.setCountry(country);
            if (location.getInt("stateId") != 0) {
                cache.setState(State.findOrCreate(db, location.getInt("stateId"), location.getString("state")));
            }
        }
        JsonReader2 userData = item.getObject("userData");
        if (userData != null) {
            // A missing foundDate gives 0 through parseDate, and missing corrected coordinates
            // give 0 through readCoordinates.
            cache.setDateFoundField(parseDate(userData.getString("foundDate")));
            cache.setCorrectedCoords(readCoordinates(userData.getObject("correctedCoordinates")));
            cache.setFavorited(userData.getBoolean("isFavorited"));
            if (!userData.isNull("note")) {
                cache.setNoteRaw(userData.getString("note"));
            }
        }

        // Filled only for full results; lite results pass an empty list to saveResults.
        ArrayList<LogEntry> logs = new ArrayList<>();
        if (details.premium) {
            // Lite results call saveInternal with both flags true, and no descriptions, hints,
            // attributes, waypoints, logs or trackables are set.
            cache.saveInternal(db, stats, true, true);
        } else {
            cache.setShortDesc(orEmpty(item.getString("shortDescription")));
            cache.setLongDesc(orEmpty(item.getString("longDescription")));
            cache.setHint(orEmpty(item.getString("hints")));

            // Attributes carry only their id and on flag here; the names come from
            // GetAttributeTypes.
            JsonArrayReader attributes = item.getArray("attributes");
            for (int i = 0; i < attributes.elementCount(); i++) {
                JsonReader2 element = attributes.getElement(i);
                CacheAttribute attribute = new CacheAttribute();
                attribute.setAttributeId(element.getInt("id"));
                attribute.setOn(element.getBoolean("isOn"));
                cache.addAttribute(attribute);
            }
            JsonArrayReader waypoints = item.getArray("additionalWaypoints");
            for (int i = 0; i < waypoints.elementCount(); i++) {
                JsonReader2 element = waypoints.getElement(i);
                Waypoint waypoint = new Waypoint();
                waypoint.setCode(element.getString("referenceCode"));
                waypoint.setDescription(orEmpty(element.getString("name")));
                waypoint.setComment(orEmpty(element.getString("description")));
                waypoint.getWptype().setType(element.getString("typeName"));
                waypoint.setCoordinates(readCoordinates(element.getObject("coordinates")));
                cache.addWaypoint(waypoint);
            }
            JsonArrayReader logList = item.getArray("geocacheLogs");
            for (int i = 0; i < logList.elementCount(); i++) {
                LogEntry log = readLog(logList.getElement(i));
                logs.add(log);
                // Each log goes both on the cache and into logs, which saveResults links to the
                // query.
                cache.addLog(log);
            }
            JsonArrayReader trackables = item.getArray("trackables");
            for (int i = 0; i < trackables.elementCount(); i++) {
                cache.addTravelbug(readTrackable(trackables.getElement(i)));
                if (stats != null) {
                    stats.addTrackable();
                }
            }
            cache.save(db, stats);
        }

        // Results are linked only to a stored query, one with a non-zero id.
        Query query = details.location;
        if (query != null && query.getQueryId() != 0) {
            query.saveResults(db, cache.getCacheId(), logs);
        }
        // The tour is found by using the query's URL as its reference code, which relies on
        // details.location being set for GetGeoTourCaches.
        if (method == ApiMethod.GetGeoTourCaches) {
            Geotour geotour = Geotour.findByReferenceCode(db, query.getUrl());
            if (geotour != null) {
                Geotour.linkCache(db, geotour.getGeotourId(), cache.getCacheId());
            }
        }
    }

    /**
     * Builds a log with its finder and images; nothing is saved, so callers save or keep it.
     */
    private LogEntry readLog(JsonReader2 item) {
        LogEntry log = new LogEntry();
        String referenceCode = item.getString("referenceCode");
        log.setGcCode(referenceCode);
        log.setGsId(DateUtils.codeToId(referenceCode));
        log.setText(orEmpty(item.getString("text")));
        log.setEncrypted(item.getBoolean("isEncoded"));
        log.setDate(parseDate(item.getString("loggedDate")));
        JsonReader2 type = item.getObject("geocacheLogType");
        if (type != null) {
            log.setType(LogType.fromCode(type.getInt("id")));
        }
        if (!item.isNull("owner")) {
            log.setFinder(readUser(item.getObject("owner")));
        }
        log.setCoords(readCoordinates(item.getObject("updatedCoordinates")));
        JsonArrayReader images = item.getArray("images");
        for (int i = 0; i < images.elementCount(); i++) {
            LogImage2 image = new LogImage2();
            readImage(image, images.getElement(i));
            log.addImage(image);
        }
        return log;
    }

    /**
     * Builds a trackable with owner, holder, images and logs without saving it.
     */
    private Travelbug readTrackable(JsonReader2 item) throws Exception {
        Travelbug tb = new Travelbug();
        String referenceCode = item.getString("referenceCode");
        tb.setRef(referenceCode);
        tb.setGsId(DateUtils.codeToId(referenceCode));
        tb.setName(orEmpty(item.getString("name")));
        tb.setDescription(orEmpty(item.getString("description")));
        tb.setGoal(orEmpty(item.getString("goal")));
        tb.setInCollection(item.getBoolean("inHolderCollection"));
        tb.setArchived(item.getBoolean("isMissing"));
        // Converts kilometres to metres, e.g. 12.345 becomes 12345; the cast truncates.
        tb.setMeters((long) (item.getDouble("kilometersTraveled") * 1000));
        tb.setCreatedDate(parseDate(item.getString("releasedDate")));
        if (!item.isNull("owner")) {
            tb.setOriginalOwner(readUser(item.getObject("owner")));
        }
        if (!item.isNull("holder")) {
            tb.setCurrentOwner(readUser(item.getObject("holder")));
        }
        String cacheCode = item.getString("currentGeocacheCode");
        if (cacheCode != null) {
            tb.setGcCode(cacheCode);
            // The stored cache is looked up by code so the trackable links by local id; the code
            // itself is kept either way.
            Geocache cache = Geocache.findByGcCode(db, cacheCode);
            if (cache != null) {
                tb.setCacheId(cache.getCacheId());
            }
        }
        JsonArrayReader images = item.getArray("images");
        for (int i = 0; i < images.elementCount(); i++) {
            TravelBugEvent image = new TravelBugEvent();
            readImage(image, images.getElement(i));
            tb.addImage(image);
        }
        JsonArrayReader logs = item.getArray("trackableLogs");
        for (int i = 0; i < logs.elementCount(); i++) {
            tb.addLog(readTrackableLog(logs.getElement(i)));
        }
        return tb;
    }

    private TravelbugLog readTrackableLog(JsonReader2 item) {
        TravelbugLog log = new TravelbugLog();
        log.setGsIdFromString(item.getString("referenceCode"));
        if (!item.isNull("geocacheCode")) {
            // A stored cache is joined by its local id; another keeps the number of its code
            Geocache cache = Geocache.findByGcCode(db, item.getString("geocacheCode"));
            if (cache != null) {
                log.setCacheId(cache.getCacheId());
            } else {
                log.setCacheIdFromString(item.getString("geocacheCode"));
            }
        }
        log.setText(orEmpty(item.getString("text")));
        log.setEncoded(item.getBoolean("isRot13Encoded"));
        if (!item.isNull("owner")) {
            log.setUser(readUser(item.getObject("owner")));
        }
        JsonReader2 type = item.getObject("trackableLogType");
        if (type != null) {
            log.setLogType(LogType.fromCode(type.getInt("id")));
        }
        log.setDateCreated(parseDate(item.getString("loggedDate")));
        log.setCoordinates(readCoordinates(item.getObject("coordinates")));
        return log;
    }

    /**
     * Saves the sponsor first so its id can go on the tour, then saves the tour inside one change
     * of the route store.
     */
    private void saveGeotour(JsonReader2 item) throws Exception {
        Geotour geotour = new Geotour();
        geotour.setReferenceCode(item.getString("referenceCode"));
        geotour.setName(orEmpty(item.getString("name")));
        geotour.setDescription(orEmpty(item.getString("description")));
        geotour.setLocation(readCoordinates(item.getObject("postedCoordinates")));
        geotour.setGeocacheCount(item.getInt("geocacheCount"));
        geotour.setUrl(item.getString("url"));
        geotour.setCoverImageUrl(item.getString("coverImageUrl"));
        geotour.setLogoImageUrl(item.getString("logoImageUrl"));
        geotour.setFavoritePoints(item.getInt("favoritePoints"));
        JsonReader2 sponsorItem = item.getObject("sponsor");
        if (sponsorItem != null) {
            Sponsor sponsor = new Sponsor();
            sponsor.setReferenceCode(sponsorItem.getString("referenceCode"));
            sponsor.setName(sponsorItem.getString("name"));
            sponsor.setRelatedWebPage(sponsorItem.getString("relatedWebPage"));
            sponsor.setRelatedWebPageText(sponsorItem.getString("relatedWebPageText"));
            sponsor.save(db);
            geotour.setSponsorId(sponsor.getId());
        }
        // The geotour list and page observe the route store
        app.getRouteStore().beginChange();
        // A save returning true is recorded as an insert, and false as an update of the same id.
        if (geotour.save(db)) {
            app.getRouteStore().recordInsert(geotour.getGeotourId());
        } else {
            app.getRouteStore().recordUpdate(geotour.getGeotourId());
        }
        // Sent after recording, so observers see the single change.
        app.getRouteStore().notifyChanged();
    }

    /**
     * A user object: referenceCode, username and avatarUrl. Users read earlier in the run are
     * reused.
     */
    private User readUser(JsonReader2 item) {
        String referenceCode = item.getString("referenceCode");
        // A user without a reference code is never pooled, so each such object gives a new User.
        User user = referenceCode == null ? null : userPool.get(referenceCode);
        if (user == null) {
            // Otherwise the user is found or created by reference code and pooled, so later
            // objects in this run get the same instance.
            user = referenceCode == null ? new User() : User.findOrCreateByGsId(db, referenceCode);
            if (referenceCode != null) {
                userPool.put(referenceCode, user);
            }
        }
        // Only fields that are present overwrite, so a later sparse object, like a log owner, does
        // not blank counts set from a full profile.
        if (!item.isNull("username")) {
            user.setName(item.getString("username"));
        }
        if (!item.isNull("findCount")) {
            user.setFindCount(item.getInt("findCount"));
        }
        if (!item.isNull("hideCount")) {
            user.setHideCount(item.getInt("hideCount"));
        }
        return user;
    }

    /**
     * An image object: referenceCode, description, url, thumbnailUrl and largeUrl. Nothing is
     * downloaded here.
     */
    private void readImage(LogImage<?> image, JsonReader2 item) {
        image.setGuid(item.getString("referenceCode"));
        image.setDescription(orEmpty(item.getString("description")));
        // The url is always set, even when null; the thumb and large urls are set only when
        // present.
        image.setUrl(app, false, item.getString("url"));
        if (!item.isNull("thumbnailUrl")) {
            image.setThumbUrl(app, false, item.getString("thumbnailUrl"));
        }
        if (!item.isNull("largeUrl")) {
            image.setMobileUrl(app, false, item.getString("largeUrl"));
        }
    }

    /**
     * A coordinates object {latitude, longitude} in degrees, packed as microdegrees; missing gives 0.
     */
    private static long readCoordinates(JsonReader2 coords) {
        if (coords == null) {
            return 0L;
        }
        // For example, latitude 47.5 becomes 47500000 and longitude -122.25 becomes -122250000
        // before packing; the cast truncates toward zero.
        return GeoUtils.pack((int) (coords.getDouble("latitude") * 1E6), (int) (coords.getDouble("longitude") * 1E6));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads "2011-03-05T14:07:09.123Z", "2011-03-05T14:07:09" or "2011-03-05" as UTC. Fractions and
     * zone are ignored. Null or fewer than three fields give 0.
     */
    static long parseDate(String dateTime) {
        if (dateTime == null) {
            return 0L;
        }
        // Splits on every non-digit, so "2011-03-05T14:07:09.123Z" gives 2011, 03, 05, 14, 07, 09,
        // 123. Only the first six numbers are used, and split drops the trailing empty field.
        String[] fields = dateTime.split("\\D");
        if (fields.length < 3) {
            return 0L;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clears all fields so milliseconds and the current time do not leak into the result.
        calendar.clear();
        // Months count from 0, so 03 becomes 2 for March; missing time fields give midnight.
        calendar.set(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]) - 1, Integer.parseInt(fields[2]),
                fields.length > 3 ? Integer.parseInt(fields[3]) : 0,
                fields.length > 4 ? Integer.parseInt(fields[4]) : 0,
                fields.length > 5 ? Integer.parseInt(fields[5]) : 0);
        return calendar.getTimeInMillis();
    }
}
