/*
 * Exercises geotours against the API server with an owned "import" purchase that the @Before
 * method registers and the @After method clears. The test imports a geotour into the open list,
 * which starts out empty. It opens the detail page, then uses the show-caches item twice: first it
 * downloads the caches that aren't stored and reloads the page, then it lists them. Finally it
 * refreshes that list and checks that a cache's deleted logs come back. SignInTest.waitForQueries
 * marks the end of each server round trip.
 */
package com.velnefen.velnefen.fragments;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import app.cache.model.Geocache;
import app.cache.model.Geotour;
import app.cache.model.LogEntry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.SignInTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Geotours: imported from the import menu, listed, the detail page, its caches downloaded, listed and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class GeoTourTest {

    private MainApplication app;

    @Before
    public void startServer() throws Exception {
        // serve starts the API server and returns the application whose database the checks read.
        app = RemoteSyncTest.serve();
        // The owned purchase is set before any test step, so the import feature is already paid
        // for when the menu is used.
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("import", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
    }

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
        // Clearing the purchases leaves later tests unpaid.
        BillingClient.setOwnedPurchases(null);
    }

    @Test
    public void importsAGeotourShowsItAndDownloadsItsCaches() throws Exception {
        MainActivity activity = QueryTest.launchSignedIn().get();
        // restorePurchases makes the session take up the owned purchase registered in startServer.
        app.getSessionManager().restorePurchases();
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_geotours);
        GeoTourListFragment list = (GeoTourListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        // The options item is passed straight to the fragment, and the latest-geotours list starts
        // empty.
        list.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_list_search_geotours_latest));
        assertEquals(0, AppDriver.rows(list).size());

        // The import fills the open list, latest first
        AppDriver.selectMenuItem(activity, R.id.menu_more_import);
        // Choosing item 1 of the import dialog and confirming leads to the geotour import; its
        // result is then looked up by reference code.
        AppDriver.chooseDialogItem(1);
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        SignInTest.waitForQueries();
        // The query events are the failure message, so a missing geotour shows what the server
        // exchange did.
        assertNotNull(SignInTest.events(), Geotour.findByReferenceCode(app.getDatabase(), "GT1A01"));
        List<Object> rows = AppDriver.waitForRows(list, 1);
        assertEquals("GT1A01", ((Geotour) rows.get(0)).getReferenceCode());

        // The detail page
        AppDriver.clickRow(list, 0);
        GeoTourDetailFragment details = (GeoTourDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);
        // The detail page is HTML loaded into the WebView with loadDataWithBaseURL, which the
        // shadow records, so its text is searched there.
        assertTrue(AppDriver.waitFor(() -> {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) details.getView()).getLastLoadDataWithBaseURL();
            return page != null && page.data.contains("Mauerweg Tour") && page.data.contains("Kiezverein");
        }));

        // Its caches: not stored yet, so they are downloaded first; the page is read again, and the
        // same item lists them
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) details.getView()).getLastLoadDataWithBaseURL();
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_show_caches));
        // The confirm dialog appears because the tour's caches aren't all stored yet; confirming
        // starts their download.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        SignInTest.waitForQueries();
        assertNotNull(Geocache.findByGcCode(app.getDatabase(), "GC1A004"));
        assertTrue(AppDriver.waitFor(() -> shadowOf((WebView) details.getView()).getLastLoadDataWithBaseURL() != shown));
        // With the caches now stored, the same item opens the cache list on the list tab with no
        // dialog.
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_show_caches));
        CacheListFragment caches = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        List<String> codes = new ArrayList<>();
        for (Object row : AppDriver.waitForRows(caches, 3)) {
            codes.add(((Geocache) row).getCode());
        }
        // The list order isn't fixed, so the codes are sorted before comparison.
        Collections.sort(codes);
        assertEquals(List.of("GC1A001", "GC1A002", "GC1A004"), codes);

        // Refreshing the listed caches brings each one's logs
        Geocache river = Geocache.findByGcCode(app.getDatabase(), "GC1A004");
        // The cache's logs are deleted first, so the one log found afterwards must have come from
        // the refresh.
        LogEntry.deleteLogsForCache(app.getDatabase(), river.getCacheId());
        caches.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_list_refresh_caches));
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        SignInTest.waitForQueries();
        assertEquals(SignInTest.events(), 1, LogEntry.loadForCache(app.getDatabase(), 0L, river.getCacheId(), 10).size());
    }
}
