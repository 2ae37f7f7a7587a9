/*
 * Checks the trackable list and what opens from it, with and without the "trackables" purchase.
 * listShowing is the test's probe: it returns the list view only when the list tab shows the given
 * fragment type with exactly the given number of items, and null otherwise, so waitFor can poll
 * it. Unpaid, a click on the trackable starts the purchase screen instead of its details. Paid,
 * the test imports the file again, stores a log for the trackable and follows the list to the
 * details dialog, the log list and the log view. Owned purchases are cleared after each test.
 */
package com.velnefen.velnefen.fragments;

import static com.velnefen.velnefen.fragments.AppDriver.dialog;
import static com.velnefen.velnefen.fragments.AppDriver.tabFragment;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogType;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.ui.GroupedListAdapter;
import app.cache.util.DateUtils;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.dialogs.PurchaseDialog;
import com.velnefen.velnefen.dialogs.TbLogViewDialog;
import com.velnefen.velnefen.dialogs.TbViewDialog;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The trackable list, its details and logs, behind the trackables purchase. */
@RunWith(RobolectricTestRunner.class)
public class TravelBugListFragmentTest {

    @After
    public void unpaid() {
        BillingClient.setOwnedPurchases(null);
    }

    /**
     * Returns null for a fragment of another type, an adapter that is not set yet or a different
     * item count. The casts assume the fragment is an ExpandableListFragment whose adapter is a
     * GroupedListAdapter.
     */
    private static ExpandableListView listShowing(MainActivity activity, Class<? extends Fragment> type, int items) {
        Fragment fragment = tabFragment(activity, R.id.tab_list);
        if (!type.isInstance(fragment) || ((ExpandableListFragment) fragment).getListAdapter() == null
                || ((GroupedListAdapter<?>) ((ExpandableListFragment) fragment).getListAdapter()).getItemCount() != items) {
            return null;
        }
        return ((ExpandableListFragment) fragment).getListView();
    }

    private static void openTrackableList(MainActivity activity) throws InterruptedException {
        // The menu item is clicked through the activity's shadow, as a tap on the options menu
        // would be.
        shadowOf(activity).clickMenuItem(R.id.menu_list_select_travelbugs);
        assertTrue("trackable listed", waitFor(() -> listShowing(activity, TravelBugListFragment.class, 1) != null));
    }

    @Test
    public void unpaidTrackableDetailsOpenThePurchaseScreen() throws Exception {
        AppDriver.importAndSignIn();
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        openTrackableList(activity);
        ExpandableListView list = listShowing(activity, TravelBugListFragment.class, 1);
        // Flat position 0 is the day group header and position 1 is the first trackable under it.
        list.performItemClick(null, 1, 0);
        // The click starts a "purchase" intent, which deliverStarted hands back to the activity.
        assertTrue(AppDriver.deliverStarted(controller, "purchase"));
        assertTrue("purchase screen opens", waitFor(() -> dialog(activity, PurchaseDialog.class) != null));
        // The details dialog must not open while unpaid.
        assertNull(dialog(activity, TbViewDialog.class));
    }

    @Test
    public void paidTrackableShowsDetailsAndItsLogs() throws Exception {
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("trackables", "token-1", Purchase.PurchaseState.PURCHASED, 1700000000000L, true)));
        AppDriver.importAndSignIn();
        // Run after sign-in so the session sees the stubbed "trackables" purchase.
        AppDriver.app().getSessionManager().restorePurchases();
        DatabaseWrapper db = AppDriver.app().getDatabase();
        // The file imported again updates the trackable
        new GpxImporter(HostApplication.service.get(), db, "Carol", System.currentTimeMillis(), new ImportStats())
                .importFile(AppDriver.copy("/gpx/two-caches.gpx").getParent(), false);
        // The tower cache comes from the imported file.
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        // The first trackable found for that cache is the one the log is attached to.
        Travelbug bear = Travelbug.findByCacheId(db, tower.getCacheId(), 10).get(0);
        TravelbugLog seen = new TravelbugLog();
        seen.setTravelbugId(bear.getId());
        seen.setGsId(5001);
        seen.setLogType(LogType.DiscoveredIt);
        seen.setCacheId(tower.getCacheId());
        seen.setDateCreated(1600000000000L);
        // The log's author is looked up by the gs id "PR259" from the imported data.
        seen.setUser(User.getUserByGsId(db, "PR259"));
        seen.setText("Seen it at the tower");
        seen.save(db);
        MainActivity activity = AppDriver.launch().get();
        openTrackableList(activity);
        // Grouped under the day it was stored
        ExpandableListView trackables = listShowing(activity, TravelBugListFragment.class, 1);
        TextView day = trackables.getExpandableListAdapter().getGroupView(0, true, null, trackables).findViewById(R.id.text_header);
        // The header is today's date because the trackable was stored during this test.
        assertEquals(DateUtils.formatDate(System.currentTimeMillis()), day.getText().toString());

        listShowing(activity, TravelBugListFragment.class, 1).performItemClick(null, 1, 0);
        assertTrue("details open", waitFor(() -> dialog(activity, TbViewDialog.class) != null));
        TbViewDialog details = dialog(activity, TbViewDialog.class);
        assertEquals("Blue Bear", ((TextView) details.getView().findViewById(R.id.label_name)).getText().toString());
        // The cache code fills in after the dialog opens, so it is polled.
        assertTrue("current cache shown", waitFor(() -> "GC1A2B3".contentEquals(
                ((TextView) details.getView().findViewById(R.id.cache_id)).getText())));

        // The logs button replaces the list tab with this trackable's log list.
        details.getView().findViewById(R.id.button_logs).performClick();
        assertTrue("trackable logs listed", waitFor(() -> listShowing(activity, TravelBugLogListFragment.class, 1) != null));
        listShowing(activity, TravelBugLogListFragment.class, 1).performItemClick(null, 1, 0);
        assertTrue("log view opens", waitFor(() -> dialog(activity, TbLogViewDialog.class) != null));
        TextView text = dialog(activity, TbLogViewDialog.class).getView().findViewById(R.id.text_logtext);
        // The log text is polled because the view dialog fills it in after it opens.
        assertTrue("log text shown", waitFor(() -> text.getText().toString().contains("Seen it at the tower")));
    }
}
