/*
 * Tests the cache list tab. The tests import GPX resources through the VIEW intent and compare the
 * listed codes in display order, space-separated. They cover the search modes from the options
 * menu, context menu actions, deleting the listed caches, the cache filter edited on its settings
 * screen, a text search, and the list opened from an import notification or from the map. Each
 * test waits for a row count before comparing codes, since lists fill asynchronously.
 */
package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.cache.model.Geocache;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.SettingsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job: the cache lists, their search modes, filters, context actions and delete. */
@RunWith(RobolectricTestRunner.class)
public class CacheListTest {

    /**
     * Rows are cast to Geocache, so this only suits lists of caches; an empty list gives an empty
     * string.
     */
    static String codes(ArrayList<Object> rows) {
        StringBuilder codes = new StringBuilder();
        for (Object row : rows) {
            codes.append(codes.length() > 0 ? " " : "").append(((Geocache) row).getCode());
        }
        return codes.toString();
    }

    static CacheListFragment cacheList(MainActivity activity) {
        return (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
    }

    @Test
    public void searchModesContextActionsAndDelete() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        MainActivity activity = AppDriver.launch().get();
        CacheListFragment list = cacheList(activity);
        // Latest: newest hidden first
        assertEquals("GC4D5E6 GC1A2B3", codes(AppDriver.waitForRows(list, 2)));
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_caches_nearest);
        assertEquals(2, AppDriver.waitForRows(list, 2).size());
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_caches_dnf);
        // Neither cache has a did-not-find log, so the list empties.
        assertEquals(0, AppDriver.waitForRows(list, 0).size());

        AppDriver.selectMenuItem(activity, R.id.menu_list_search_caches_latest);
        AppDriver.waitForRows(list, 2);
        // Flat position 1 is the row under the first group header: GC4D5E6, the cache the
        // favourites search then returns.
        AppDriver.chooseContextItem(list.getListView(), 1, activity.getString(R.string.menu_list_cache_add_favorite));
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_caches_favorites);
        assertEquals("GC4D5E6", codes(AppDriver.waitForRows(list, 1)));

        AppDriver.chooseContextItem(list.getListView(), 1, activity.getString(R.string.menu_list_viewdetails));
        assertTrue(activity.getMenuController().isDetailsTab());
        assertTrue(AppDriver.tabFragment(activity, R.id.tab_details) instanceof CacheDetailFragment);

        // Delete the listed caches: the favourite goes, the other stays
        activity.getMenuController().navigateBack();
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.tab_list);
        // Only the listed caches are deleted. With the favourites search still shown, that is
        // GC4D5E6 alone, while GC1A2B3 stays in the database.
        AppDriver.selectMenuItem(activity, R.id.menu_list_delete_caches);
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, AppDriver.waitForRows(list, 0).size());
        assertTrue(AppDriver.waitFor(() -> Geocache.findByGcCode(activity.getDatabase(), "GC4D5E6") == null));
        assertNotNull(Geocache.findByGcCode(activity.getDatabase(), "GC1A2B3"));
    }

    @Test
    public void cacheFilterFromSettingsHidesCachesButNotSearchResults() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        AppDriver.openWithApp("/lists/one-cache.gpx");
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        CacheListFragment list = cacheList(activity);
        assertEquals("GC7F8A9 GC4D5E6 GC1A2B3", codes(AppDriver.waitForRows(list, 3)));

        // Terrain 2 is switched off: terrain 2 is hidden, terrain 2.5 is not
        AppDriver.selectMenuItem(activity, R.id.menu_list_filter_caches);
        // The filter menu item starts the settings activity, which is built from that captured
        // intent.
        Intent filterScreen = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, filterScreen).setup().get();
        AppDriver.idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        TwoStatePreference terrain2 = screen.findPreference("cachefilter_terrain_2");
        // Clicking the switch unchecks it and stores the setting; the list reloads with the
        // terrain-2 cache GC1A2B3 gone.
        terrain2.performClick();
        assertFalse(terrain2.isChecked());
        AppDriver.idle();
        assertEquals("GC7F8A9 GC4D5E6", codes(AppDriver.waitForRows(list, 2)));
        // A filtered list ends its header with the filter note.
        assertTrue(((TextView) activity.findViewById(R.id.label_header)).getText().toString()
                .endsWith(activity.getString(R.string.menu_list_filter_info)));

        // A text search shows what it finds, filtered or not
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fernseh"));
        // The list fragment is looked up again, because the search intent may show a new one.
        assertEquals("GC1A2B3", codes(AppDriver.waitForRows(cacheList(activity), 1)));
    }

    @Test
    public void importedListShowsOnlyTheImportedCaches() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        // A cache-only import notifies with a list of just its caches
        AppDriver.openWithApp("/lists/one-cache.gpx");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped through its shadow to get the intent it
        // would send, which is then handed to the running activity.
        Intent open = shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent();
        controller.newIntent(open);
        assertEquals("GC7F8A9", codes(AppDriver.waitForRows(cacheList(activity), 1)));
    }

    @Test
    public void onMapListsTheCachesTheMapShows() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        AppDriver.openWithApp("/lists/one-cache.gpx");
        MainActivity activity = AppDriver.launch().get();
        CacheListFragment list = cacheList(activity);
        AppDriver.waitForRows(list, 3);
        // The map is centred on the Munich cache, then the list asks the map what it shows
        AppDriver.chooseContextItem(list.getListView(), 1, activity.getString(R.string.menu_list_displaymap));
        assertTrue(activity.getMenuController().isMapTab());
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.tab_list);
        AppDriver.selectMenuItem(activity, R.id.menu_list_search_caches_onmap);
        assertEquals("GC7F8A9", codes(AppDriver.waitForRows(list, 1)));
    }
}
