/*
 * Imports two GPX files before the launch, then drives the countries list. It checks the
 * per-country and per-state cache and found counts, that a state and a country's context menu open
 * their caches, and that the found-only search shows nothing. It then starts the API server, signs
 * in and checks that the countries and states the API sends are joined to the imported rows by
 * name instead of being added again. The server is stopped after each test so the next one starts
 * offline.
 */
package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertEquals;

import api.parser.RemoteSyncTest;

import app.cache.model.Country;
import app.cache.model.State;
import app.cache.ui.CountryAdapter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.SignInTest;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ApiServer;

/** Job: countries and states with their cache and found counts, opening the caches of one; the API's join them. */
@RunWith(RobolectricTestRunner.class)
public class CountryListTest {

    @Test
    public void countriesAndStatesWithCountsOpenTheirCaches() throws Exception {
        // Together the two files give three caches in Germany, split one in Bayern and two in the
        // other state.
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        AppDriver.openWithApp("/lists/one-cache.gpx");
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_countries);
        CountryListFragment countries = (CountryListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        // The rows returned are the states under the expanded country, while the country itself is
        // read as group 0 of the adapter.
        ArrayList<Object> states = AppDriver.waitForRows(countries, 2);
        Country germany = ((CountryAdapter) countries.getListAdapter()).getCacheForGroup(0);
        assertEquals("Germany", germany.getName());
        assertEquals(3, germany.getCacheCount());
        assertEquals(0, germany.getFoundCount());
        // The order of the two states isn't fixed, so Bayern's index is found by name and the
        // other state is 1 - bayern.
        int bayern = ((State) states.get(0)).getName().equals("Bayern") ? 0 : 1;
        assertEquals(1, ((State) states.get(bayern)).getCacheCount());
        assertEquals(2, ((State) states.get(1 - bayern)).getCacheCount());

        // A state opens its caches
        AppDriver.clickRow(countries, bayern);
        CacheListFragment caches = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        assertEquals("GC7F8A9", CacheListTest.codes(AppDriver.waitForRows(caches, 1)));

        // The country's caches, all and found only, from its context menu
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_countries);
        countries = (CountryListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitForRows(countries, 2);
        // The context menu item is chosen by its title text, so a change to that string resource
        // changes what this selects.
        AppDriver.chooseContextItem(countries.getListView(), 0, activity.getString(R.string.menu_list_search_countries_caches));
        assertEquals(3, AppDriver.waitForRows(CacheListTest.cacheList(activity), 3).size());

        // No finds: the countries with finds are none
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_countries);
        countries = (CountryListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_countries_found);
        // The list is copied into an effectively final local so the lambdas below can use it.
        CountryListFragment found = countries;
        // The result of waitFor isn't asserted here, so the next line asserts the empty group
        // count itself.
        AppDriver.waitFor(() -> found.getListAdapter() != null && found.getListAdapter().getGroupCount() == 0);
        assertEquals(0, found.getListAdapter().getGroupCount());

        // The first sign-in after the imports: the API's countries and states are the imported
        // rows, matched by name, now with their ids; Brandenburg comes new
        MainApplication app = RemoteSyncTest.serve();
        // The flush runs off the test thread, which stays free for signInThroughDialog to drive
        // the sign-in dialog.
        new Thread(() -> app.getDownloadManager().flushCache()).start();
        SignInTest.signInThroughDialog(controller);
        // The row found by the API's country id is the imported Germany row, and the row found by
        // the state id is the imported non-Bavarian state, so sign-in added ids to them rather
        // than new rows.
        assertEquals(germany.getCountryId(), Country.findByGsId(app.getDatabase(), 79).getCountryId());
        assertEquals(((State) states.get(1 - bayern)).getId(), State.findByGsId(app.getDatabase(), 136).getId());
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_countries_all);
        // The rows grow from two to three while the group count stays one, so the state that came
        // new sits under the existing country.
        assertEquals(3, AppDriver.waitForRows(found, 3).size());
        assertEquals(1, found.getListAdapter().getGroupCount());
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }
}
