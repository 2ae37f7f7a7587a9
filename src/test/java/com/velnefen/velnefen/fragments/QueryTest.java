/*
 * Drives the saved-query feature end to end under Robolectric, against the API server that
 * RemoteSyncTest.serve sets up before each test and that is stopped after it. launchSignedIn is
 * public and static so other tests can reuse it: it launches MainActivity, flushes the download
 * cache on a separate thread and signs in through the dialog. The single test follows one query
 * through its life: the purchase gate, saving it through QueryEditDialog's pages, running it,
 * listing its results by cache and by log, and deleting it. cacheCodes turns any expandable
 * adapter into a sorted list of codes, so checks do not depend on grouping or order.
 */
package com.velnefen.velnefen.fragments;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.RadioButton;

import androidx.viewpager2.widget.ViewPager2;

import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryFilter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.PurchaseDialog;
import com.velnefen.velnefen.dialogs.QueryEditDialog;
import com.velnefen.velnefen.dialogs.SignInTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Saved queries: the query list, QueryEditDialog save/run/delete, results by cache, run by MainService against the API server. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    private MainApplication app;

    @Before
    public void startServer() throws Exception {
        app = RemoteSyncTest.serve();
    }

    @After
    public void stopServer() {
        // Both the server and the stubbed purchases are reset, so the next test starts with no
        // server and unpaid.
        stubs.server.ApiServer.stop();
        BillingClient.setOwnedPurchases(null);
    }

    /** Starts the app and signs in as the login menu does. */
    public static ActivityController<MainActivity> launchSignedIn() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The flush runs on its own thread and is never joined, so sign-in goes ahead without
        // waiting for it.
        new Thread(() -> app.getDownloadManager().flushCache()).start();
        SignInTest.signInThroughDialog(controller);
        return controller;
    }

    /**
     * A null adapter gives an empty list, because the loop condition checks it first; that lets
     * waitFor poll before the fragment has its adapter. Children that are not Geocache objects are
     * skipped.
     */
    static List<String> cacheCodes(ExpandableListAdapter adapter) {
        List<String> codes = new ArrayList<>();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                if (child instanceof Geocache) {
                    codes.add(((Geocache) child).getCode());
                }
            }
        }
        Collections.sort(codes);
        return codes;
    }

    /**
     * The looper is idled first so a just-committed dialog transaction is visible; null means no
     * edit dialog is showing, which the test also uses to wait for dismissal.
     */
    private static QueryEditDialog editDialog(MainActivity activity) {
        AppDriver.idle();
        return (QueryEditDialog) activity.getSupportFragmentManager().findFragmentByTag("QueryEditDialog");
    }

    @Test
    public void savedQueryIsGatedSavedRunAndDeleted() throws Exception {
        ActivityController<MainActivity> controller = launchSignedIn();
        MainActivity activity = controller.get();
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_queries);
        QueryListFragment list = (QueryListFragment) AppDriver.tabFragment(activity, R.id.tab_list);

        // Unpaid: the purchase screen opens
        list.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_list_query_create));
        // While unpaid, create does not open the editor; it starts an intent with action
        // "purchase", which the test hands back to the activity so that it shows PurchaseDialog.
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("purchase", gate.getAction());
        controller.newIntent(gate);
        AppDriver.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog") instanceof PurchaseDialog);
        ((PurchaseDialog) activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog")).dismiss();

        // Paid: a new query of two cache codes is saved
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("queries", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
        // restorePurchases lets the session pick up the stubbed "queries" purchase, and idling
        // runs its callbacks before create is pressed again.
        app.getSessionManager().restorePurchases();
        AppDriver.idle();
        list.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_list_query_create));
        QueryEditDialog dialog = editDialog(activity);
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.edit_name)).setText("Gates");
        ViewPager2 pager = dialog.getView().findViewById(R.id.view_pager);
        // Page 1 is the type page; passing false switches to it without a scroll animation.
        pager.setCurrentItem(1, false);
        AppDriver.idle();
        // The type tab refuses a point-radius query without an area
        dialog.getView().findViewById(R.id.button_save).performClick();
        AppDriver.idle();
        // The dialog is still present, so the save was refused and nothing was stored.
        assertNotNull(editDialog(activity));
        ((RadioButton) pager.findViewById(R.id.radiobutton_cachecodes)).setChecked(true);
        ((EditText) pager.findViewById(R.id.edit_query_cachecodes)).setText("GC1A001,GC1A002");
        // and favourite points 2 to 5, which GC1A001 has (2) and GC1A002 has not (1)
        pager.setCurrentItem(2, false);
        // Page 2 holds the favourite-points filter.
        AppDriver.idle();
        ((CheckBox) pager.findViewById(R.id.checkbox_favorite_points)).setChecked(true);
        ((EditText) pager.findViewById(R.id.edit_query_favorite_points_min)).setText("2");
        ((EditText) pager.findViewById(R.id.edit_query_favorite_points_max)).setText("5");
        dialog.getView().findViewById(R.id.button_save).performClick();
        // The dialog dismisses itself only after a successful save.
        assertTrue(AppDriver.waitFor(() -> editDialog(activity) == null));
        // get(0) relies on this being the only query in the database.
        Query saved = Query.loadAll(app.getDatabase()).get(0);
        assertEquals("Gates", saved.getName());
        assertTrue(AppDriver.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getGroupCount() == 1));
        List<String> summary = new ArrayList<>();
        for (int c = 0; c < list.getListAdapter().getChildrenCount(0); c++) {
            summary.add(((QueryFilter) list.getListAdapter().getChild(0, c)).getDescription());
        }
        // The whole summary is the failure message, so a miss shows which descriptions were built.
        assertTrue(summary.toString(), summary.contains("min=2, max=5"));

        // Run now from the dialog: MainService runs it and the results by cache list the server's caches
        new QueryEditDialog().initialize(activity, saved, false, false);
        // Run first asks for confirmation in an AlertDialog, which the positive button accepts.
        editDialog(activity).getView().findViewById(R.id.button_run).performClick();
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInTest.waitForQueries();
        assertNotNull(Geocache.findByGcCode(app.getDatabase(), "GC1A001"));
        activity.getMainController().showQueryResultCaches(saved);
        CacheListFragment results = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        assertTrue(AppDriver.waitFor(() -> !cacheCodes(results.getListAdapter()).isEmpty()));
        // The favourite-points filter of 2 to 5 leaves only GC1A001, because GC1A002 has 1 point.
        assertEquals(List.of("GC1A001"), cacheCodes(results.getListAdapter()));
        // and by log: the logs the run brought of that cache
        activity.getMainController().showLogQueryResults(saved);
        LogListFragment logs = (LogListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        assertTrue(AppDriver.waitFor(() -> AppDriver.rows(logs).size() == 3));

        // Delete
        new QueryEditDialog().initialize(activity, Query.loadAll(app.getDatabase()).get(0), false, false);
        editDialog(activity).getView().findViewById(R.id.button_delete).performClick();
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> Query.loadAll(app.getDatabase()).isEmpty()));
    }
}
