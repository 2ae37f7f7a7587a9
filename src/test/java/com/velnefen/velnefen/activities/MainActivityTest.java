/*
 * Starts MainActivity under Robolectric in two ways. The first run starts it as the launcher would
 * and steps through the bottom navigation, checking that each tab's container becomes visible. The
 * second runs after the database file has been replaced by a folder, and checks that the activity
 * stays up and shows the open error in a snackbar. Each step idles the main looper so posted work
 * and fragment changes have run before the asserts.
 */
package com.velnefen.velnefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.fragments.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: MainActivity from its launcher intent, with the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromLauncherAndSwitchesTabs() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        // setup() runs create, start and resume; the idle below then runs what those steps posted
        // to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertNotNull(nav);
        // tabs and containers are paired by index, so a tab added to one array needs its container
        // at the same place in the other.
        int[] tabs = {R.id.tab_details, R.id.tab_map, R.id.tab_compass, R.id.tab_list};
        int[] containers = {R.id.container_details, R.id.container_map, R.id.container_compass, R.id.container_list};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(containers[i]).getVisibility());
        }
    }

    @Test
    public void anUnusableDatabaseAtStartIsShownAndTheAppKeepsRunning() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The database breaks once the app's start task has loaded the profile: run into the broken
        // database while the activity is created, that task would report it from its own thread
        assertTrue(AppDriver.waitFor(() -> app.getUserProfile() != null));
        // The database file turns into a folder: opening it fails, which the app records
        app.closeDbHelper();
        File db = new File(MainApplication.storageDir + "VelneFen.db");
        assertTrue(db.delete() && db.mkdir());
        // The null here proves the open really fails before the activity is built, so the test
        // covers the failure path and not a working database.
        assertNull(app.getDatabase());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The start failure shows as a message over the screen, which stays in place
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.error_db_open), message.getText().toString());
    }
}
