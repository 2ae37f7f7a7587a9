package com.velnefen.velnefen.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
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

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.ImportActivity;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.CacheDetailFragment;
import com.velnefen.velnefen.fragments.QueryTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Downloads from the web API: a cache by its link, its logs, its trackable's logs, its favouriting users. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MainApplication app;

    @Before
    public void startServer() throws Exception {
        int port = stubs.server.ApiServer.start("stubs/server/data.gpx", 0);
        app = (MainApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", "http://127.0.0.1:" + port).commit();
    }

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
    }

    @Test
    public void downloadsACacheItsLogsAndItsTrackableLogs() throws Exception {
        ActivityController<MainActivity> controller = QueryTest.launchSignedIn();
        MainActivity activity = controller.get();
        DatabaseWrapper db = app.getDatabase();

        // Refresh one cache: its link opened with the app downloads it and shows it
        Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://coord.info/GC1A001"))).setup();
        SignInTest.waitForQueries();
        Geocache cache = Geocache.findByGcCode(db, "GC1A001");
        assertNotNull(cache);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals("show_cache", show.getAction());
        controller.newIntent(show);
        CacheDetailFragment details = (CacheDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);

        // Cache logs: the stored ones are replaced by the server's
        LogEntry.deleteLogsForCache(db, cache.getCacheId());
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
        new DownloadTbLogsDialog().showForTravelBug(activity, bear);
        AppDriver.idle();
        DownloadTbLogsDialog tbLogs = (DownloadTbLogsDialog) activity.getSupportFragmentManager().findFragmentByTag("DownloadTbLogsDialog");
        tbLogs.getView().findViewById(R.id.button_ok).performClick();
        AppDriver.idle();
        SignInTest.waitForQueries();
        assertEquals(2, TravelbugLog.findForTravelbug(db, bear.getId(), 10).size());

        // Users who favourited the cache
        Query favourites = new Query(QueryType.GetUsersWhoFavoritedCache);
        favourites.setSource(cache);
        app.getService().startQuery(favourites);
        SignInTest.waitForQueries();
        assertEquals(2, User.countFavoriteUsers(db, cache.getCacheId()));
    }
}
