/*
 * Signs a non-premium member in against a stub server with three full calls, spends them on three
 * cache refreshes, and checks that a fourth refresh shows LimitsDialog instead of starting work.
 * The server's data files are copied into a temporary directory and the JSON is edited there, so
 * the shared stub files stay unchanged. stopServer stops the server after the test. The call count
 * is checked only after the limits query has run, so that query must come before the count and the
 * dialog are checked.
 */
package com.velnefen.velnefen.dialogs;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.UserProfile;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.ImportActivity;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.CacheDetailFragment;
import com.velnefen.velnefen.fragments.QueryTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Limits: a basic member's full calls run out, the limits poll tells the profile, and a refresh then shows LimitsDialog. */
@RunWith(RobolectricTestRunner.class)
public class LimitsTest {

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
    }

    @Test
    public void basicMemberSeesTheLimitsOnceFullCallsAreUsed() throws Exception {
        // The server's data set with a basic member (Kiezlaeufer) signing in
        File dir = Files.createTempDirectory("limits").toFile();
        // The GPX is copied unchanged. In the copied JSON only the signed-in member id is swapped,
        // and the edited file is written next to the GPX whose path starts the server.
        Files.copy(new File("stubs/server/data.gpx").toPath(), new File(dir, "data.gpx").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String json = new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(dir, "data.json").toPath(), json.replace("\"me\": \"PR1A04\"", "\"me\": \"PR1A02\"").getBytes(StandardCharsets.UTF_8));
        // The port that start returns is handed to the app with RemoteSyncTest.pointAt before the
        // activity signs in.
        int port = stubs.server.ApiServer.start(new File(dir, "data.gpx").getPath(), 0);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        RemoteSyncTest.pointAt(app, port);
        ActivityController<MainActivity> controller = QueryTest.launchSignedIn();
        MainActivity activity = controller.get();
        UserProfile profile = app.waitForUserProfile();
        assertFalse(profile.isPremiumMember());
        // Three remaining full calls for three refreshes leaves 3 - 3 = 0 after the loop.
        assertEquals(3, profile.getFullCallsRemaining());

        // Three full refreshes use the day's calls; the limits poll brings the count home
        for (String code : new String[]{"GC1A002", "GC1A003", "GC1A001"}) {
            Robolectric.buildActivity(ImportActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://coord.info/" + code))).setup();
            SignInTest.waitForQueries();
        }
        app.getService().startQuery(new Query(QueryType.getYourApiLimits));
        SignInTest.waitForQueries();
        assertEquals(0, profile.getFullCallsRemaining());

        Intent show = null;
        // Drains every activity the imports started and keeps the last one, which comes from the
        // final refresh of GC1A001.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            show = started;
        }
        assertEquals("show_cache", show.getAction());
        controller.newIntent(show);
        CacheDetailFragment details = (CacheDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);
        // This fourth refresh comes with no full calls left. The menu item therefore shows
        // LimitsDialog with both the full-limit text and the upgrade pane visible.
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_refresh));
        AppDriver.idle();
        LimitsDialog limits = (LimitsDialog) activity.getSupportFragmentManager().findFragmentByTag("LimitsDialog");
        assertNotNull(limits);
        assertEquals(View.VISIBLE, limits.getView().findViewById(R.id.text_limit_full).getVisibility());
        assertEquals(View.VISIBLE, limits.getView().findViewById(R.id.pane_upgrade).getVisibility());
        // The refused refresh started no service.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
