/*
 * Drives the map tab's routes on five imported caches. It covers the purchase gate while unpaid,
 * creating a route, adding each cache as a leg, optimising a round tour, and the offer to continue
 * with the next cache. A "routes" purchase is set on BillingClient and picked up after a session
 * refresh, which routesPurchased polls. Legs are added in FILE_ORDER. After the optimiser runs,
 * the saved route must be exactly as long as the closed tour in RING order, and no longer than the
 * file-order path plus its closing leg. tourLength and texts support the distance checks and the
 * search of the final dialog.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.dialogs.WaypointTest.findFragment;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.billing.BillingManager;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Route;
import app.cache.util.GeoUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Routes from the map: the purchase gate, a new route, legs from the map, optimise, continue. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** The fixture's caches in file order (a zig-zag) and as the ring they lie on. */
    private static final String[] FILE_ORDER = {"GC5R001", "GC5R003", "GC5R005", "GC5R002", "GC5R004"};
    /**
     * The order the optimised round tour is expected to follow.
     */
    private static final String[] RING = {"GC5R001", "GC5R002", "GC5R003", "GC5R004", "GC5R005"};

    @After
    public void noPurchases() {
        BillingClient.setOwnedPurchases(null);
    }

    /**
     * Sums GeoUtils.distance between consecutive codes. The index (i + 1) % length wraps, so the
     * last cache links back to the first: five codes give five legs, including the last-to-first
     * leg. Every code must exist in the database, since each is looked up on each call.
     */
    private static long tourLength(DatabaseWrapper db, String[] codes) {
        long total = 0;
        for (int i = 0; i < codes.length; i++) {
            total += GeoUtils.distance(Geocache.findByGcCode(db, codes[i]).getCoordinates(),
                    Geocache.findByGcCode(db, codes[(i + 1) % codes.length]).getCoordinates());
        }
        return total;
    }

    /**
     * Collects text depth-first from a view tree, one line per TextView. Views that are neither a
     * TextView nor a ViewGroup add nothing. This lets the test search a whole dialog without
     * knowing its layout.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Reports whether the product with SKU "routes" is Purchased, and false when no such product
     * is listed.
     */
    private static boolean routesPurchased(MainApplication app) {
        for (BillingManager.Product product : app.getSessionManager().getSortedProducts()) {
            if ("routes".equals(product.getSku())) {
                return product.getState() == BillingManager.Product.PurchaseState.Purchased;
            }
        }
        return false;
    }

    @Test
    public void routeOfFiveCachesIsOptimisedSavedAndContinued() throws Exception {
        ActivityController<MainActivity> controller = WaypointTest.launchWithGpx("/routes/five-caches.gpx");
        MainActivity activity = controller.get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DatabaseWrapper db = activity.getDatabase();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_map);
        waitFor(() -> AppDriver.tabFragment(activity, R.id.tab_map).isResumed());
        Fragment map = AppDriver.tabFragment(activity, R.id.tab_map);

        // Unpaid, the routes menu opens the purchase screen.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_routes));
        // Unpaid, the routes menu starts a "purchase" intent that Robolectric only records.
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals("purchase", purchase.getAction());
        // The recorded intent is delivered to the activity by hand, which makes it show
        // PurchaseDialog.
        controller.newIntent(purchase);
        waitFor(() -> findFragment(activity, PurchaseDialog.class) != null);
        assertNotNull(findFragment(activity, PurchaseDialog.class));
        findFragment(activity, PurchaseDialog.class).dismiss();

        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("routes", "token-routes", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true)));
        // The purchase state is picked up some time after the refresh starts, so routesPurchased
        // is polled rather than read once.
        app.startSessionRefresh();
        waitFor(() -> routesPurchased(app));

        // A new route from the route list becomes the map's route.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_routes));
        waitFor(() -> findFragment(activity, RouteListDialog.class) != null);
        findFragment(activity, RouteListDialog.class).getView().findViewById(R.id.button_add).performClick();
        waitFor(() -> findFragment(activity, RouteEditDialog.class) != null);
        RouteEditDialog create = findFragment(activity, RouteEditDialog.class);
        ((TextView) create.getView().findViewById(R.id.edit_name)).setText("Ring");
        create.getView().findViewById(R.id.button_save).performClick();
        // The route list closing marks the end of the save, before the map's route info is read.
        waitFor(() -> findFragment(activity, RouteListDialog.class) == null);
        View routeInfo = map.getView().findViewById(R.id.route_info);
        assertEquals(View.VISIBLE, routeInfo.getVisibility());
        assertEquals("Ring", ((TextView) routeInfo.findViewById(R.id.route_name)).getText().toString());

        // Each cache, selected on the map, is added as a leg.
        for (String code : FILE_ORDER) {
            // Selecting the cache on the map shows the add button. The test waits for that button,
            // then for the delete button, so legs are added one at a time in FILE_ORDER.
            activity.getMainController().showCacheOnMap(Geocache.findByGcCode(db, code));
            View add = map.getView().findViewById(R.id.button_route_add);
            waitFor(() -> add.getVisibility() == View.VISIBLE);
            add.performClick();
            waitFor(() -> map.getView().findViewById(R.id.button_route_del).getVisibility() == View.VISIBLE);
        }
        Route route = Route.getRecentRoutes(db, 1).get(0);
        assertEquals(5, route.getPoints().size());
        // The final bound adds the closing leg from the last file-order cache back to the first
        // onto this length.
        long before = route.getLength(db);

        // Edit: a round tour, optimised and saved.
        routeInfo.performClick();
        waitFor(() -> findFragment(activity, RouteEditDialog.class) != null);
        RouteEditDialog edit = findFragment(activity, RouteEditDialog.class);
        ((CheckBox) edit.getView().findViewById(R.id.checkbox_route_repeat)).setChecked(true);
        View optimize = edit.getView().findViewById(R.id.button_optimize);
        // Threads alive before the click. Every thread found afterwards that is not in this set is
        // joined with no time limit, as the task the click started.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        optimize.performClick();
        // The optimiser takes longer the busier the machine: wait for the task the click started to end
        for (Thread task : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(task)) {
                task.join();
            }
        }
        AppDriver.idle();
        assertTrue(optimize.isEnabled());
        edit.getView().findViewById(R.id.button_save).performClick();
        waitFor(() -> !edit.isAdded());

        Route saved = Route.getRoute(db, route.getId(), true);
        assertTrue(saved.isRepeat());
        // The optimised round tour must equal, exactly, the length of visiting the caches in RING
        // order and returning to the start.
        assertEquals(tourLength(db, RING), saved.getLength(db));
        // It also must not exceed the unoptimised round tour, that is, the file-order path plus
        // its closing leg.
        assertTrue(saved.getLength(db) <= before + tourLength(db, new String[]{FILE_ORDER[4], FILE_ORDER[0]}));

        // After a log of the route's first cache the app offers the next one.
        activity.getMainController().loadRouteContinueAsync(db, saved.getPoints().get(0).getCacheId());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String question = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(question, question.contains("Ring"));
        String next = saved.getPoints().get(1).getCache(db).getName();
        // The question must name both the route and the cache of the route's second point.
        assertTrue(question, question.contains(next));
    }
}
