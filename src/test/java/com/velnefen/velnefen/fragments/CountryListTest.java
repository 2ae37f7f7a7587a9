package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertEquals;

import app.cache.model.Country;
import app.cache.model.State;
import app.cache.ui.CountryAdapter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: countries and states with their cache and found counts, opening the caches of one. */
@RunWith(RobolectricTestRunner.class)
public class CountryListTest {

    @Test
    public void countriesAndStatesWithCountsOpenTheirCaches() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        AppDriver.openWithApp("/lists/one-cache.gpx");
        MainActivity activity = AppDriver.launch().get();
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_countries);
        CountryListFragment countries = (CountryListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        ArrayList<Object> states = AppDriver.waitForRows(countries, 2);
        Country germany = ((CountryAdapter) countries.getListAdapter()).getCacheForGroup(0);
        assertEquals("Germany", germany.getName());
        assertEquals(3, germany.getCacheCount());
        assertEquals(0, germany.getFoundCount());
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
        AppDriver.chooseContextItem(countries.getListView(), 0, activity.getString(R.string.menu_list_search_countries_caches));
        assertEquals(3, AppDriver.waitForRows(CacheListTest.cacheList(activity), 3).size());

        // No finds: the countries with finds are none
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_countries);
        countries = (CountryListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_countries_found);
        CountryListFragment found = countries;
        AppDriver.waitFor(() -> found.getListAdapter() != null && found.getListAdapter().getGroupCount() == 0);
        assertEquals(0, found.getListAdapter().getGroupCount());
    }
}
