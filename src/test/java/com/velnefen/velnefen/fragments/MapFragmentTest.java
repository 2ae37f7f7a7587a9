/*
 * Drives the map tab as a user would, with native graphics so that drawn pixels can be checked.
 * Before each test the fixture's two caches are imported, location is granted, the app is launched
 * and the map tab is opened, and the tab's view and CacheMapView are kept in fields.
 * startWithCaches, tabFragment and feed are also used by CompassFragmentTest. The tests cover
 * markers, zoom and navigation; actions sent from other screens to the map; and the map's menus,
 * including purchases and a query against the API server. After each test the purchases are
 * cleared and the server is stopped.
 */
package com.velnefen.velnefen.fragments;

import api.parser.RemoteSyncTest;

import static com.velnefen.velnefen.fragments.AppDriver.idle;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import api.parser.RemoteSync;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Geotour;
import app.cache.model.Route;
import app.cache.model.Trail;
import app.cache.model.TrailPoint;
import app.cache.model.Waypoint;
import app.cache.util.GeoUtils;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainNavigator;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.map.CacheMapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ApiServer;

/** The map tab from the app's start: markers, own position, zoom, navigation and the actions sent to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {

    /** Between the two caches of the fixture, about 1 km from each. */
    static final long POSITION = GeoUtils.pack(52518150, 13391350);

    /**
     * All these fields are set again by startOnTheMapTab before each test.
     */
    private MainApplication app;
    private DatabaseWrapper db;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;
    private CacheMapView mapView;

    /** Imports the fixture's caches, grants location, starts the app and opens the map tab. */
    static ActivityController<MainActivity> startWithCaches() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Location permission is granted before the launch, so follow-me can start updates without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fixture is copied from the classpath into a file under storageDir, because the
        // importer is given a directory path on disk.
        File dir = new File(MainApplication.storageDir, "gpx");
        dir.mkdirs();
        try (InputStream in = MapFragmentTest.class.getResourceAsStream("/gpx/two-caches.gpx");
             FileOutputStream out = new FileOutputStream(new File(dir, "two-caches.gpx"))) {
            in.transferTo(out);
        }
        // The import runs on the test thread before the activity exists, so the caches are in the
        // database when the app first loads.
        new GpxImporter(HostApplication.service.get(), app.getDatabase(), "Bob", System.currentTimeMillis(), new ImportStats())
                .importFile(dir.getPath(), false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // idle runs the work the launch posted, so the tabs and their fragments exist when the
        // caller reads them.
        idle();
        return controller;
    }

    /**
     * The container fragment carries the tab's id, and its child manager's primary navigation
     * fragment is the screen the tab shows.
     */
    static Fragment tabFragment(MainActivity activity, int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(tab).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The fragment of the tab, null while another tab is selected. */
    static Fragment shownFragment(MainActivity activity, int tab) {
        // The tab is not switched here, so waitFor can poll this without changing what is on
        // screen.
        if (((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId() != tab) {
            return null;
        }
        return activity.getSupportFragmentManager().findFragmentById(tab).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** A fix as Android's location manager hands it to the app. */
    static void feed(long coordinates) {
        feed(coordinates, 0);
    }

    static void feed(long coordinates, float speed) {
        // The fix is made like a real GPS fix, then delivered to the app's listeners by
        // simulateLocation.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Speed is set only when it is positive, so a zero call leaves the fix with no speed at
        // all.
        if (speed > 0) {
            location.setSpeed(speed);
        }
        // Coordinates are packed in millionths of a degree, so POSITION's 52518150 becomes
        // 52.51815°.
        location.setLatitude(GeoUtils.latitudeOf(coordinates) / 1E6);
        location.setLongitude(GeoUtils.longitudeOf(coordinates) / 1E6);
        location.setAccuracy(5);
        // The current time is used so the fix is fresh when the app receives it.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // idle runs the listener callbacks, so the map and compass have taken the fix when feed
        // returns.
        idle();
    }

    @Before
    public void startOnTheMapTab() throws Exception {
        controller = startWithCaches();
        activity = controller.get();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        db = app.getDatabase();
        root = tabFragment(activity, R.id.tab_map).getView();
        // The map view is the first child of view_frame; CompassFragmentTest finds its dial the
        // same way.
        mapView = (CacheMapView) ((ViewGroup) root.findViewById(R.id.view_frame)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsMarkersAroundThePositionAndNavigatesToACache() throws Exception {
        // Follow me starts the location updates; the map then follows the fixes.
        root.findViewById(R.id.button_followme).performClick();
        idle();
        // walking: the heading would come from the track, which has no heading yet
        feed(POSITION, 1.5f);
        // The map centre must lie within 2 of the fix, as GeoUtils.distance measures it.
        assertTrue(GeoUtils.distance(mapView.getCenterCoordinate(), POSITION) < 2);
        int zoom = mapView.getZoomLevel();
        // Each click moves exactly one level, so a start at 15 would go to 12 after three
        // zoom-outs and back to 13 after one zoom-in.
        for (int i = 0; i < 3; i++) {
            root.findViewById(R.id.button_zoomout).performClick();
        }
        assertEquals(zoom - 3, mapView.getZoomLevel());
        root.findViewById(R.id.button_zoomin).performClick();
        assertEquals(zoom - 2, mapView.getZoomLevel());

        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        Geocache gate = Geocache.findByGcCode(db, "GC4D5E6");
        assertTrue(mapView.getVisibleCaches().contains(tower.getCacheId()));
        assertTrue(mapView.getVisibleCaches().contains(gate.getCacheId()));
        // The screen as a picture: the markers and the own position are drawn where they belong.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // written to the build folder, beside test-classes
        File png = new File(new File(MapFragmentTest.class.getResource("/gpx").toURI()).getParentFile().getParentFile(), "map.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The zoom buttons show their worded images
        assertNotNull(((ImageButton) root.findViewById(R.id.button_zoomin)).getDrawable());
        assertNotNull(((ImageButton) root.findViewById(R.id.button_zoomout)).getDrawable());
        // A pixel two steps in from the bottom-left corner is taken as the empty map's colour.
        int background = screen.getPixel(2, root.getHeight() - 2);
        for (long point : new long[]{tower.getCoordinates(), gate.getCoordinates(), POSITION}) {
            // beside the crosshair through the centre
            Pair<Float, Float> p = mapView.getScreenPixels(point);
            // Each marker and the own position must change the pixel 4 steps right and down of its
            // screen point.
            assertNotEquals(background, screen.getPixel(Math.round(p.first) + 4, Math.round(p.second) + 4));
        }

        // "Navigate" as the details page sends it: the distance shows, the target lies ahead (up).
        activity.getMainController().confirmNavigateCache(tower);
        assertTrue(waitFor(() -> "GC1A2B3".equals(HostApplication.service.get().getQueryText())));
        // This fix is 50 millionths of a degree north of POSITION.
        feed(GeoUtils.pack(52518200, 13391350));
        assertTrue(waitFor(() -> shown(R.id.text_distance) && text(R.id.text_distance).length() > 0));
        // The expected text comes from the model for the same fix, so the test doesn't depend on
        // the distance format.
        tower.updateDistance(GeoUtils.pack(52518200, 13391350));
        assertEquals(tower.getDistanceText(), text(R.id.text_distance));
        // Screen y grows downward, so the tower drawn at least 50 pixels above the position means
        // it lies ahead.
        assertTrue(mapView.getScreenPixels(tower.getCoordinates()).second < mapView.getScreenPixels(POSITION).second - 50);
        // The time to target arrives as the clock time of arrival.
        MapFragment map = (MapFragment) shownFragment(activity, R.id.tab_map);
        // The argument is an absolute clock time 125 seconds from now, which shows as 2 whole
        // minutes.
        map.setTimeToTarget(System.currentTimeMillis() + 125_000);
        assertEquals("2 min", text(R.id.text_time_to_target));
    }

    @Test
    public void actionsFromOtherScreensShowTheirPointsAndPanels() throws Exception {
        MainNavigator navigator = activity.getMainController();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        Geocache gate = Geocache.findByGcCode(db, "GC4D5E6");
        Waypoint parking = Waypoint.findByCode(db, "PK4D5E6");

        // Showing a cache centres the map on it and opens the info panel with its name.
        navigator.showCacheOnMap(tower);
        assertTrue(waitFor(() -> shown(R.id.cache_info)));
        assertEquals("Fernsehturm Cache", text(R.id.cache_name));
        assertTrue(GeoUtils.distance(mapView.getCenterCoordinate(), tower.getCoordinates()) < 2);
        // The info panel opens the cache's details page.
        root.findViewById(R.id.cache_info).performClick();
        assertTrue(waitFor(() -> shownFragment(activity, R.id.tab_details) instanceof CacheDetailFragment));

        // The waypoint panel shows the waypoint's comment and the name of the cache it belongs to.
        navigator.showWaypoint(parking);
        assertTrue(waitFor(() -> shown(R.id.waypoint_info) && shown(R.id.waypoint_cache_name)));
        assertEquals("Park here", text(R.id.waypoint_comment));
        assertEquals(gate.getName(), text(R.id.waypoint_cache_name));
        root.findViewById(R.id.waypoint_info).performClick();
        assertTrue(waitFor(() -> shownFragment(activity, R.id.tab_details) instanceof WayPointDetailFragment));

        long point = GeoUtils.pack(52510000, 13400000);
        // The first text is shown as the panel's short text, and the map centres on the point.
        navigator.showCoordinates(point, "Alexanderplatz", "10178 Berlin");
        assertTrue(waitFor(() -> shown(R.id.coordinate_info)));
        assertEquals("Alexanderplatz", text(R.id.coord_shorttext));
        assertTrue(GeoUtils.distance(mapView.getCenterCoordinate(), point) < 2);
        // A place search, as the search item sends it, centres the map on the place found.
        shadowOf(activity).clickMenuItem(R.id.menu_map_search_places);
        // The search query arrives as a new ACTION_SEARCH intent, as the system search would
        // deliver it; the place found is centred and named in the coordinate panel.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "brandenburger tor"));
        long place = GeoUtils.pack(52516300, 13377700);
        assertTrue(waitFor(() -> GeoUtils.distance(mapView.getCenterCoordinate(), place) < 2));
        assertEquals("Brandenburger Tor", text(R.id.coord_shorttext));

        // A geotour's caches: the map takes in both.
        Geotour tour = new Geotour();
        tour.setName("Mitte");
        tour.setReferenceCode("GT1");
        // The tour is saved before linking, so getGeotourId has an id to link to.
        tour.save(db);
        Geotour.linkCache(db, tour.getGeotourId(), tower.getCacheId());
        Geotour.linkCache(db, tour.getGeotourId(), gate.getCacheId());
        navigator.loadCacheListAsync(db, tour);
        assertTrue(waitFor(() -> mapView.getVisibleCaches().containsAll(List.of(tower.getCacheId(), gate.getCacheId()))));

        Trail trail = new Trail();
        // The three points are 500 millionths of a degree apart going north, so the centre of
        // 52500000 to 52501000 is 52500500, where the map must settle.
        trail.reset();
        trail.setName("Walk");
        trail.save(db);
        for (int i = 0; i < 3; i++) {
            TrailPoint trailPoint = new TrailPoint(GeoUtils.pack(52500000 + i * 500, 13300000), 0);
            trail.addPoint(trailPoint);
            trailPoint.save(db);
        }
        navigator.showTrail(trail);
        assertTrue(waitFor(() -> GeoUtils.distance(mapView.getCenterCoordinate(), GeoUtils.pack(52500500, 13300000)) < 2));

        Route route = new Route();
        route.setName("Both gates");
        route.save(db, false);
        route.addCache(db, tower);
        route.addCache(db, gate);
        navigator.showRoute(route);
        // The route panel must show the route's name and a non-empty distance for the two caches
        // added.
        assertTrue(waitFor(() -> shown(R.id.route_info) && text(R.id.route_distance).length() > 0));
        assertEquals("Both gates", text(R.id.route_name));
    }

    /** Signs in at the stand-in web API server, as the login button's page does, and loads the profile. */
    static void signIn(MainApplication app) throws Exception {
        // flushCache is what starts the sign-in. Its "authenticate" intent carries the page URL
        // and the code verifier. Other started intents are skipped, and if the queue runs out
        // first the loop throws.
        RemoteSync sync = app.getDownloadManager();
        sync.flushCache();
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!"authenticate".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        HttpURLConnection con = (HttpURLConnection) new URL(intent.getStringExtra("authenticateUrl")).openConnection();
        String page;
        try (InputStream in = con.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href on the returned page is the redirect; its &amp; is unescaped before code
        // and state are read from it.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        Uri redirect = Uri.parse(link.group(1).replace("&amp;", "&"));
        assertTrue(sync.authenticate(redirect.getQueryParameter("code"), redirect.getQueryParameter("state"),
                intent.getStringExtra("codeVerifier")));
        // The profile sync follows authentication, so later queries run as a signed-in user.
        assertTrue(sync.syncYourProfile());
    }

    /**
     * Waits for a dialog by tag. The result of waitFor isn't checked, so if the tag never appears
     * this returns null.
     */
    private DialogFragment dialog(String tag) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @After
    public void unpaidAndOffline() {
        // Runs after every test, so the next one starts with no owned purchases and no server.
        BillingClient.setOwnedPurchases(null);
        ApiServer.stop();
    }

    @Test
    public void menusAddAWaypointRecordAndQueryTheMap() throws Exception {
        root.findViewById(R.id.button_followme).performClick();
        idle();
        feed(POSITION);
        // The centre after the fix is kept for the point-radius dialog later, which must still
        // show it after a zoom-out.
        long centre = mapView.getCenterCoordinate();

        // A waypoint at the map's centre is named after the nearest place the geocoder knows.
        shadowOf(activity).clickMenuItem(R.id.menu_map_addwaypoint);
        DialogFragment waypoint = dialog("WayPointEditDialog");
        assertEquals("Gendarmenmarkt", ((TextView) waypoint.getDialog().findViewById(R.id.edit_name)).getText().toString());
        waypoint.dismiss();

        // Recording is a purchase: unpaid, the purchase screen opens; paid, a trail records.
        shadowOf(activity).clickMenuItem(R.id.menu_map_recordstart);
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("purchase", gate.getAction());
        assertEquals("Tracks", gate.getStringExtra("title"));
        // The owned "tracks" purchase is registered and restored before the second click, which
        // then starts a trail.
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("tracks", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
        app.getSessionManager().restorePurchases();
        MainService service = HostApplication.service.get();
        shadowOf(activity).clickMenuItem(R.id.menu_map_recordstart);
        assertTrue(waitFor(() -> service.isTrailStarted()));
        // runStartedServices runs the service work started so far. Once the loop has run,
        // TrailInProgress holds the current trail's id.
        HostApplication.runStartedServices();
        // the recording loop has taken the trail on
        assertTrue(waitFor(() -> app.getSettings().getIntPref("TrailInProgress", 0) == service.getTrail().getId()));
        shadowOf(activity).clickMenuItem(R.id.menu_map_recordstop);
        assertTrue(waitFor(() -> !service.isTrailStarted()));

        shadowOf(activity).clickMenuItem(R.id.menu_map_search_viewport);
        DialogFragment viewport = dialog("QueryMapDialog");
        // The viewport dialog shows the map's current top-left corner, formatted as GeoUtils
        // formats coordinates.
        assertEquals(GeoUtils.formatCoordinates(mapView.getTopLeftCoordinate()),
                ((TextView) viewport.getDialog().findViewById(R.id.text_top_left)).getText().toString());
        viewport.dismiss();
        idle();

        // Point and radius, run against the web API: the caches found appear on the map.
        RemoteSyncTest.serve();
        signIn(app);
        // Zooming out leaves the centre where it is, so the dialog still shows the saved centre.
        root.findViewById(R.id.button_zoomout).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_map_search_pointradius);
        DialogFragment query = dialog("QueryMapDialog");
        assertEquals(GeoUtils.formatCoordinates(centre),
                ((TextView) query.getDialog().findViewById(R.id.text_center)).getText().toString());
        query.getDialog().findViewById(R.id.button_run).performClick();
        // The query runs as started service work, so the services are run before the test waits
        // for the cache to be stored.
        HostApplication.runStartedServices();
        assertTrue(waitFor(() -> Geocache.findByGcCode(db, "GC1A001") != null));
        int found = Geocache.findByGcCode(db, "GC1A001").getCacheId();
        // The map takes them in when it is next moved.
        root.findViewById(R.id.button_zoomin).performClick();
        assertTrue(waitFor(() -> mapView.getVisibleCaches().contains(found)));
    }
}
