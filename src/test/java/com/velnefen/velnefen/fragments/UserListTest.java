/*
 * Robolectric tests that drive MainActivity through AppDriver over the users list and a user's
 * profile page. The first test imports a GPX file and lists its users. It narrows them to the
 * nearest, opens one user's caches, then cuts the network and checks that a row still opens a
 * stored profile. The second serves the web API through RemoteSyncTest, signs in, and checks
 * profile pages built from downloaded data. Both tests read pages from the WebView shadow's last
 * loadDataWithBaseURL call, and stopServer stops ApiServer after each test.
 */
package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import api.parser.RemoteSyncTest;

import app.cache.model.CacheType;
import app.cache.model.User;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.SignInTest;

import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import stubs.server.ApiServer;

/** Job: the users list and a user's profile page, from the imported data and from the web API. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    /**
     * Collects the row names into a sorted set, so the assertions hold whatever order the list
     * shows. For rows Carol, Alice, Bob, toString gives "[Alice, Bob, Carol]". A row that is not a
     * User throws ClassCastException.
     */
    static TreeSet<String> names(ArrayList<Object> rows) {
        TreeSet<String> names = new TreeSet<>();
        for (Object row : rows) {
            names.add(((User) row).getName());
        }
        return names;
    }

    @Test
    public void usersListAndProfilePage() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        MainActivity activity = AppDriver.launch().get();
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_users);
        UserListFragment users = (UserListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        assertEquals("[Alice, Bob, Carol]", names(AppDriver.waitForRows(users, 3)).toString());
        // Nearest users are the owners of caches
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_users_nearest);
        assertEquals("[Alice, Bob]", names(AppDriver.waitForRows(users, 2)).toString());

        // A user's caches, from the row's context menu
        User owner = (User) AppDriver.rows(users).get(0);
        // The context item is chosen on list position 1 while the owner was read from row 0; the
        // expected code below depends on which name that row holds.
        AppDriver.chooseContextItem(users.getListView(), 1, activity.getString(R.string.menu_list_search_users_caches));
        CacheListFragment owned = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        // Row order is not fixed by the test, so the expected cache code follows the owner's name:
        // GC1A2B3 for Alice, otherwise GC4D5E6.
        assertEquals(owner.getName().equals("Alice") ? "GC1A2B3" : "GC4D5E6", CacheListTest.codes(AppDriver.waitForRows(owned, 1)));
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_users);
        // The list tab now holds the CacheListFragment, so the users fragment must be looked up
        // again after switching back.
        users = (UserListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitForRows(users, 2);

        // Offline, a user's row opens the profile page stored in the database
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees itself offline, so the click below has to use
        // the profile kept in the database.
        shadowOf(network).setActiveNetworkInfo(null);
        User first = (User) AppDriver.rows(users).get(0);
        AppDriver.clickRow(users, 0);
        assertTrue(AppDriver.waitFor(() -> AppDriver.tabFragment(activity, R.id.tab_details) instanceof UserDetailFragment));
        WebView web = (WebView) AppDriver.tabFragment(activity, R.id.tab_details).getView();
        // The null check comes first because nothing may have been loaded into the WebView yet
        // while waiting.
        assertTrue(AppDriver.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(first.getName())));
    }

    /**
     * Looks the details fragment up again on every poll, since the tab's fragment can be replaced
     * between loads. Returns true once the last HTML loaded contains the text, and false if
     * waitFor gives up.
     */
    private static boolean pageShows(MainActivity activity, String text) throws InterruptedException {
        return AppDriver.waitFor(() -> {
            LoadDataWithBaseURL page = shadowOf((WebView) AppDriver.tabFragment(activity, R.id.tab_details).getView()).getLastLoadDataWithBaseURL();
            return page != null && page.data.contains(text);
        });
    }

    @Test
    public void profilePagesFromTheWebApi() throws Exception {
        // The returned application is kept for waitForUserProfile, which supplies the signed-in
        // user's profile id further down.
        MainApplication app = RemoteSyncTest.serve();
        MainActivity activity = QueryTest.launchSignedIn().get();
        // Another user's row opens a page that shows the profile downloaded for it
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_users);
        UserListFragment users = (UserListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        ArrayList<Object> rows = AppDriver.waitForRows(users, 2);
        // Clicks whichever of the two rows holds "Spreefuchs".
        AppDriver.clickRow(users, ((User) rows.get(0)).getName().equals("Spreefuchs") ? 0 : 1);
        SignInTest.waitForQueries();
        // SignInTest.events() is the failure message, so a failed wait reports what happened
        // during sign-in.
        assertTrue(SignInTest.events(), pageShows(activity, "Hiding caches along the river since 2012."));
        // and the caches the user hides, by type, as the server's data holds them
        assertTrue(pageShows(activity, activity.getString(R.string.label_userprofile_hiddencaches) + " (2)"));
        assertTrue(pageShows(activity, "<td>" + CacheType.Earthcache.getName() + "</td><td>1</td>"));

        // The signed-in user's page: the two finds of the server's data, by cache type
        activity.getMainController().showUserProfile(0, app.waitForUserProfile().getUserProfileId(), false, true);
        assertTrue(pageShows(activity, activity.getString(R.string.label_userprofile_foundcaches) + " (2)"));
        assertTrue(pageShows(activity, "<td>" + CacheType.Multi.getName() + "</td><td>1</td>"));
    }

    @After
    public void stopServer() {
        // Runs after each test, pass or fail, so the next test starts with no server left running.
        ApiServer.stop();
    }
}
