/*
 * Tests the cache details page in its WebView, driven through the list tab and the links the page
 * hands to its WebViewClient. One test walks the hint, log, favourite, source-view and delete
 * actions on GC1A2B3 in order, so each step sees the state the previous one left. The other
 * follows a waypoint link and an owner link from GC4D5E6. Page content is read from the WebView
 * shadow's last loaded data, and links are delivered as fake requests.
 */
package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Waypoint;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.dialogs.LogViewDialog;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the cache details page, its in-page links, favourite, source view and delete. */
@RunWith(RobolectricTestRunner.class)
public class CacheDetailTest {

    /**
     * An empty string when nothing has loaded yet, so contains() checks can be polled without null
     * checks.
     */
    static String page(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The page's link is followed, as the WebView hands it to its client. */
    static void follow(WebView web, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The client must claim the link by returning true, so a link it lets through to the
        // WebView fails here.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
    }

    /** Opens the details of the list's second cache (GC1A2B3) from the list. */
    static WebView openFernsehturm(MainActivity activity) throws Exception {
        CacheListFragment list = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitForRows(list, 2);
        // Group 1 is expanded so that its first child, the second cache, gets a flat list
        // position; collapsed children have none.
        list.getListView().expandGroup(1);
        AppDriver.idle();
        int row = list.getListView().getFlatListPosition(
                android.widget.ExpandableListView.getPackedPositionForChild(1, 0));
        list.getListView().performItemClick(list.getListView().getChildAt(row), row, 0);
        WebView web = (WebView) AppDriver.tabFragment(activity, R.id.tab_details).getView();
        // The details fragment exists before its content is loaded, so the wait is on the cache's
        // name in the loaded data.
        assertTrue(AppDriver.waitFor(() -> page(web).contains("Fernsehturm Cache")));
        return web;
    }

    @Test
    public void pageLinksFavouriteSourceAndDelete() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        MainActivity activity = AppDriver.launch().get();
        WebView web = openFernsehturm(activity);
        assertTrue(activity.getMenuController().isDetailsTab());
        String html = page(web);
        // Name, encoded hint, both logs, the trackable and the country flag
        assertTrue(html.contains("Haqre gur orapu"));
        assertTrue(html.contains("Quick find") || html.contains("Bob"));
        assertTrue(html.contains("Carol"));
        assertTrue(html.contains("flag_de.png"));

        // The hint link decodes the hint in place
        follow(web, "velnefen://decrypt");
        // Decoding happens by JavaScript evaluated in the loaded page, not by a reload, so the
        // check reads the last evaluated script.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Under the bench")));

        // A log link opens the log
        Geocache cache = Geocache.findByGcCode(activity.getDatabase(), "GC1A2B3");
        // The log link's id must be the one of a log actually stored for the cache.
        LogEntry log = LogEntry.loadForCache(activity.getDatabase(), 0L, cache.getCacheId(), 10).get(0);
        assertTrue(html.contains("velnefen://log?id=" + log.getLogId()));
        follow(web, "velnefen://log?id=" + log.getLogId());
        assertTrue(AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LogViewDialog") instanceof LogViewDialog));

        // Favourite from the menu
        AppDriver.selectMenuItem(activity, R.id.menu_details_add_favorite);
        assertTrue(AppDriver.waitFor(() -> Geocache.findByGcCode(activity.getDatabase(), "GC1A2B3").isFavorite()));

        // The source view shows the page's markup, with a link back to the details
        AppDriver.selectMenuItem(activity, R.id.menu_details_viewhtml);
        // The test answers the page's JavaScript callback itself with a JSON-quoted string, the
        // form in which evaluateJavascript returns values. The markup then shows escaped, hence
        // the &lt; check.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<div class='title'>Fernsehturm Cache</div>\"");
        assertTrue(AppDriver.waitFor(() -> page(web).contains("velnefen://return") && page(web).contains("&lt;")));
        follow(web, "velnefen://return");
        assertTrue(AppDriver.waitFor(() -> page(web).contains("Under the bench")));

        // Delete from the menu, confirmed
        AppDriver.selectMenuItem(activity, R.id.menu_details_delete);
        // Delete asks for confirmation, and the positive button confirms it. The page must then
        // stop showing the cache as well.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> Geocache.findByGcCode(activity.getDatabase(), "GC1A2B3") == null));
        assertTrue(AppDriver.waitFor(() -> !page(web).contains("Fernsehturm")));
    }

    @Test
    public void waypointAndOwnerLinksOpenTheirPages() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        MainActivity activity = AppDriver.launch().get();
        CacheListFragment list = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitForRows(list, 2);
        // Row 0 of the latest list is GC4D5E6, whose page carries the parking waypoint link.
        AppDriver.clickRow(list, 0);
        WebView web = (WebView) AppDriver.tabFragment(activity, R.id.tab_details).getView();
        assertTrue(AppDriver.waitFor(() -> page(web).contains("Gate Multi")));
        Waypoint parking = Waypoint.findByCode(activity.getDatabase(), "PK4D5E6");
        assertTrue(page(web).contains("velnefen://wpi?id=" + parking.getWpId()));

        follow(web, "velnefen://wpi?id=" + parking.getWpId());
        assertTrue(AppDriver.waitFor(() -> AppDriver.tabFragment(activity, R.id.tab_details) instanceof WayPointDetailFragment));
        activity.getMenuController().navigateBack();
        AppDriver.idle();
        // The WebView is looked up again after going back, because the tab's shown fragment was
        // replaced by the waypoint page in between.
        WebView again = (WebView) AppDriver.tabFragment(activity, R.id.tab_details).getView();
        follow(again, "velnefen://owner");
        assertTrue(AppDriver.waitFor(() -> AppDriver.tabFragment(activity, R.id.tab_details) instanceof UserDetailFragment));
    }
}
