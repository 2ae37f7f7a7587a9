/*
 * Lists logs from the list menu. An imported and signed-in app plus one locally saved DNF draft
 * are checked under three searches: the latest logs, the user's local logs, and the latest logs
 * again with the found type switched off on the filter screen. shownLogs reads whatever the list
 * tab shows, and every check polls it through waitFor. The filter screen is a SettingsActivity
 * built by hand from the intent the menu started.
 */
package com.velnefen.velnefen.fragments;

import static com.velnefen.velnefen.fragments.AppDriver.tabFragment;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogType;
import app.cache.ui.LogAdapter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.SettingsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log list: chosen from the list menu, its search modes and the log filter. */
@RunWith(RobolectricTestRunner.class)
public class LogListFragmentTest {

    /**
     * Returns null while the list tab holds another fragment or its adapter isn't set yet. That
     * lets the waitFor lambdas poll before the list is ready, but only the first one checks for
     * null.
     */
    private static ArrayList<LogEntry> shownLogs(MainActivity activity) {
        Fragment fragment = tabFragment(activity, R.id.tab_list);
        if (!(fragment instanceof LogListFragment) || ((LogListFragment) fragment).getListAdapter() == null) {
            return null;
        }
        return ((LogAdapter) ((LogListFragment) fragment).getListAdapter()).getAllItems();
    }

    @Test
    public void listsLatestAndLocalLogsAndAppliesTheLogFilter() throws Exception {
        AppDriver.importAndSignIn();
        Geocache gate = Geocache.findByGcCode(AppDriver.app().getDatabase(), "GC4D5E6");
        LogEntry draft = new LogEntry();
        draft.setCacheId(gate.getCacheId());
        // Saved with gsId -1, the draft is the one row the local-logs search returns.
        draft.setGsId(-1);
        draft.setType(LogType.DidntFindIt);
        draft.setDate(System.currentTimeMillis());
        draft.setText("Column count did not work out");
        draft.save(AppDriver.app().getDatabase());
        MainActivity activity = AppDriver.launch().get();

        shadowOf(activity).clickMenuItem(R.id.menu_list_select_logs);
        // The null check is needed only here, because this is the first time the log list is
        // opened.
        assertTrue("latest logs listed", waitFor(() -> shownLogs(activity) != null && shownLogs(activity).size() == 4));

        shadowOf(activity).clickMenuItem(R.id.menu_list_search_logs_mylocallogs);
        assertTrue("local drafts listed", waitFor(() -> shownLogs(activity).size() == 1));
        assertEquals("Column count did not work out", shownLogs(activity).get(0).getText());

        // The filter screen hides found logs; the latest logs then show only the two DNFs
        shadowOf(activity).clickMenuItem(R.id.menu_list_search_logs_latest);
        // Switching back to the latest logs gives four rows again, which is the count the filter
        // is measured against.
        assertTrue("latest logs listed again", waitFor(() -> shownLogs(activity).size() == 4));
        shadowOf(activity).clickMenuItem(R.id.menu_list_filter_logs);
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), filter.getComponent().getClassName());
        // Robolectric only records the started activity, so it is built from the captured intent
        // to reach its preferences.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, filter).setup().get();
        PreferenceFragmentCompat screen = null;
        // The last PreferenceFragmentCompat found is used. If there is none, screen stays null and
        // the next line throws.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                screen = (PreferenceFragmentCompat) fragment;
            }
        }
        TwoStatePreference found = screen.findPreference("logfilter_type_found");
        // The switch changes the list while this activity stays running: two of the four rows
        // remain, and both are DNFs.
        found.performClick();
        assertTrue("found logs filtered out", waitFor(() -> shownLogs(activity).size() == 2));
        for (LogEntry log : shownLogs(activity)) {
            assertEquals(LogType.DidntFindIt, log.getType());
        }
        TextView header = activity.findViewById(R.id.label_header);
        // The header ends with the filter notice while a filter is active.
        assertTrue(header.getText().toString().endsWith(activity.getString(R.string.menu_list_filter_info)));
    }
}
