/*
 * Hosts the app's preference screens in one activity, opening on the screen named by the "root"
 * extra or on the root screen, and pushing nested screens onto a back stack when a preference
 * names a fragment class. Each screen fragment extends BaseSettingsFragment, which gives it the
 * application object and settings store in onCreatePreferences, plus helpers to attach change
 * listeners or enable preferences by key. Listeners on the filter and language screens post a
 * numbered message to ActionHandler, whose main-thread code reloads filters from settings and
 * notifies the application's image store. Other listeners act directly inside the change callback.
 * Each screen sets the activity title; the title is saved across recreation and reset to the app
 * name when the back stack empties.
 */
package com.velnefen.velnefen.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.cache.model.Event;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Settings;
import app.cache.model.Waypoint;
import app.cache.util.DateUtils;
import app.cache.util.IntentGuard;
import app.cache.util.LocaleHelper;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

import java.lang.ref.WeakReference;

/**
 * Implements the preference library's start-fragment callback, so that preferences with a fragment
 * attribute open their screen inside this activity's R.id.settings container instead of a new
 * activity.
 */
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Taken from getApplication in onCreate and used to reach the settings store for theming.
     */
    MainApplication app;

    Settings store;

    /**
     * Bundle key under which onSaveInstanceState keeps the current title and onCreate reads it
     * back after recreation.
     */
    String titleKey = "settingsActivityTitle";

    /**
     * Registered as the back-stack listener in onCreate. It fires on every push and pop but only
     * acts once the stack is empty, putting back the app name. Each sub-screen sets its own title
     * when it is created, and nothing else restores the title on the way back.
     */
    private void updateTitle() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            this.setTitle(R.string.app_name);
        }
    }

    /**
     * Launches the activity with root as the "root" extra. onCreate maps "filter_caches",
     * "filter_logs", "filter_events", "compass", "details", "discard", "list" and "map" to their
     * screens, and sends any other value, or null, to the root screen.
     */
    public static void start(final Context context,
                             final String root) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("root", root);
        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper before the activity attaches to it, so every
        // resource lookup in this activity goes through the context LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The intent is passed to IntentGuard before any of its extras are read.
        IntentGuard.checkIntent(this, intent);
        app = (MainApplication) getApplication();
        store = app.getSettings();
        app.getDatabase();

        // The theme is applied before setContentView so that the inflated layout picks it up.
        ThemeUtils.applyTheme(this, store);

        setContentView(R.layout.settings);
        // A screen is chosen only on first creation. After recreation the fragment manager
        // restores the shown fragment and its back stack itself, so only the saved title needs
        // putting back.
        if (savedInstanceState == null) {
            BaseSettingsFragment newFrag = null;
            if (intent != null) {
                String root = intent.getStringExtra("root");
                if (root != null) {
                    // For example, "map" yields a MapFragment, while an unknown value such as
                    // "about" hits default and yields newFrag's current null, which leaves the
                    // choice to the root-screen fallback below.
                    newFrag = switch (root) {
                        case "filter_caches" -> new FilterCachesFragment();
                        case "filter_logs" -> new FilterLogsFragment();
                        case "filter_events" -> new FilterEventsFragment();
                        case "compass" -> new CompassFragment();
                        case "details" -> new DetailsFragment();
                        case "discard" -> new DiscardingFragment();
                        case "list" -> new ListFragment();
                        case "map" -> new MapFragment();
                        default -> newFrag;
                    };
                }
            }
            if (newFrag == null) {
                newFrag = new RootFragment();
            }
            // The first screen is committed without addToBackStack, so it forms the base of the
            // stack. Up navigation from it leaves the activity rather than popping.
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, newFrag).commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(titleKey));
        }

        // The listener is added on every onCreate, including after recreation, because the
        // fragment manager belongs to this activity instance.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);

        // The up arrow is shown on every screen; onSupportNavigateUp decides whether it pops a
        // sub-screen or leaves the activity.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(final PreferenceFragmentCompat caller,
                                             final Preference pref) {
        // The preference's extras become the arguments of the new screen.
        Bundle args = pref.getExtras();
        // The class name comes from the preference's fragment attribute and is instantiated
        // through the fragment factory with this activity's class loader.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        // The calling screen is recorded as the target fragment, so the opened screen can refer
        // back to the screen that launched it.
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();

        // Returning true tells the preference library that navigation was handled here, so it runs
        // no fragment transaction of its own.
        return true;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Titles set by the screens through setTitle are not part of the fragment state, so the
        // current title is saved here for onCreate to restore.
        outState.putCharSequence(titleKey, getTitle());
    }

    /**
     * Pops the top sub-screen immediately if one exists. Only with an empty back stack does up
     * navigation fall through to the default behaviour and leave the base screen.
     */
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Runs follow-up work for a settings change on the main thread, chosen by msg.arg1. Listeners
     * post to it instead of acting inline, so the work runs after onPreferenceChange has returned
     * true and the preference library has stored the new value; loadFilters can then read that
     * value back from settings. activity is used only by code 2.
     */
    private static class ActionHandler extends Handler {

        private final MainApplication app;
        private final Activity activity;

        ActionHandler(final MainApplication app, final Activity activity) {
            // Bound to the main looper rather than the caller's, so handleMessage runs on the UI
            // thread wherever the handler is constructed.
            super(Looper.getMainLooper());

            this.app = app;
            this.activity = activity;
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            // Code 2 also recreates the activity. Codes 5, 6 and 7 first reload event, cache and
            // log-entry filters. Every handled code ends with notifyChanged, and any value outside
            // 1 to 7 is ignored.
            switch (msg.arg1) {
                case 1: {
                    app.getImageStore().setStarted();
                    app.getImageStore().notifyChanged();
                    break;
                }
                case 2: {
                    app.getImageStore().setPaused();
                    app.getImageStore().notifyChanged();
                    // Recreating rebuilds the activity after the image store update, and
                    // attachBaseContext runs again on the new instance. This branch needs a
                    // non-null activity, which LocalisationFragment supplies.
                    activity.recreate();
                    break;
                }
                // Codes 3 and 4 share one branch.
                case 3:
                case 4: {
                    app.getImageStore().setFocused();
                    app.getImageStore().notifyChanged();

                    break;
                }
                case 5: {
                    // event filters changed
                    Event.loadFilters(app.getSettings());
                    // No state setter is called here, unlike codes 6 and 7; the event filters are
                    // reloaded and observers are notified.
                    app.getImageStore().notifyChanged();
                    break;
                }
                case 6: {
                    // cache filter changed
                    Geocache.loadFilters(app.getSettings());
                    app.getImageStore().setFinished();
                    app.getImageStore().notifyChanged();
                    break;
                }
                case 7: {
                    // log filter changed
                    LogEntry.loadFilters(app.getSettings());
                    app.getImageStore().setSelected();
                    app.getImageStore().notifyChanged();
                    break;
                }
            }
        }
    }

    /**
     * Event-type filter screen. Every switch shares one listener, which posts code 5 so that Event
     * filters are reloaded from settings after the change is saved.
     */
    public static class FilterEventsFragment extends BaseSettingsFragment {

        public FilterEventsFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_filter_events, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_eventfilters_title);

            // One listener instance serves all keys. A key missing from the XML is silently
            // skipped by bindListener.
            EventFilterListener listener = new EventFilterListener(app);

            bindListener("eventfilter_type_appstart", listener);
            bindListener("eventfilter_type_append", listener);
            bindListener("eventfilter_type_info", listener);
            bindListener("eventfilter_type_error", listener);
            bindListener("eventfilter_type_purchase", listener);
            bindListener("eventfilter_type_import", listener);
            bindListener("eventfilter_type_datadownloaded", listener);
            bindListener("eventfilter_type_trail", listener);
            bindListener("eventfilter_type_apicall", listener);
            bindListener("eventfilter_type_db", listener);
            bindListener("eventfilter_type_discard", listener);
            bindListener("eventfilter_type_published", listener);
            bindListener("eventfilter_type_inserted", listener);
            bindListener("eventfilter_type_updated", listener);
            bindListener("eventfilter_type_logged", listener);
            bindListener("eventfilter_type_newmail", listener);
            bindListener("eventfilter_type_poll", listener);
            bindListener("eventfilter_type_unknown", listener);
        }

        /**
         * Holds the application so that each change can build an ActionHandler. The activity is
         * passed as null because code 5 does not touch it.
         */
        static class EventFilterListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            EventFilterListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                // Each change builds a new handler. sendMessage only queues the message, so the
                // reload runs after this method returns true and the new value has been stored.
                Handler handler = new ActionHandler(app, null);
                Message message = handler.obtainMessage();
                message.arg1 = 5;
                handler.sendMessage(message);
                return true;
            }

        }
    }

    /**
     * Log-type filter screen. It follows the event-filter pattern but posts code 7, which reloads
     * LogEntry filters and calls setSelected before notifying.
     */
    public static class FilterLogsFragment extends BaseSettingsFragment {

        public FilterLogsFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_filter_logs, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_logfilters_title);

            // logfilter_category is bound to the same listener as the type switches, so changing
            // it also triggers the code 7 reload.
            LogFilterListener listener = new LogFilterListener(app);

            bindListener("logfilter_type_published", listener);
            bindListener("logfilter_type_found", listener);
            bindListener("logfilter_type_dnf", listener);
            bindListener("logfilter_type_note", listener);
            bindListener("logfilter_type_willattend", listener);
            bindListener("logfilter_type_attended", listener);
            bindListener("logfilter_type_webcamphoto", listener);
            bindListener("logfilter_type_enabled", listener);
            bindListener("logfilter_type_disabled", listener);
            bindListener("logfilter_category", listener);
            bindListener("logfilter_type_needsmaint", listener);
            bindListener("logfilter_type_archived", listener);
            bindListener("logfilter_type_unarchived", listener);
            bindListener("logfilter_type_ownermaint", listener);
            bindListener("logfilter_type_reviewernote", listener);
            bindListener("logfilter_type_coordsupdated", listener);
            bindListener("logfilter_type_unknown", listener);
        }

        static class LogFilterListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            LogFilterListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                Handler handler = new ActionHandler(app, null);
                Message message = handler.obtainMessage();
                // Code 7 selects the log-filter branch of ActionHandler.
                message.arg1 = 7;
                handler.sendMessage(message);
                return true;
            }

        }
    }

    /**
     * Cache filter screen covering type, size, terrain 1–5, difficulty 1–5 and status switches.
     * All of them post code 6, which reloads Geocache filters and calls setFinished.
     */
    public static class FilterCachesFragment extends BaseSettingsFragment {

        public FilterCachesFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_filter_caches, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_cachefilters_title);

            CacheFilterListener listener = new CacheFilterListener(app);

            bindListener("cachefilter_type_traditional", listener);
            bindListener("cachefilter_type_multistage", listener);
            bindListener("cachefilter_type_other", listener);
            bindListener("cachefilter_size_micro", listener);
            bindListener("cachefilter_size_small", listener);
            bindListener("cachefilter_size_regular", listener);
            bindListener("cachefilter_size_large", listener);
            bindListener("cachefilter_size_other", listener);
            bindListener("cachefilter_terrain_1", listener);
            bindListener("cachefilter_terrain_2", listener);
            bindListener("cachefilter_terrain_3", listener);
            bindListener("cachefilter_terrain_4", listener);
            bindListener("cachefilter_terrain_5", listener);
            bindListener("cachefilter_difficulty_1", listener);
            bindListener("cachefilter_difficulty_2", listener);
            bindListener("cachefilter_difficulty_3", listener);
            bindListener("cachefilter_difficulty_4", listener);
            bindListener("cachefilter_difficulty_5", listener);
            bindListener("cachefilter_status_found", listener);
            bindListener("cachefilter_status_dnf", listener);
            bindListener("cachefilter_status_myown", listener);
            bindListener("cachefilter_status_disabled", listener);
            bindListener("cachefilter_status_archived", listener);
        }

        static class CacheFilterListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            CacheFilterListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                Handler handler = new ActionHandler(app, null);
                Message message = handler.obtainMessage();
                // Code 6 selects the cache-filter branch of ActionHandler.
                message.arg1 = 6;
                handler.sendMessage(message);
                return true;
            }

        }
    }

    /**
     * Discard screen. It only loads its XML and sets a title, so its values are stored by the
     * preference library with no follow-up action.
     */
    public static class DiscardingFragment extends BaseSettingsFragment {

        public DiscardingFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_discarding, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_discarding_title);
        }
    }

    /**
     * Compass screen. Like the discard screen, it only loads its XML and sets its title.
     */
    public static class CompassFragment extends BaseSettingsFragment {

        // Constructor

        public CompassFragment() {
        }

        // Methods

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_compass, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_compass_title);
        }
    }

    /**
     * Map screen. Changes only set changed, and onStop reacts once when the user leaves the screen
     * instead of on every change.
     */
    public static class MapFragment extends BaseSettingsFragment {

        public MapFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_map, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_map_title);

            // true because at creation the switch already shows the stored value, so tile reload
            // becomes enabled only while offline maps is off.
            updateTileReloadState(true);

            // app is handed to the listener's constructor, but the listener keeps only a weak
            // reference to this fragment.
            MapPreferenceListener listener = new MapPreferenceListener(app, this);

            bindListener("mapoffline", listener);
            bindListener("maptilereload", listener);
            bindListener("maptheme", listener);
            bindListener("mapofflinefontsize", listener);
            bindListener("mapgrid", listener);
            bindListener("mapcoords", listener);
            bindListener("mapdirectionup", listener);

            // The four offline-map preferences are disabled unless the application object exists
            // and isSessionBusy() returns true. A disabled preference cannot be changed, so its
            // bound listener stays idle.
            if (app == null || !app.isSessionBusy()) {
                setPreferenceEnabled("mapoffline", false);
                setPreferenceEnabled("mapofflinemaps", false);
                setPreferenceEnabled("mapofflinefontsize", false);
                setPreferenceEnabled("mapcheckupdates", false);
            }
        }

        /**
         * Delegates unchanged to PreferenceFragmentCompat.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            super.onDisplayPreferenceDialog(preference);
        }

        @Override
        public void onStop() {
            super.onStop();

            // changed is set by MapPreferenceListener. If any bound map preference changed during
            // this visit, the image store is updated and notified once as the screen stops.
            if (changed) {
                app.getImageStore().setHovered();
                app.getImageStore().notifyChanged();
            }
        }

        /**
         * The change listener runs before the new value is stored, so during a change isChecked
         * still returns the old value; init flips the comparison to make up for that. Example:
         * offline maps is on at creation, so init=true gives enabled = (true != true) = false.
         * When the user turns it off, the listener passes init=false while isChecked is still
         * true, so enabled = (false != true) = true. Either way, tile reload is enabled exactly
         * when offline maps is off.
         */
        void updateTileReloadState(final boolean init) {
            SwitchPreference offlineMaps = findPreference("mapoffline");
            Preference tileReload = findPreference("maptilereload");

            // Either key may be missing from the loaded XML, in which case nothing is changed.
            if (offlineMaps != null && tileReload != null) {
                tileReload.setEnabled(init != offlineMaps.isChecked());
            }
        }

        static class MapPreferenceListener implements Preference.OnPreferenceChangeListener {

            /**
             * The reference is weak so that the listener, which the preferences hold, does not
             * keep a detached fragment alive. A cleared reference just skips the update while the
             * change is still accepted.
             */
            WeakReference<MapFragment> fragmentRef;

            MapPreferenceListener(final MainApplication app, MapFragment fragment) {
                this.fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                MapFragment fragment = this.fragmentRef.get();

                if (fragment != null) {
                    fragment.changed = true;

                    // Only mapoffline affects the tile-reload switch. false is passed because the
                    // stored value is still the old one at this point.
                    if (preference.getKey().equals("mapoffline")) {
                        fragment.updateTileReloadState(false);
                    }
                }

                // Returning true lets the library store every map change, whether or not the
                // fragment was still reachable.
                return true;
            }

        }
    }

    /**
     * Details screen. Its four bound preferences share a listener that acts directly, without
     * ActionHandler.
     */
    public static class DetailsFragment extends BaseSettingsFragment {

        public DetailsFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_details, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_cachedetails_title);

            DetailsPreferenceListener listener = new DetailsPreferenceListener(app);

            bindListener("cachedetailszoom", listener);
            bindListener("detailstheme", listener);
            bindListener("cachedetailslog", listener);
            bindListener("cachedetailstranslate", listener);
        }

        static class DetailsPreferenceListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            DetailsPreferenceListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                // These calls run inside the change callback, before the library stores newValue.
                app.getImageStore().setStopped();
                app.getImageStore().notifyChanged();
                return true;
            }

        }
    }

    /**
     * List screen. It only loads its XML and sets its title.
     */
    public static class ListFragment extends BaseSettingsFragment {

        public ListFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_list, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_list_title);
        }
    }

    /**
     * Geocaching screen with three listeners. querypoll notifies MainService, the inserted/updated
     * poll switches reload Geocache filters, and the other poll-notify switches reload LogEntry
     * filters.
     */
    public static class GeocachingFragment extends BaseSettingsFragment {

        public GeocachingFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_geocashing, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_geocaching_title);

            bindListener("querypoll", new QueryPollListener(app));

            PollListener pollListener = new PollListener(app);

            bindListener("pollnotify_cacheinserted", pollListener);
            bindListener("pollnotify_cacheupdated", pollListener);

            PollNotifyListener pollNotifyListener = new PollNotifyListener(app);

            bindListener("pollnotify_published", pollNotifyListener);
            bindListener("pollnotify_found", pollNotifyListener);
            bindListener("pollnotify_notfound", pollNotifyListener);
            bindListener("pollnotify_note", pollNotifyListener);
            bindListener("pollnotify_ownlogged", pollNotifyListener);
            bindListener("pollnotify_enabled", pollNotifyListener);
            bindListener("pollnotify_disabled", pollNotifyListener);
            bindListener("pollnotify_needsmaintenance", pollNotifyListener);
            bindListener("pollnotify_archived", pollNotifyListener);
            bindListener("pollnotify_unarchived", pollNotifyListener);
            bindListener("pollnotify_ownermaintenance", pollNotifyListener);
            bindListener("pollnotify_coords", pollNotifyListener);
            bindListener("pollnotify_other", pollNotifyListener);
        }

        /**
         * Reloads log-entry filters inside the callback itself rather than through ActionHandler,
         * then notifies the image store.
         */
        static class PollNotifyListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            PollNotifyListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                LogEntry.loadFilters(app.getSettings());
                app.getImageStore().notifyChanged();
                return true;
            }

        }

        /**
         * Bound to the cache-inserted and cache-updated switches. It reloads Geocache filters
         * directly in the callback and then notifies.
         */
        static class PollListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            PollListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                Geocache.loadFilters(app.getSettings());
                app.getImageStore().notifyChanged();
                return true;
            }

        }

        /**
         * Tells MainService about every change of the querypoll setting. Turning it on also asks
         * MainActivity to run its battery-optimisation check.
         */
        static class QueryPollListener implements Preference.OnPreferenceChangeListener {

            MainApplication app;

            QueryPollListener(final MainApplication app) {
                this.app = app;
            }

            @Override
            public boolean onPreferenceChange(final Preference preference,
                                              final Object newValue) {
                Intent intent = new Intent(app, MainService.class);
                // The service reads the "action" extra; the intent carries no new value, so the
                // service sees only that something changed.
                intent.putExtra("action", "poll_changed");
                app.startService(intent);

                // Only a Boolean true, meaning the switch is turning on, opens MainActivity. A
                // false or non-Boolean value skips this step.
                if (newValue instanceof Boolean && (Boolean) newValue) {
                    final Intent loggerIntent = new Intent(app, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
                    // application context, which has no task of its own.
                    loggerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    loggerIntent.setAction("check_battery_optimizations");
                    app.startActivity(loggerIntent);
                }

                return true;
            }
        }

    }

    /**
     * Localisation screen. Language changes recreate the activity through ActionHandler, while
     * distance and date changes update formatters directly.
     */
    public static class LocalisationFragment extends BaseSettingsFragment {

        public LocalisationFragment() {
        }

        /**
         * Posts code 2 together with this fragment's activity, so ActionHandler recreates it only
         * after the new language value has been stored.
         */
        private boolean handleLanguageChange(final Preference preference,
                                             final Object newValue) {
            Handler handler = new ActionHandler(app, getActivity());
            Message message = handler.obtainMessage();
            message.arg1 = 2;

            handler.sendMessage(message);
            return true;
        }

        private boolean handleDistanceUnitChange(final Preference preference,
                                                 final Object newValue) {
            // Runs inside the change callback rather than through ActionHandler, so the new unit
            // is stored first; the cache list then reloads with it.
            store.setStringPref("distanceunit", (String) newValue);
            // Geocache and Waypoint read the unit from store, which is why the value was written
            // just before.
            Geocache.loadUnits(store);
            Waypoint.setDistanceUnit(store);
            // setFinished and notifyChanged match the cache-filter branch of ActionHandler, so the
            // cache list reloads with the new unit.
            this.app.getImageStore().setFinished();
            this.app.getImageStore().notifyChanged();
            return true;
        }

        private boolean handleDateUnitChange(final Preference preference,
                                             final Object newValue) {
            // dateunit values are numeric strings; Integer.parseInt throws NumberFormatException
            // on anything else. For example, "2" passes format 2 along with the 24-hour flag as
            // currently stored, so only the date part changes here.
            DateUtils.setFormat(Integer.parseInt((String) newValue), store.isTimeUnit24());
            this.app.getImageStore().setFinished();
            this.app.getImageStore().notifyChanged();
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_localisation, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_localisation_title);

            // Each key gets its own lambda, so the three handlers need no shared key dispatch.
            bindListener("language", (preference, newValue) -> handleLanguageChange(preference, newValue));

            bindListener("distanceunit", (preference, newValue) -> handleDistanceUnitChange(preference, newValue));

            bindListener("dateunit", (preference, newValue) -> handleDateUnitChange(preference, newValue));
        }
    }

    /**
     * General screen. Its only listener applies night mode as soon as the value changes.
     */
    public static class GeneralFragment extends BaseSettingsFragment {

        public GeneralFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_general, rootKey);
            this.requireActivity().setTitle(R.string.pref_screen_general_title);

            // newValue is used because the stored value is not yet updated during this callback.
            // Returning true lets the library save it afterwards.
            bindListener("nightmode", (preference, newValue) -> {
                // Apply the theme when it changes!
                ThemeUtils.applyNightMode((String) newValue);
                return true;
            });
        }

        /**
         * Delegates unchanged to PreferenceFragmentCompat.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Base screen shown when no known root is given. Its nested screens open through
     * onPreferenceStartFragment when its preferences name a fragment, so it binds no listeners.
     */
    public static class RootFragment extends BaseSettingsFragment {

        public RootFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // This is needed to initialize the preferences with the default or saved
            // preference screen.
            setPreferencesFromResource(R.xml.preferences_root, rootKey);
        }

    }

    /**
     * Common base for every screen in this activity. Subclasses call super.onCreatePreferences
     * first because it fills app and store, which their listeners and handlers then use.
     */
    static class BaseSettingsFragment extends PreferenceFragmentCompat {

        MainApplication app;
        Settings store;

        /**
         * Set by MapPreferenceListener and read by MapFragment.onStop. Other screens leave it
         * false.
         */
        boolean changed;

        public BaseSettingsFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState,
                                        final String rootKey) {

            // Without an attached activity, app and store stay null. MapFragment checks app for
            // null, while the other screens pass it on as it is.
            if (getActivity() != null) {
                this.app = (MainApplication) getActivity().getApplication();
                this.store = this.app.getSettings();
            }
        }

        void bindListener(final String key,
                          final Preference.OnPreferenceChangeListener listener) {
            // A key absent from the loaded XML yields null and is skipped, so binding a missing
            // key does nothing instead of throwing.
            Preference preference = getPreferenceManager().findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceChangeListener(listener);
            }
        }

        void setPreferenceEnabled(final String key,
                                  final boolean enabled) {
            // The same null rule applies here: disabling a key that the screen's XML lacks is a
            // no-op.
            Preference preference = getPreferenceManager().findPreference(key);
            if (preference != null) {
                preference.setEnabled(enabled);
            }
        }
    }
}
