/*
 * Fills the event log, then checks it. The launch and a GPX import produce one Import event, and
 * one event is logged directly for each of three other types. The test then opens the import's
 * logs from its row, and switches four types off on the filter screen. The filter screen is a
 * SettingsActivity that is built by hand from the intent the menu started, while the main activity
 * is paused. Resuming it afterwards shows a list shorter by exactly the four events created here.
 */
package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.cache.model.Event;
import app.cache.model.EventType;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.SettingsActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job: the event log with its filter, and the logs of an import opened from it. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    /**
     * Counts the rows of one type. Every row must be an Event, or the cast throws.
     */
    static int count(ArrayList<Object> rows, EventType type) {
        int count = 0;
        for (Object row : rows) {
            count += ((Event) row).getType() == type ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eventsFilterAndImportLogs() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        // The import runs after the launch, so it produces the single Import event counted below.
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        // one event of each type whose switch sits last on the filter screen
        EventType[] others = {EventType.EmailPoll, EventType.NewMail, EventType.Unknown};
        for (EventType type : others) {
            // Each event's text is its type's name, which leaves one event per type in the log.
            Event.log((MainApplication) activity.getApplication(), activity.getDatabase(), type, type.name());
        }
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_events);
        EventListFragment events = (EventListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitFor(() -> count(AppDriver.rows(events), EventType.Import) == 1);
        ArrayList<Object> rows = AppDriver.rows(events);
        assertEquals(1, count(rows, EventType.Import));
        // The full row count is kept so that the filtered list can be checked as this count minus
        // four.
        int all = rows.size();

        // The import event opens the logs it imported
        for (int i = 0; i < rows.size(); i++) {
            if (((Event) rows.get(i)).getType() == EventType.Import) {
                AppDriver.clickRow(events, i);
            }
        }
        assertTrue(AppDriver.waitFor(() -> AppDriver.tabFragment(activity, R.id.tab_list) instanceof LogListFragment));
        LogListFragment logs = (LogListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        assertEquals(3, AppDriver.waitForRows(logs, 3).size());

        // The filter screen lists each switch once; each hides its own events: back on the list they are gone
        AppDriver.selectMenuItem(activity, R.id.menu_list_select_events);
        EventListFragment filtered = (EventListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitForRows(filtered, all);
        AppDriver.selectMenuItem(activity, R.id.menu_list_filter_events);
        // Robolectric records the started activity instead of showing it. The main activity is
        // paused so that resuming it later makes it read the changed filter.
        Intent filterScreen = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, filterScreen).setup();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings);
        HashSet<String> keys = new HashSet<>();
        // HashSet.add returns false for a key already present, so each preference key must appear
        // only once on the screen.
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
            assertTrue(keys.add(screen.getPreferenceScreen().getPreference(i).getKey()));
        }
        // Each click switches off one type: import plus the three created above. idle lets each
        // change settle before the next click.
        for (String key : new String[]{"import", "poll", "newmail", "unknown"}) {
            ((TwoStatePreference) screen.findPreference("eventfilter_type_" + key)).performClick();
            AppDriver.idle();
        }
        settings.pause().stop();
        controller.resume();
        // Exactly four rows disappear, so the switches hid only their own events and left the
        // other types listed.
        rows = AppDriver.waitForRows(filtered, all - 4);
        assertEquals(0, count(rows, EventType.Import));
        for (EventType type : others) {
            assertEquals(0, count(rows, type));
        }
    }
}
