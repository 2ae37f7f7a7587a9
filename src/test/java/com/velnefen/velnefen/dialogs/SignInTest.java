/*
 * Exercises first-run sign-in against the server from RemoteSyncTest.serve, and offers helpers
 * used by other tests. StartupDialog steps through Authenticate and AuthenticateWait.
 * signInThroughDialog then delivers the "authenticate" intent, fetches the page the
 * AuthenticateDialog WebView was given, and hands that page's link to the WebViewClient as a
 * redirect. After that a session exists and the profile downloads. The test shows the profile
 * page, refreshes it, logs out, and checks that a query needing a session starts a
 * "not_authenticated" intent. waitForQueries lets background queries finish before any assertion,
 * and events supplies messages.
 */
package com.velnefen.velnefen.dialogs;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.cache.model.Country;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Travelbug;
import app.cache.model.UserProfile;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.UserDetailFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign-in from the first run: StartupDialog -> AuthenticateDialog -> profile chain; logout; a call without a session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MainApplication app;

    @Before
    public void startServer() throws Exception {
        app = RemoteSyncTest.serve();
    }

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
    }

    /** The WebView's part: the sign-in page's link is the redirect, handed to the dialog's WebViewClient. */
    public static void signInThroughDialog(ActivityController<MainActivity> controller) throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Waits until the app has started the "authenticate" activity intent, which Robolectric
        // only records.
        assertTrue(AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("authenticate", intent.getAction());
        controller.newIntent(intent);
        AppDriver.idle();
        AuthenticateDialog dialog = (AuthenticateDialog) controller.get().getSupportFragmentManager().findFragmentByTag("AuthenticateDialog");
        WebView webView = dialog.getView().findViewById(R.id.webview);
        String page;
        // Robolectric's WebView loads nothing, so the page is fetched directly from the URL the
        // dialog gave it.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href in the page is taken as the redirect. Its &amp; entities are turned back
        // into & because it is read from HTML source.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        Uri redirect = Uri.parse(link.group(1).replace("&amp;", "&"));
        // A minimal WebResourceRequest marks the link as a main-frame redirect. A return of true
        // means the dialog's client handles the URL itself rather than letting the WebView load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return redirect; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }));
        // Sign-in is complete once the download manager has a session and a service start is
        // pending; waitForQueries then runs that start.
        assertTrue(AppDriver.waitFor(() -> app.getDownloadManager().checkSession()
                && shadowOf(app).peekNextStartedService() != null));
        waitForQueries();
    }

    /** The app's event log, for failure messages. */
    public static String events() {
        StringBuilder text = new StringBuilder();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Reads the text column of every row in the event table, one line each.
        try (android.database.Cursor cursor = app.getDatabase().rawQuery("select text from event", null)) {
            while (cursor.moveToNext()) {
                text.append(cursor.getString(0)).append('\n');
            }
        }
        return text.toString();
    }

    /** Runs the service's started intents and waits (bounded) for its query threads to end. */
    public static void waitForQueries() throws InterruptedException {
        // Dialogs start their queries at the end of a BackgroundTask, on the main thread
        AppDriver.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("app.cache.util.BackgroundTask"))));
        // Then the started service intents are run, and each thread whose class name ends in
        // $PollThread is joined for at most 20 s. A thread still running after that is left, and
        // the method moves on.
        HostApplication.runStartedServices();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$PollThread")) {
                thread.join(20000);
            }
        }
        // Runs the main-thread work the finished queries posted, before the caller asserts.
        AppDriver.idle();
    }

    @Test
    public void firstRunSignsInAndDownloadsTheProfile() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        StartupDialog startup = (StartupDialog) activity.getSupportFragmentManager().findFragmentByTag("StartupDialog");
        assertNotNull(startup);
        startup.getView().findViewById(R.id.button_continue).performClick();
        // Each continue press moves StartupDialog one step, and only the second press leads to
        // waiting for sign-in.
        assertEquals(StartupDialog.Step.Authenticate, startup.getStep());
        startup.getView().findViewById(R.id.button_continue).performClick();
        assertEquals(StartupDialog.Step.AuthenticateWait, startup.getStep());

        signInThroughDialog(controller);
        // The AuthenticateDialog is gone once the redirect has been handled.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AuthenticateDialog"));
        assertEquals(StartupDialog.Step.DownloadingProfile, startup.getStep());
        UserProfile profile = app.waitForUserProfile();
        assertNotNull(profile);
        assertEquals("Stadtmaus", profile.loadAccount(app.getDatabase()).getName());
        // The work queue the sign-in filled was worked through with the profile query
        assertEquals("Germany", Country.findByGsId(app.getDatabase(), 79).getName());
        startup.getView().findViewById(R.id.button_ok).performClick();
        assertFalse(app.getDatabase().isCreated());

        // The profile page, then logout from its menu
        activity.getMainController().showUserProfile(0, profile.getUserProfileId(), false, true);
        UserDetailFragment page = (UserDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);
        // The profile renders as HTML data in the page's WebView. Both strings must appear in the
        // last loaded data before the page counts as shown.
        assertTrue(AppDriver.waitFor(() -> {
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) page.getView()).getLastLoadDataWithBaseURL();
            return html != null && html.data.contains("Stadtmaus") && html.data.contains("Multi Walker");
        }));
        // Refresh downloads it again, through the later steps (the trackables)
        app.getDatabase().delete("travelbug", null, null);
        page.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_live_refresh));
        waitForQueries();
        assertTrue(events(), Travelbug.countAll(app.getDatabase()) > 0);
        page.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_live_logout));
        // After logout the download manager must report no session.
        assertTrue(AppDriver.waitFor(() -> !app.getDownloadManager().checkSession()));

        // A call that needs a session now asks for one
        Query refresh = new Query(QueryType.RefreshCache);
        refresh.setCacheCodes("GC1A001");
        app.getService().startQuery(refresh);
        waitForQueries();
        Intent notAuthenticated = shadowOf(app).getNextStartedActivity();
        assertEquals("not_authenticated", notAuthenticated.getAction());
        // The recorded intent is delivered by hand so the activity shows NotAuthenticatedDialog.
        controller.newIntent(notAuthenticated);
        AppDriver.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NotAuthenticatedDialog"));
    }
}
