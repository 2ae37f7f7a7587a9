package com.velnefen.velnefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the log and trackable tests: the GPX fixture imported, the user signed in as
 * Carol (PR25A, a finder in the fixture) with a stored profile, MainActivity started from its
 * launcher intent, and bounded waits that run the main looper.
 */
public final class LogsTestSupport {

    private static ActivityController<MainActivity> controller;

    private LogsTestSupport() {
    }

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Imports two-caches.gpx and stores Carol's profile, as a login would. */
    public static void importAndSignIn() throws Exception {
        MainApplication app = app();
        DatabaseWrapper db = app.getDatabase();
        File dir = new File(MainApplication.storageDir, "gpx");
        dir.mkdirs();
        File file = new File(dir, "two-caches.gpx");
        try (InputStream in = LogsTestSupport.class.getResourceAsStream("/gpx/two-caches.gpx");
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        new GpxImporter(HostApplication.service.get(), db, "Carol", System.currentTimeMillis(), new ImportStats())
                .importFile(dir.getPath(), false);
        User carol = User.getUserByGsId(db, "PR25A");
        UserProfile profile = new UserProfile();
        profile.setUserId(carol.getId());
        profile.save(db);
        app.getSettings().setUserReferenceCode("PR25A");
        app.clearUserProfile();
        app.initUserProfile();
    }

    public static MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        HostApplication.runStartedServices();
        return controller.get();
    }

    /** Hands the app's next started activity intent for MainActivity with this action to it. */
    public static boolean deliverStarted(String action) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                controller.newIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Opens a cache's page on the details tab and waits for it. */
    public static void openCachePage(MainActivity activity, Geocache cache) throws InterruptedException {
        activity.getMainController().showCacheDetail(cache.getCacheId());
        waitFor("cache page loads", () -> tabFragment(activity, R.id.tab_details) != null
                && tabFragment(activity, R.id.tab_details).getView() instanceof WebView);
    }

    /** A tap on a link of the cache page, then a wait until it shows what it opens. */
    public static void tapLink(MainActivity activity, String url, String what, BooleanSupplier shown)
            throws InterruptedException {
        WebView page = (WebView) tabFragment(activity, R.id.tab_details).getView();
        Uri link = Uri.parse(url);
        WebResourceRequest tap = new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // The page takes the link once it has loaded its cache
        waitFor("cache page takes the link", () -> shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap));
        waitFor(what, shown);
    }

    /** The fragment a tab's navigation host shows. */
    public static Fragment tabFragment(MainActivity activity, int tabId) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(tabId);
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The shown dialog of a class, found in the activity's fragment manager. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (T) fragment;
            }
        }
        return null;
    }
}
