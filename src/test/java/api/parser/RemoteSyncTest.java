/*
 * Runs the app's web API jobs end to end under Robolectric, against the stub ApiServer. Each test
 * starts the server, writes its address into the api_server preference, launches MainActivity and
 * signs in through the same code exchange the login button starts. The static helpers serve,
 * pointAt, startWithServer, signIn and saveDraftWithPhoto are also used by other test classes.
 * Their order matters: the server must be running and the preference written before the sync
 * component sends any request. Results are checked in the local database that the jobs fill, not
 * in the server's raw answers.
 */
package api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.cache.db.DatabaseWrapper;
import app.cache.model.CacheSize;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** The web API jobs through RemoteSync as MainApplication creates it, against stubs/server/ApiServer. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncTest {

    /**
     * Set anew before every test. sync and db are the application's own instances, so what the
     * tests read back is exactly what the app's jobs wrote.
     */
    private MainApplication app;
    private RemoteSync sync;
    private DatabaseWrapper db;

    @Before
    public void startAppAndServer() throws Exception {
        // The server is started and its address stored before the download manager and the
        // database are fetched from the app.
        app = startWithServer();
        sync = app.getDownloadManager();
        db = app.getDatabase();
    }

    @After
    public void stopServer() {
        // Runs after every test, whether it passed or failed, so no stub server outlives its test.
        ApiServer.stop();
    }

    /** Starts the server on its data set, points the app's api_server setting at it and launches MainActivity. */
    static MainApplication startWithServer() throws Exception {
        MainApplication app = serve();
        // The list tab, so the start does not wait on the map
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lasttab", "list").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs the work those steps posted, so the app is settled when the helper returns.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** A found-it draft for the cache with one photo, saved as LogEditDialog saves it. */
    public static LogEntry saveDraftWithPhoto(MainApplication app, DatabaseWrapper db, Geocache cache, String text)
            throws Exception {
        LogEntry draft = new LogEntry();
        draft.setCacheId(cache.getCacheId());
        // A gsId of -1 gives the entry no server id; after syncAll the test expects the draft
        // count to fall to zero.
        draft.setGsId(-1L);
        draft.setType(LogType.FoundIt);
        draft.setText(text);
        draft.setDate(System.currentTimeMillis());
        LogImage2 photo = new LogImage2();
        photo.setGuid("draft-photo");
        photo.setDescription("The box");
        photo.setUrl(app, false, "file:///draft-photo.png");
        // The photo's file has to exist at its primary path for the upload. The parent folders are
        // created first, then a small 40 by 30 PNG is written there.
        new File(photo.getPrimaryPath()).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo.getPrimaryPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        draft.addImage(photo);
        draft.save(db);
        return draft;
    }

    /** Starts the server on its data set and points the app's api_server setting at it. */
    public static MainApplication serve() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // start returns the port the server listens on, and that port becomes the api_server
        // address.
        pointAt(app, ApiServer.start("stubs/server/data.gpx", 0));
        return app;
    }

    public static void pointAt(MainApplication app, int port) {
        // commit writes the setting synchronously rather than in the background, so a request made
        // right after this call already sees the new address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", "http://127.0.0.1:" + port).commit();
    }

    /** The login button's path: the sign-in page redirects with code and state, which are exchanged for a token. */
    static void signIn(MainApplication app) throws Exception {
        RemoteSync sync = app.getDownloadManager();
        // With no session, flushCache starts the sign-in flow; the test reads the authenticate
        // activity it started instead of showing it.
        sync.flushCache();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("authenticate", intent.getAction());
        // The test plays the browser here: it fetches the sign-in page itself and follows its
        // first link, which carries the code and the state.
        HttpURLConnection con = (HttpURLConnection) new URL(intent.getStringExtra("authenticateUrl")).openConnection();
        String page;
        try (InputStream in = con.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        // The href escapes & as &amp;, which must be undone before the query parameters can be
        // read.
        Uri redirect = Uri.parse(link.group(1).replace("&amp;", "&"));
        // With its query removed, the link must equal the redirect address the app expects, so a
        // server that redirects anywhere else fails at this step.
        assertEquals(intent.getStringExtra("redirectUrl"), redirect.buildUpon().clearQuery().build().toString());
        // The code verifier comes from the intent the app started, so the exchange succeeds only
        // when the app and the server are in the same sign-in flow.
        assertTrue(sync.getErrorMessage(), sync.authenticate(redirect.getQueryParameter("code"),
                redirect.getQueryParameter("state"), intent.getStringExtra("codeVerifier")));
    }

    /** The query's filters reach the server: the size Small (code 8) and a published window as ISO dates. */
    @Test
    public void searchSendsSizeAndPublishedFilters() throws Exception {
        signIn(app);
        Query query = new Query(QueryType.Query);
        query.setSearchType(Query.SearchType.PointRadius);
        // Coordinates are packed from millionths of a degree, the same scale that
        // CoordinateParserTest checks.
        query.setCenter(GeoUtils.pack(52516270, 13377700));
        query.setRadius(20000);
        query.addSize(CacheSize.Small.getCode());
        query.setPublishedBetween(true);
        // Date.UTC counts years from 1900 and months from zero, so the window covers two whole
        // years.
        query.setPublishedFrom(Date.UTC(116, 0, 1, 0, 0, 0));
        query.setPublishedTo(Date.UTC(118, 0, 1, 0, 0, 0));
        assertTrue(sync.getErrorMessage(), sync.searchGeocaches(query, null, System.currentTimeMillis()));
        // GC1A002 must be stored while GC1A006 and GC1A001 must not; the server's answer is judged
        // by what it put into the database.
        assertNotNull(Geocache.findByGcCode(db, "GC1A002"));
        assertNull(Geocache.findByGcCode(db, "GC1A006"));
        assertNull(Geocache.findByGcCode(db, "GC1A001"));
    }

    /** A draft with a photo and a trackable drop is uploaded; the server then returns the log with its photo. */
    @Test
    public void uploadsALogDraftThatTheServerThenReturns() throws Exception {
        signIn(app);
        Query refresh = new Query(QueryType.RefreshCache);
        refresh.setCacheCodes("GC1A003");
        // The cache is fetched first so that the draft and the trackable drop can refer to its
        // local id.
        assertTrue(sync.refreshGeocache(refresh, null, System.currentTimeMillis()));
        Geocache cache = Geocache.findByGcCode(db, "GC1A003");
        LogEntry draft = saveDraftWithPhoto(app, db, cache, "Found it with\nthe kids");
        // The trackable in the user's hands is dropped into the cache with the same upload
        assertTrue(sync.syncUsersTrackables(new Query(QueryType.Query)));
        // syncUsersTrackables stored the trackables held by user PR1A04; the first of them is
        // dropped into the cache.
        Travelbug coin = Travelbug.findByCurrentOwner(db, User.getUserByGsId(db, "PR1A04").getId(), 10).get(0);
        TravelbugLog drop = new TravelbugLog();
        drop.setTravelbugId(coin.getId());
        drop.setCacheId(cache.getCacheId());
        drop.setGsId(-1);
        drop.setLogType(LogType.DroppedOff);
        drop.setText("Dropped off");
        drop.setDateCreated(System.currentTimeMillis());
        drop.save(db);
        // Only the log counts as a draft here; the drop is checked separately below through
        // findUnsynced.
        assertEquals(1, LogEntry.loadDrafts(db, 0L, 10).size());

        // One UploadLogs pass has to send the draft with its photo and the trackable log together.
        sync.syncAll(new Query(QueryType.UploadLogs));
        assertEquals(sync.getErrorMessage(), 0, LogEntry.loadDrafts(db, 0L, 10).size());
        assertEquals(0, TravelbugLog.findUnsynced(db, 10).size());
        // After the upload, the trackable is listed in the cache under its reference.
        assertEquals("TB1A02", Travelbug.findByCacheId(db, cache.getCacheId(), 10).get(0).getRef());

        // The local logs are deleted so that the log read back below can only come from the
        // server's copy.
        LogEntry.deleteLogsForCache(db, cache.getCacheId());
        assertTrue(sync.refreshGeocache(refresh, null, System.currentTimeMillis()));
        LogEntry newest = LogEntry.loadForCache(db, 0L, cache.getCacheId(), 10).get(0);
        assertEquals("Found it with\nthe kids", newest.getText());
        assertFalse(newest.isDraft());
        ArrayList<LogImage2> photos = newest.loadImages(db, 10);
        assertEquals(1, photos.size());
        assertEquals("The box", photos.get(0).getDescription());
    }
}
