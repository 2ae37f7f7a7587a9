/*
 * Test helpers that drive the app under Robolectric and synchronise with its work. They launch the
 * main activity, import GPX resources directly or through a VIEW intent, and read tabs, dialogs,
 * menus and expandable lists. Nearly every step idles the main looper so that posted work finishes
 * before the next check. waitFor polls a condition between idles for up to about 20 s and returns
 * a boolean, so callers assert on it. The list helpers count rows across groups, and the dialog
 * helpers act on the latest shown dialog.
 */
package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.ImportActivity;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would: launcher start, opening files with the app, menus, tabs, the
 * cache page's links; and the log tests' fixture: the GPX file imported, the user signed in as
 * Carol (PR25A, a finder in the fixture) with a stored profile.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * The launcher intent names MainActivity explicitly, so the activity starts as it would from
     * the home screen. setup() resumes it, and idle() then runs the work it posted.
     */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Imports two-caches.gpx and stores Carol's profile, as a login would. */
    public static void importAndSignIn() throws Exception {
        MainApplication app = app();
        DatabaseWrapper db = app.getDatabase();
        new GpxImporter(HostApplication.service.get(), db, "Carol", System.currentTimeMillis(), new ImportStats())
                .importFile(copy("/gpx/two-caches.gpx").getParent(), false);
        User carol = User.getUserByGsId(db, "PR25A");
        UserProfile profile = new UserProfile();
        profile.setUserId(carol.getId());
        profile.save(db);
        app.getSettings().setUserReferenceCode("PR25A");
        app.clearUserProfile();
        app.initUserProfile();
    }

    /** Hands the app's next started activity intent for MainActivity with this action to it. */
    public static boolean deliverStarted(ActivityController<MainActivity> controller, String action) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                controller.newIntent(intent);
                idle();
                return true;
            }
        }
        return false;
    }

    /** Copies a test resource into the app's storage folder. */
    public static File copy(String resource) throws Exception {
        File dir = new File(MainApplication.storageDir, "test");
        dir.mkdirs();
        File file = new File(dir, new File(resource).getName());
        try (InputStream in = AppDriver.class.getResourceAsStream(resource);
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    /** Opens a file with the app (ImportActivity VIEW intent) and waits for the import to end. */
    public static void openWithApp(String resource) throws Exception {
        Uri uri = Uri.fromFile(copy(resource));
        Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // The started services must run before waitForImports, which only joins import threads
        // alive when it looks.
        HostApplication.runStartedServices();
        waitForImports();
    }

    /** Waits (bounded) for the service's import threads to end. */
    public static void waitForImports() throws InterruptedException {
        // The thread snapshot is taken once. Threads are matched by the class-name suffix and each
        // one is joined for up to 20 s, so threads started after the snapshot are not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$ImportThread")) {
                thread.join(20000);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                idle();
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The fragment a tab shows. */
    public static Fragment tabFragment(MainActivity activity, int tabId) {
        idle();
        // The tab's host fragment is found by id, and the shown page is its child manager's
        // primary navigation fragment. This can be null while navigation is in progress, which is
        // why callers check it inside waitFor.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(tabId);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Opens a cache's page on the details tab and waits for it. */
    public static void openCachePage(MainActivity activity, Geocache cache) throws InterruptedException {
        activity.getMainController().showCacheDetail(cache.getCacheId());
        assertTrue("cache page loads", waitFor(() -> tabFragment(activity, R.id.tab_details) != null
                && tabFragment(activity, R.id.tab_details).getView() instanceof WebView));
    }

    /** A tap on a link of the cache page, then a wait until it shows what it opens. */
    public static void tapLink(MainActivity activity, String url, String what, BooleanSupplier shown)
            throws InterruptedException {
        WebView page = (WebView) tabFragment(activity, R.id.tab_details).getView();
        Uri link = Uri.parse(url);
        // A hand-made main-frame GET request with a user gesture, as a WebView would pass to its
        // client for a tapped link; its headers are null.
        WebResourceRequest tap = new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // The page takes the link once it has loaded its cache
        assertTrue("cache page takes the link", waitFor(() -> shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap)));
        assertTrue(what, waitFor(shown));
    }

    /** The shown dialog of a class, found in the activity's fragment manager. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        // Only dialog fragments whose dialog exists and is showing count. A dismissed fragment
        // still attached is skipped, so null means nothing of the type is on screen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                // The unchecked cast cannot fail, because isInstance was checked first.
                return (T) fragment;
            }
        }
        return null;
    }

    /** Builds the options menu as the action bar does, then selects the item with the given id. */
    public static boolean selectMenuItem(MainActivity activity, int itemId) {
        Menu menu = optionsMenu(activity);
        MenuItem item = menu.findItem(itemId);
        // A missing item fails the test with the resource entry name of the id rather than
        // returning false.
        if (item == null) {
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(itemId));
        }
        // Selection goes through the activity's options-panel callback, the way the action bar
        // delivers it. The return value tells whether anything handled the item.
        boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        return handled;
    }

    public static Menu optionsMenu(MainActivity activity) {
        idle();
        // A fresh menu is built on each call, so items reflect the current tab and state. Create
        // is called before prepare, the order the framework uses.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        idle();
        return menu;
    }

    /** Long-presses a list row and chooses an item of the context menu that opens. */
    public static void chooseContextItem(ExpandableListView list, int flatPosition, CharSequence title) {
        idle();
        // The flat position is converted to a child index of the visible rows, so the row must be
        // on screen; otherwise getChildAt returns null.
        View row = list.getChildAt(flatPosition - list.getFirstVisiblePosition());
        if (!list.showContextMenuForChild(row)) {
            throw new AssertionError("no context menu");
        }
        // The context menu is expected as a platform AlertDialog, the latest dialog shown. Its
        // adapter items are menu items, matched by title.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    /** The rows of an expandable list, group by group. */
    public static ArrayList<Object> rows(ExpandableListFragment fragment) {
        idle();
        ArrayList<Object> rows = new ArrayList<>();
        ExpandableListAdapter adapter = fragment.getListAdapter();
        // Only child rows are collected, not group headers, and a list without an adapter gives an
        // empty result.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(adapter.getChild(g, c));
            }
        }
        return rows;
    }

    /** Waits until the list shows the given number of rows. */
    public static ArrayList<Object> waitForRows(ExpandableListFragment fragment, int count) throws InterruptedException {
        // The wait's result is ignored and the rows are returned as they are, so a count never
        // reached shows up in the caller's assertion instead.
        waitFor(() -> rows(fragment).size() == count);
        return rows(fragment);
    }

    /** Chooses an item of the latest dialog's list. */
    public static void chooseDialogItem(int position) {
        // Unlike the context menu, these dialogs are AppCompat AlertDialogs, and the cast fails
        // otherwise.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    /** Presses a button of the latest (AppCompat) alert dialog. */
    public static void pressDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Taps the row-th row of an expandable list, counted over all groups. */
    public static void clickRow(ExpandableListFragment fragment, int row) {
        ExpandableListView list = fragment.getListView();
        ExpandableListAdapter adapter = fragment.getListAdapter();
        int group = 0;
        // row is counted over all groups. For groups with 1 and 2 children, row 2 drops 1 to
        // become row 1 in group 1. A row beyond the total runs past the last group.
        while (row >= adapter.getChildrenCount(group)) {
            row -= adapter.getChildrenCount(group++);
        }
        // The group is expanded before its flat position is asked for, because children of a
        // collapsed group have none. setSelection scrolls the child into the visible range that
        // getChildAt covers.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
        list.setSelection(flat);
        idle();
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        idle();
    }
}
