/*
 * Tests the settings screens against a running MainActivity. startWithCaches imports a GPX file of
 * two caches and launches the activity, listText flattens the cache list's visible text, and each
 * setting change is checked by waiting until that text changes. SettingsActivity is built from the
 * intent MainActivity starts, and screens are opened through their root preference and left with
 * Up. Intents the settings send on to the app are pulled from the shadow application's queue with
 * nextStarted and handed to MainActivity by hand. The locale and the billing stub are reset after
 * each test since both are process-wide.
 */
package com.velnefen.velnefen.activities;

import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.cache.db.DatabaseWrapper;
import app.cache.util.GeoUtils;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.OfflineMapsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings from the main menu: the units re-format the cache list, the language recreates. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Shared with other tests. Copies the two-cache GPX resource into storageDir/gpx, imports it
     * into the app database, sets the last map coordinate so distances can be shown, and launches
     * MainActivity as the launcher would. The import runs before launch, so the first list already
     * holds both caches.
     */
    public static MainActivity startWithCaches() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File dir = new File(MainApplication.storageDir, "gpx");
        dir.mkdirs();
        try (InputStream in = SettingsActivityTest.class.getResourceAsStream("/gpx/two-caches.gpx");
             FileOutputStream out = new FileOutputStream(new File(dir, "two-caches.gpx"))) {
            in.transferTo(out);
        }
        DatabaseWrapper db = app.getDatabase();
        // importFile is given the folder path and reads the copied file from it; the service
        // instance from HostApplication serves as the context.
        new GpxImporter(HostApplication.service.get(), db, "Bob", System.currentTimeMillis(), new ImportStats())
                .importFile(dir.getPath(), false);
        // Potsdam, about 25 km from the caches in Berlin
        app.getSettings().setMapLastCoord(GeoUtils.encode(52.39, 13.06));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Collects the text of every TextView under view into out, depth first in child order, and
     * returns out; views that are neither TextView nor ViewGroup add nothing.
     */
    static ArrayList<String> texts(View view, ArrayList<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Joins all texts of the list tab's current child fragment with "|", so checks can use
     * contains on one string; the list tab must already have a primary navigation fragment with a
     * view.
     */
    public static String listText(MainActivity activity) {
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.tab_list)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        return String.join("|", texts(list.getView(), new ArrayList<>()));
    }

    /**
     * Clicking a screen preference replaces the fragment in R.id.settings; the idle lets that
     * transaction commit, so the second lookup returns the new screen rather than the root.
     */
    private static PreferenceFragmentCompat openScreen(SettingsActivity settings, String key) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        root.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Acts like a user choice: the value is stored only if the change listener accepts it, and the
     * idle runs whatever the listener posted.
     */
    private static void change(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Restores the default locale that the language check changes and clears the owned purchases,
     * both of which outlive a single test.
     */
    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
        BillingClient.setOwnedPurchases(null);
    }

    /**
     * Takes started intents from the application's queue, services or activities, until one has
     * the wanted action extra or intent action. Intents passed over are consumed, and null means
     * the queue ran out.
     */
    static Intent nextStarted(boolean service, String match) {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
            if (match.equals(intent.getStringExtra("action")) || match.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void settingsChangeTheListsThePollingAndTheLanguage() throws Exception {
        MainActivity activity = startWithCaches();
        // Distances in km appear once the list has a position to measure from, and the unit switch
        // below relies on them being there.
        waitFor(() -> listText(activity).contains(" km"));
        assertTrue(listText(activity), listText(activity).contains("Gate Multi"));
        assertTrue(listText(activity), listText(activity).contains(" km"));

        shadowOf(activity).clickMenuItem(R.id.menu_more_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent MainActivity started is used to build the settings activity, since
        // Robolectric does not launch it on its own.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // Every screen of the root opens with its own preferences; Up gives back the title it opened with, the app's name
        assertEquals(settings.getString(R.string.app_name), settings.getTitle().toString());
        for (String screen : new String[]{"screen_general", "screen_localisation", "screen_geocaching", "screen_list",
                "screen_details", "screen_map", "screen_compass", "screen_discarding", "screen_filter_caches",
                "screen_filter_logs", "screen_filter_events"}) {
            assertTrue(screen, openScreen(settings, screen).getPreferenceScreen().getPreferenceCount() > 0);
            settings.onSupportNavigateUp();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(settings.getString(R.string.app_name), settings.getTitle().toString());
        }

        // Units: the distances in the cache list are re-formatted
        PreferenceFragmentCompat localisation = openScreen(settings, "screen_localisation");
        // The list changes without a restart: the wait and both asserts check that km has given
        // way to mi.
        change(localisation.findPreference("distanceunit"), "1");
        waitFor(() -> listText(activity).contains(" mi"));
        assertTrue(listText(activity), listText(activity).contains(" mi"));
        assertFalse(listText(activity), listText(activity).contains(" km"));
        change(localisation.findPreference("dateunit"), "1");
        waitFor(() -> listText(activity).contains("2018-09-10"));
        assertTrue(listText(activity), listText(activity).contains("2018-09-10"));
        settings.onSupportNavigateUp();

        // Cache filter: the list drops the multi cache
        SwitchPreference multi = openScreen(settings, "screen_filter_caches").findPreference("cachefilter_type_multistage");
        multi.performClick();
        waitFor(() -> !listText(activity).contains("Gate Multi"));
        assertFalse(listText(activity), listText(activity).contains("Gate Multi"));
        settings.onSupportNavigateUp();

        // Polling on: the service reschedules and the battery optimisation is checked
        SwitchPreference poll = openScreen(settings, "screen_geocaching").findPreference("querypoll");
        // Unchecking first makes the click turn polling on, whatever the stored value was.
        poll.setChecked(false);
        poll.performClick();
        assertNotNull(nextStarted(true, "poll_changed"));
        // The settings ask MainActivity to check battery optimisation. The intent is handed over
        // by hand, and the activity must then start the system request to ignore them.
        Intent check = nextStarted(false, "check_battery_optimizations");
        activity.onNewIntent(check);
        assertNotNull(nextStarted(false, android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        settings.onSupportNavigateUp();

        // Offline maps: disabled unpaid; bought, the item opens the offline maps dialog in MainActivity
        assertFalse(openScreen(settings, "screen_map").findPreference("mapofflinemaps").isEnabled());
        settings.onSupportNavigateUp();
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("offline_maps", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
        ((MainApplication) activity.getApplication()).getSessionManager().restorePurchases();
        // A local map index (no map server here) for the dialog to list
        new File(MainApplication.storageDir, "maps").mkdirs();
        // restorePurchases reads the owned purchases set above, which enables the item; the index
        // file gives the dialog something to list without a network.
        Files.write(new File(MainApplication.storageDir, "maps/index.txt").toPath(), "berlin,europe/berlin.map,3096,1796083200,13,52,14,53\n".getBytes());
        openScreen(settings, "screen_map").findPreference("mapofflinemaps").performClick();
        // The click only sends an intent; MainActivity opens the dialog once it receives it, and
        // the wait checks that the dialog has a view.
        activity.onNewIntent(nextStarted(false, "show_offline_maps"));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof OfflineMapsDialog && f.getView() != null)));
        settings.onSupportNavigateUp();

        // The language is applied through LocaleHelper when the screen is recreated
        change(openScreen(settings, "screen_localisation").findPreference("language"), "de_DE");
        // The chosen value is stored in the settings and also becomes the JVM default locale,
        // which the After method resets.
        assertEquals("de_DE", ((MainApplication) RuntimeEnvironment.getApplication()).getSettings().getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
