/*
 * Drives the signed-in main activity through four downloads against a stub web API and checks what
 * lands in the database after each one. startServer runs before every test and keeps the
 * application whose database and query service the steps use. stopServer stops the server and
 * clears the owned purchases, so the import purchase granted here does not carry into another
 * test. Each step presses a real dialog button and then waits with AppDriver.idle and
 * SignInTest.waitForQueries, so the background query has finished before the database is read. The
 * steps share one cache row and must run in this order.
 */
package com.velnefen.velnefen.dialogs;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.util.DateUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.ImportActivity;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.CacheDetailFragment;
import com.velnefen.velnefen.fragments.QueryTest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Downloads from the web API: a cache by its link, its logs, its trackable's logs, its favouriting users, the user's logs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MainApplication app;

    @Before
    public void startServer() throws Exception {
        // Keeps the application returned by RemoteSyncTest.serve, so every step reads the same
        // database and query service that the server was set up for.
        app = RemoteSyncTest.serve();
    }

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
        // Resets the owned purchases to null, undoing the import purchase that the test grants
        // near its end.
        BillingClient.setOwnedPurchases(null);
    }

    @Test
    public void downloadsACacheItsLogsAndItsTrackableLogs() throws Exception {
        ActivityController<MainActivity> controller = QueryTest.launchSignedIn();
        MainActivity activity = controller.get();
        DatabaseWrapper db = app.getDatabase();

        // Refresh one cache: its link opened with the app downloads it and shows it
        Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://coord.info/GC1A001"))).setup();
        // Opening the link starts a download query, and the cache row exists only once the queued
        // queries have run.
        SignInTest.waitForQueries();
        Geocache cache = Geocache.findByGcCode(db, "GC1A001");
        assertNotNull(cache);
        // The import then starts a show_cache intent. Handing it to the running main activity with
        // newIntent opens the cache in the details tab, and the log menu is taken from that tab.
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals("show_cache", show.getAction());
        controller.newIntent(show);
        CacheDetailFragment details = (CacheDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);

        // Cache logs: the stored ones are replaced by the server's
        LogEntry.deleteLogsForCache(db, cache.getCacheId());
        // The stored logs are deleted first, so the logs counted afterwards can only come from the
        // server. The dialog asks for ten with delete checked, so the three that arrive are
        // everything the server sent, under that limit.
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_log_manage_download));
        AppDriver.idle();
        DownloadLogsDialog logs = (DownloadLogsDialog) activity.getSupportFragmentManager().findFragmentByTag("DownloadLogsDialog");
        ((EditText) logs.getView().findViewById(R.id.edit_number_of_logs)).setText("10");
        ((CheckBox) logs.getView().findViewById(R.id.checkbox_delete)).setChecked(true);
        logs.getView().findViewById(R.id.button_ok).performClick();
        AppDriver.idle();
        SignInTest.waitForQueries();
        assertEquals(3, LogEntry.loadForCache(db, 0L, cache.getCacheId(), 10).size());

        // Trackable logs of the trackable in the cache
        Travelbug bear = Travelbug.findByCacheId(db, cache.getCacheId(), 10).get(0);
        // The first stored trackable of the cache is used. The dialog is then looked up by its
        // fragment tag to reach its OK button.
        new DownloadTbLogsDialog().showForTravelBug(activity, bear);
        AppDriver.idle();
        DownloadTbLogsDialog tbLogs = (DownloadTbLogsDialog) activity.getSupportFragmentManager().findFragmentByTag("DownloadTbLogsDialog");
        tbLogs.getView().findViewById(R.id.button_ok).performClick();
        AppDriver.idle();
        SignInTest.waitForQueries();
        ArrayList<TravelbugLog> bearLogs = TravelbugLog.findForTravelbug(db, bear.getId(), 10);
        assertEquals(2, bearLogs.size());
        // Newest first, with the date the viewers show; joined to the stored cache, or named by code
        assertEquals(Instant.parse("2024-03-02T11:20:00Z").toEpochMilli(), bearLogs.get(0).getDateCreated());
        assertEquals("GC1A001", bearLogs.get(0).loadCache(db).getCode());
        assertEquals("GC1A005", DateUtils.formatCacheCode((int) bearLogs.get(1).getCacheId()));

        // Users who favourited the cache
        Query favourites = new Query(QueryType.GetUsersWhoFavoritedCache);
        favourites.setSource(cache);
        // The favourites query takes the cache as its source and goes straight to the app's query
        // service, with no dialog in between.
        app.getService().startQuery(favourites);
        SignInTest.waitForQueries();
        assertEquals(2, User.countFavoriteUsers(db, cache.getCacheId()));

        // The signed-in user's logs since a picked date, from the import menu (an import purchase)
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("import", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
        // restorePurchases reloads the owned purchases set just above, so the session sees the
        // import purchase before the import menu is used. Item 2 of the import chooser opens
        // DownloadUsersLogsDialog.
        app.getSessionManager().restorePurchases();
        AppDriver.selectMenuItem(activity, R.id.menu_more_import);
        AppDriver.chooseDialogItem(2);
        DownloadUsersLogsDialog usersLogs = (DownloadUsersLogsDialog) activity.getSupportFragmentManager().findFragmentByTag("DownloadUsersLogsDialog");
        usersLogs.getView().findViewById(R.id.button_date_from).performClick();
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        from.updateDate(2024, 0, 1);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK is pressed only after waitFor sees text in the user field, which is filled after the
        // date is picked.
        AppDriver.waitFor(() -> ((EditText) usersLogs.getView().findViewById(R.id.edit_logs_user)).getText().length() > 0);
        usersLogs.getView().findViewById(R.id.button_ok).performClick();
        SignInTest.waitForQueries();
        User me = User.getUserByGsId(db, "PR1A04");
        // The user is looked up by the id the stub data names as signed in. SignInTest.events() is
        // passed as the assertion message.
        assertEquals(SignInTest.events(), 2, LogEntry.loadForUser(db, 0L, me.getId(), 10).size());
    }
}
