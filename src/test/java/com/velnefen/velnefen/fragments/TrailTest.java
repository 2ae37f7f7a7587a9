/*
 * Drives a full trail through the app under Robolectric: starting from the map menu, recording
 * three simulated GPS fixes, stopping, listing and sharing as GPX. The test advances the main
 * looper and the shadow clock between fixes, so the recorder sees well-spaced, fresh locations. It
 * polls with waitFor for each asynchronous step, since the service and fragments react on later
 * looper turns. The owned purchase it grants is static BillingClient state, which noPurchases
 * resets after every test. The final checks read the exported file and confirm every fix and the
 * escaped name.
 */
package com.velnefen.velnefen.fragments;

import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Trail;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.dialogs.WaypointTest;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

/** Trails: recorded from location fixes, listed, shared as GPX. */
@RunWith(RobolectricTestRunner.class)
public class TrailTest {

    /**
     * Fixed once per class load, so fix times are START plus the shadow clock's elapsed time and
     * grow exactly as the clock is advanced.
     */
    private static final long START = System.currentTimeMillis();

    /**
     * Three fixes, each a few tens of metres from the last; the expected point count is
     * FIXES.length.
     */
    private static final double[][] FIXES = {{52.520000, 13.405000}, {52.520500, 13.405600}, {52.521000, 13.406200}};

    @After
    public void noPurchases() {
        // Clears the purchase granted in the test, so later tests start with none owned.
        BillingClient.setOwnedPurchases(null);
    }

    /** The context menu item the list hands to onContextItemSelected for its first child. */
    private static MenuItem contextItem(int id, ExpandableListView list) {
        // Packs group 0, child 0, which is where the recorded trail appears in the trail list.
        ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
                list, ExpandableListView.getPackedPositionForChild(0, 0), 0);
        // Any other MenuItem method returns null, so the fragment must call only getItemId and
        // getMenuInfo; a method returning a primitive would fail when null is unboxed.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? id
                        : "getMenuInfo".equals(method.getName()) ? info : null);
    }

    private static void feed(LocationManager lm, double[] fix) {
        // The fixes come a few seconds apart (the track listener asks for one a second at most).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fix[0]);
        location.setLongitude(fix[1]);
        location.setAccuracy(5);
        // Fix times 3 s apart, as the clock is advanced, whatever the real time between feeds.
        location.setTime(START + TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()));
        // Matches the fix's age to the shadow clock, so it counts as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to every listener registered with the manager.
        shadowOf(lm).simulateLocation(location);
    }

    @Test
    public void recordedTrailIsSharedAsGpxHoldingItsPoints() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSettings().setIntPref("trailmintime", 1);
        // Grants an owned "tracks" purchase for this test only.
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("tracks", "token-tracks", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true)));
        app.startSessionRefresh();
        MainActivity activity = WaypointTest.launchWithGpx("/gpx/two-caches.gpx").get();
        DatabaseWrapper db = activity.getDatabase();
        MainService service = HostApplication.service.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_map);
        // waitFor polls the condition until it holds, letting queued fragment transactions run.
        waitFor(() -> AppDriver.tabFragment(activity, R.id.tab_map).isResumed());
        Fragment map = AppDriver.tabFragment(activity, R.id.tab_map);

        // Record: the map starts the trail, MainService records it from the fixes it is fed.
        assertTrue(map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_recordstart)));
        // The trail object appears asynchronously after the start command.
        waitFor(() -> service.getTrail() != null);
        HostApplication.runStartedServices();
        Trail recording = service.getTrail();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The recording loop asks for track fixes from the main thread.
        waitFor(() -> shadowOf(lm).getLocationUpdateListeners().stream()
                .anyMatch(listener -> listener.getClass().getSimpleName().equals("TrackListener")));
        // Each fix must be stored before the next is fed; for example, after the second feed the
        // loop waits for 2 points.
        for (int i = 0; i < FIXES.length; i++) {
            feed(lm, FIXES[i]);
            final int count = i + 1;
            waitFor(() -> recording.getPoints(db).size() >= count);
        }
        // Exactly three points: no fix was dropped or stored twice.
        assertEquals(FIXES.length, recording.getPoints(db).size());
        // While it records, MainService runs in the foreground with the trail notification.
        HostApplication.runStartedServices();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A walk longer than the wake lock's 10 minutes still ends cleanly.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        // Stops after the clock has moved 11 minutes past the last fix.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_recordstop));
        waitFor(() -> service.getTrail() == null);
        // waitFor returns whether the condition came true, and "TrailInProgress" must drop to 0
        // once recording ends.
        assertTrue(waitFor(() -> app.getSettings().getIntPref("TrailInProgress", -1) == 0));
        // The ampersand is there to test XML escaping in the export.
        recording.setName("Walk & talk");
        recording.save(db);

        // The trail list shows it; sharing it as GPX writes exports/track.gpx and opens a chooser.
        Fragment listHost = activity.getSupportFragmentManager().findFragmentById(R.id.tab_list);
        // Switches the list tab to trails through its current primary navigation fragment.
        listHost.getChildFragmentManager().getPrimaryNavigationFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_select_trails));
        waitFor(() -> listHost.getChildFragmentManager().getPrimaryNavigationFragment() instanceof TrailListFragment);
        TrailListFragment trails = (TrailListFragment) listHost.getChildFragmentManager().getPrimaryNavigationFragment();
        // The adapter is filled asynchronously, so wait for at least one group.
        waitFor(() -> trails.getListAdapter() != null && trails.getListAdapter().getGroupCount() > 0);
        assertEquals(recording.getName(), ((Trail) trails.getListAdapter().getChild(0, 0)).getName());
        // Clears earlier started activities so the next one peeked is the share chooser.
        shadowOf(app).clearNextStartedActivities();
        // Item id 19 with the menu info for child (0, 0) shares the recorded trail.
        trails.onContextItemSelected(contextItem(19, trails.getListView()));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the file as a content Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velnefen.fileprovider", stream.getAuthority());
        // The export is read from disk, not through the Uri.
        String gpx = new String(Files.readAllBytes(Paths.get(MainApplication.storageDir + "exports/track.gpx")), "UTF-8");
        for (double[] fix : FIXES) {
            // Coordinates must appear as Double.toString prints them; for example, 52.520000
            // becomes "52.52".
            assertTrue(gpx, gpx.contains("<trkpt lat=\"" + fix[0] + "\" lon=\"" + fix[1] + "\">"));
        }
        // The name is escaped, so the file stays valid XML
        assertTrue(gpx, gpx.contains("<name>Walk &amp; talk</name>"));
    }
}
