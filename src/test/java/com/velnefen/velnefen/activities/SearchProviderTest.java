/*
 * Runs a search through MainActivity's ACTION_SEARCH handling over two imported caches and checks
 * that the list keeps only the match. It then queries SearchProvider's suggestion URI to see the
 * earlier search offered again for a typed prefix.
 */
package com.velnefen.velnefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velnefen.velnefen.fragments.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search from the search box: the cache list shows the matches, the query becomes a suggestion. */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

    @Test
    public void searchFindsACacheByNameAndIsSuggestedLater() throws Exception {
        String authority = "com.velnefen.velnefen.activities.SearchProvider";
        // Registers the provider under its authority so the content resolver query below reaches
        // it.
        Robolectric.setupContentProvider(SearchProvider.class, authority);
        MainActivity activity = SettingsActivityTest.startWithCaches();
        // The result of this wait is not checked; it only gives the import time to reach the list
        // before searching.
        AppDriver.waitFor(() -> SettingsActivityTest.listText(activity).contains("Gate Multi"));

        activity.searchCaches(false);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Fernseh");
        activity.onNewIntent(search);
        AppDriver.waitFor(() -> SettingsActivityTest.listText(activity).contains("Fernsehturm Cache"));
        String list = SettingsActivityTest.listText(activity);
        assertTrue(list, list.contains("Fernsehturm Cache"));
        assertFalse(list, list.contains("Gate Multi"));

        // The prefix "Fern" goes in as the selection argument, and the first suggestion must be
        // the whole earlier query "Fernseh".
        try (Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{"Fern"}, null)) {
            assertTrue(suggestions.moveToFirst());
            assertEquals("Fernseh", suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
    }
}
