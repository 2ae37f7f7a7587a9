/*
 * Application object that owns the app-wide shared state: a lazily opened database, the bound
 * MainService, the user profile, the billing session and a set of state objects handed out through
 * getters. onCreate loads Settings first, because locale, storage, units and the upgrade check
 * read it. It then opens the database, starts the billing session on a thread and runs InitTask to
 * load the profile. The service is bound after that setup even when setup threw, and failures land
 * in errorTime and errorMessage instead of propagating. MainActivity is tracked through lifecycle
 * callbacks, so other code can reach it while it is in the foreground.
 */
package com.velnefen.velnefen.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import app.billing.BillingManager;
import app.cache.db.CacheDatabaseManager;
import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Country;
import app.cache.model.Event;
import app.cache.model.Geocache;
import app.cache.model.Geotour;
import app.cache.model.Settings;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model.WayPointType;
import app.cache.model.Waypoint;
import app.cache.util.BackgroundTask;
import app.cache.util.CrashHandler;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.GeoUtils;
import app.cache.util.LocaleHelper;
import app.cache.util.ThreadUtil;
import app.state.CacheLog;
import app.state.ChangeLogStub;
import app.state.EmptyState;
import app.state.GeoState;
import app.state.EmptyStateB;
import app.state.EmptyStateC;
import app.state.EntryChangeLog;
import app.state.ErrorLog;
import app.state.FlagState;
import app.state.ImageState;
import app.state.InteractionState;
import app.state.ItemChangeLog;
import app.state.NotifyingObservable;
import app.state.OutcomeState;
import app.state.ResultState;
import app.state.SessionState;
import app.state.TrackedItemLog;
import app.state.UriProgressModel;
import app.state.ValueState;
import app.state.ViewModeState;
import api.parser.ApiLimits;
import api.parser.RemoteSync;

import java.io.IOException;

public class MainApplication extends Application {
    /**
     * Static path with a trailing slash; onCreate fills it from the external files directory only
     * when nothing has set it before.
     */
    public static String storageDir;

    /**
     * Null until getDatabase creates it. It is set back to null when init fails, by closeDbHelper
     * and by onTerminate, and the next getDatabase call then builds a new one.
     */
    private CacheDatabaseManager dbHelper;
    /**
     * Set by initUserProfile and cleared by clearUserProfile; waitForUserProfile polls this field.
     */
    private UserProfile userProfile;
    /**
     * Set only through serviceConnection, so it stays null until binding completes and again after
     * a disconnect; the callers below treat null as "not running".
     */
    private MainService service;
    /**
     * Time in milliseconds of the last recorded failure, with errorMessage describing it; zero and
     * null after resetError.
     */
    private long errorTime;
    private String errorMessage;
    /**
     * Set when MainActivity is created, started or resumed and cleared when it pauses, so it is
     * null whenever MainActivity is not in the foreground.
     */
    private MainActivity mainActivity;
    private RemoteSync downloadManager;
    private ApiLimits statusManager;
    private Settings settings;
    /**
     * Created on a background thread during onCreate, so it can still be null early on; the
     * isSession methods check for that.
     */
    private BillingManager sessionManager;

    /**
     * Keeps the health report to one showing per opened database; closeDbHelper resets it.
     */
    private boolean healthReported;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DebugLog.log(this, "MainService connected");
            // The cast relies on MainService returning its LocalBinder for this in-process bind.
            service = ((MainService.LocalBinder) binder).getService();
            // After the service arrives, backupStore is told of a change: beginChange is called
            // first, then notifyChanged.
            backupStore.beginChange();
            backupStore.notifyChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            DebugLog.log(this, "MainService disconnected");
        }
    };
    /**
     * Final state objects created with the application and shared through the getters below;
     * nothing in this class synchronizes them.
     */
    private final EntryChangeLog primaryStore = new EntryChangeLog();
    private final TrackedItemLog cacheCodeStore = new TrackedItemLog();
    private final EmptyStateC waypointStore = new EmptyStateC();
    private final CacheLog logStore = new CacheLog();
    private final NotifyingObservable fileStore = new NotifyingObservable();
    private final InteractionState imageStore = new InteractionState();
    private final SessionState trackableStore = new SessionState();
    private final UriProgressModel photoStore = new UriProgressModel();
    private final ValueState friendStore = new ValueState();
    private final GeoState geoStore = new GeoState();
    private final ItemChangeLog userStore = new ItemChangeLog();
    private final ViewModeState mapStore = new ViewModeState();
    private final ImageState sharingStore = new ImageState();
    private final ResultState filterStore = new ResultState();
    private final FlagState exportStore = new FlagState();
    private final EmptyState backupStore = new EmptyState();
    private final ErrorLog statsStore = new ErrorLog();
    private final EmptyStateB syncStore = new EmptyStateB();
    private final OutcomeState downloadStore = new OutcomeState();
    private final ChangeLogStub routeStore = new ChangeLogStub();

    // Shows the database health report once per opened database
    private void showHealthWarning() throws DatabaseUnavailableException, IOException {
        // The getDatabase call also makes sure dbHelper exists before getDatabaseReport is called
        // on it.
        if (!healthReported && getDatabase() != null) {
            String report = dbHelper.getDatabaseReport();
            if (report.length() != 0) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("healthtext", report);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // The flag is set even for an empty report, so the check is not repeated until
            // closeDbHelper.
            healthReported = true;
        }
    }

    private void refreshSession() {
        sessionManager.restorePurchases();
    }

    /**
     * Runs Geocache.resetDnf on its own thread. Exceptions are logged and dropped, so app startup
     * goes on.
     */
    private static class DatabaseUpgrader implements Runnable {
        private final DatabaseWrapper database;
        private final int version;

        /**
         * onCreate passes the current user's id here, and run hands it to Geocache.resetDnf.
         */
        DatabaseUpgrader(DatabaseWrapper ddbb, int userId) {
            this.database = ddbb;
            this.version = userId;
        }

        @Override
        public void run() {
            try {
                Geocache.resetDnf(database, version);
            } catch (Exception e) {
                DebugLog.logException(this, e);
            }
        }
    }

    /**
     * Loads what startup needs off the main thread: the health check runs first, then the profile.
     * If the health check throws DatabaseUnavailableException or IOException, the profile is not
     * loaded, the error is logged through Event and the result is false.
     */
    private static class InitTask extends BackgroundTask<MainApplication, Void, Boolean> {

        MainApplication app;
        @Override
        protected void onPreExecute() {
            DebugLog.log(this, "onPreExecute");
        }

        @Override
        protected Boolean doInBackground(MainApplication... input) {
            app = input[0];

            try {
                app.showHealthWarning();
                app.initUserProfile();
                return true;
            } catch (DatabaseUnavailableException | IOException e) {
                Event.logError(app, e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            DebugLog.log(this, "onPostExecute");
        }
    }

    private void createSession(DatabaseWrapper ddbb) {
        sessionManager = new BillingManager(this, ddbb);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public CacheLog getLogStore() {
        return logStore;
    }

    public ChangeLogStub getRouteStore() {
        return routeStore;
    }

    public UriProgressModel getPhotoStore() {
        return photoStore;
    }

    public NotifyingObservable getFileStore() {
        return fileStore;
    }

    public ResultState getFilterStore() {
        return filterStore;
    }

    public EntryChangeLog getPrimaryStore() {
        return primaryStore;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public MainService getService() {
        return service;
    }

    public ImageState getSharingStore() {
        return sharingStore;
    }

    public ViewModeState getMapStore() {
        return mapStore;
    }

    public OutcomeState getDownloadStore() {
        return downloadStore;
    }

    public ValueState getFriendStore() {
        return friendStore;
    }

    public FlagState getExportStore() {
        return exportStore;
    }

    public EmptyState getBackupStore() {
        return backupStore;
    }

    public Settings getSettings() {
        return settings;
    }

    public InteractionState getImageStore() {
        return imageStore;
    }

    public ItemChangeLog getUserStore() {
        return userStore;
    }

    public GeoState getGeoStore() {
        return geoStore;
    }

    public EmptyStateB getSyncStore() {
        return syncStore;
    }

    /**
     * The profile as loaded so far, null until the init task has run. waitForUserProfile waits for
     * it.
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }

    // Waits up to about three seconds, restarting the init task once on the way
    public UserProfile waitForUserProfile() {
        for (int i = 0; ; i++) {
            if (userProfile != null) {
                return userProfile;
            } else if (i < 30) {
                if (i + 1 == 10) {
                    new InitTask().execute(getMainActivity(), this);
                }
                ThreadUtil.sleep(100);
                DebugLog.log(this, "Waiting for userProfile");
            } else {
                return userProfile;
            }
        }
    }

    public EmptyStateC getWaypointStore() {
        return waypointStore;
    }

    public boolean isPremiumUser() {
        // A profile that is still null after the wait counts as not premium.
        UserProfile profile = waitForUserProfile();
        return profile != null && profile.isPremiumMember();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex installation needs the base context, so it comes after super.attachBaseContext.
        MultiDex.install(this);
    }

    public void stopDownloads() {
        // Does nothing until onCreate has created downloadManager.
        if (downloadManager != null) {
            downloadManager.reloadDatabase();
        }
    }

    /**
     * This and the following isSession methods return false until the background thread in
     * onCreate has created sessionManager.
     */
    public boolean isSessionReady() {
        return sessionManager != null && sessionManager.hasImport();
    }

    public void clearUserProfile() {
        userProfile = null;
    }

    public boolean isSessionBusy() {
        return sessionManager != null && sessionManager.hasOfflineMaps();
    }

    public boolean isSessionSynced() {
        return sessionManager != null && sessionManager.hasQueries();
    }

    public boolean isSessionOpen() {
        return sessionManager != null && sessionManager.hasRoutes();
    }

    public boolean isSessionLocked() {
        return sessionManager != null && sessionManager.hasSatellites();
    }

    public boolean isSessionPaused() {
        return sessionManager != null && sessionManager.hasTrackables();
    }

    public boolean isSessionValid() {
        return sessionManager != null && sessionManager.hasTracks();
    }

    public void startSessionRefresh() {
        if (sessionManager != null) {
            // Each call starts a new thread, keeping restorePurchases off the caller's thread.
            new Thread(this::refreshSession).start();
        }
    }

    public boolean isServiceRunning(Context context) {
        // Both service checks return false while the service is not bound.
        return service != null && service.checkBusy(context);
    }

    public boolean isQueryBlocked(Context context) {
        return service != null && service.checkQueryBlocked(context);
    }

    /**
     * True means stop: the service is not bound or there is no valid login; the service then
     * asks the user to authenticate.
     */
    public boolean needsAuthentication(MainActivity activity) {
        return service == null || !service.checkAuthenticated();
    }

    public void resetError() {
        errorTime = 0;
        errorMessage = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.init(this);

        // Night mode follows the system setting for the whole app.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        try {

            this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

                // Only MainActivity instances are tracked; other activities pass through these
                // callbacks without effect.
                private void unsetMainActivity(Activity activity) {
                    if (activity instanceof MainActivity) {
                        MainApplication.this.mainActivity = null;
                        DebugLog.log(this, "MainApplications is no longer aware of MainActivity");
                    }
                }

                private void setMainActivity(Activity activity) {
                    if (activity instanceof MainActivity) {
                        MainApplication.this.mainActivity = (MainActivity) activity;
                        DebugLog.log(this, "MainApplications is now aware of MainActivity");
                    }
                }

                @Override
                public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                    setMainActivity(activity);
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    setMainActivity(activity);
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    setMainActivity(activity);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    // The reference is dropped on pause, not on destroy, so getMainActivity
                    // returns null between a pause and the next resume.
                    unsetMainActivity(activity);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                }
            });

            // Settings is built before everything below, since LocaleHelper, the upgrade check and
            // the unit setup all read it.
            settings = new Settings(this);
            LocaleHelper.setSettings(settings);

            if (storageDir == null)
                storageDir = getExternalFilesDir(null).getAbsolutePath();
            if (!storageDir.endsWith("/")) {
                // A trailing slash lets callers append file names, so ".../files" becomes
                // ".../files/".
                storageDir += "/";
            }
            DebugLog.log(this, storageDir);

            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

            DatabaseWrapper ddbb = getDatabase();

            // Upgrading to database version 78 needs the current user's data
            if (ddbb != null && ddbb.getVersion() < ddbb.getDatabaseVersion() && ddbb.getDatabaseVersion() == 78) {
                User myUser = User.getUserByGsId(ddbb, settings.getUserReferenceCode());
                if (myUser != null) {
                    Thread thread = new Thread(new DatabaseUpgrader(ddbb, myUser.getId()));
                    thread.start();
                }
            }

            downloadManager = new RemoteSync(this);
            statusManager = new ApiLimits();
            statusManager.load(settings);
            DateUtils.setFormat(settings.getDateUnit(), settings.isTimeUnit24());
            GeoUtils.loadBearings(this);
            Geocache.loadFilters(settings);
            Geocache.loadUnits(settings);
            Waypoint.setDistanceUnit(settings);
            Geotour.setDistanceUnit(settings);
            WayPointType.init(this);
            Country.init(this);

            // The billing session is created off the main thread; ddbb may be null here if the
            // database could not be opened.
            new Thread(() -> createSession(ddbb)).start();

            // Application.onCreate runs before any activity exists, so getMainActivity returns
            // null at this point.
            new InitTask().execute(getMainActivity(), this);

        } catch (Exception e) {
            // Any exception in the block above skips the remaining setup; its time and description
            // are kept for getErrorTime and getErrorMessage.
            errorTime = System.currentTimeMillis();
            errorMessage = ErrorReporter.describeThrowable(e);
            DebugLog.logException(this, e);
            CrashHandler.logCrash(e);
        }
        // Binding happens even after a failed setup; BIND_AUTO_CREATE creates the service if
        // needed, and the service reference only arrives later through serviceConnection.
        if (!bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            errorTime = System.currentTimeMillis();
            errorMessage = "bindService failed";
        }
        if (DebugLog.isDebuggable()) {
            // StrictMode checks are enabled only in debuggable builds, and violations are only
            // logged.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    @Override
    public void onLowMemory() {

        if (dbHelper != null) {
            // The database helper is asked to release memory only when one is open.
            dbHelper.releaseMemory();
        }

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Billing is ended, the service stopped, the database closed and the service unbound, in
        // that order; an exception at any step skips the rest and is logged. The platform calls
        // onTerminate only in emulated processes.
        try {

            sessionManager.endConnection();
            sessionManager = null;

            stopService(new Intent(this, MainService.class));

            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }

            if (service != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            Event.logError(this, e);
        }
        super.onTerminate();
    }

    public void closeDbHelper() {
        if (dbHelper != null) {
            // getDatabase returns the wrapper of the current helper here, so it is closed before
            // the helper itself.
            DatabaseWrapper ddbb = getDatabase();
            if (ddbb != null) {
                ddbb.close();
            }
            dbHelper.close();
            dbHelper = null;
            // Resetting the flag makes the next opened database show its health report again.
            healthReported = false;
        }
    }

    public void initUserProfile() {
        // Does nothing once a profile is loaded. Returns early with the profile still null when
        // the database cannot be opened, so waitForUserProfile keeps waiting in that case.
        if (userProfile == null) {
            DatabaseWrapper ddbb = getDatabase();

            if (ddbb == null) {
                return;
            }


            String profileKey = settings.getUserReferenceCode();
            // An empty reference code skips the username lookup and goes straight to the fallback.
            if (profileKey.length() > 0) {
                userProfile = UserProfile.findByUsername(ddbb, profileKey);
            }

            // Fall back to the first profile and remember its reference code
            if (userProfile == null) {
                // Profile id 1 is used as the fallback, and its account's reference code is saved
                // to settings so the next startup finds it by username.
                userProfile = UserProfile.findByProfileId(ddbb, 1);
                if (userProfile != null) {
                    User myUser = userProfile.loadAccount(ddbb);
                    if (myUser != null) {
                        settings.setUserReferenceCode(myUser.getGsIdText());
                    }
                }
            }
            if (userProfile == null) {
                // When no profile is found at all, an empty UserProfile is stored, so
                // waitForUserProfile stops waiting and returns it.
                userProfile = new UserProfile();
            } else {
                userProfile.loadAccount(ddbb);
            }
        }
    }

    public RemoteSync getDownloadManager() {
        return downloadManager;
    }

    public ApiLimits getStatusManager() {
        return statusManager;
    }

    public SessionState getTrackableStore() {
        return trackableStore;
    }

    public BillingManager getSessionManager() {
        return sessionManager;
    }

    public TrackedItemLog getCacheCodeStore() {
        return cacheCodeStore;
    }

    public long getLastLocationCode() {
        // Falls back to the last map coordinate saved in settings while the service is not bound.
        if (service == null) {
            return settings.getMapLastCoord();
        }
        return service.getLastLocationCode();
    }

    /**
     * Synchronized so that the main thread, InitTask and the billing thread cannot create two
     * helpers at once. On an init failure the helper is dropped so the next call retries, the
     * error is recorded and shown on MainActivity if it is in the foreground, and null is
     * returned. A failure in getReadableDatabase keeps the helper but also returns null.
     */
    public synchronized DatabaseWrapper getDatabase() {

        if (dbHelper == null) {
            dbHelper = new CacheDatabaseManager();
            try {
                dbHelper.init(getApplicationContext());
            } catch (Exception e) {
                dbHelper = null;
                errorMessage = ErrorReporter.describeThrowable(e);
                errorTime = System.currentTimeMillis();
                if (getMainActivity() != null)
                    ErrorReporter.showErrorString(this, getMainActivity().getDecorView2(), errorMessage);
                return null;
            }
        }

        try {
            return dbHelper.getReadableDatabase();
        } catch (Exception e) {
            errorMessage = ErrorReporter.describeThrowable(e);
            errorTime = System.currentTimeMillis();
            if (getMainActivity() != null)
                ErrorReporter.showErrorString(this, getMainActivity().getDecorView2(), errorMessage);
            return null;
        }
    }

    public long getDbVersion() {
        // dbHelper is used without a null check, so this works only after getDatabase has created
        // a helper.
        return dbHelper.getDatabaseSize();
    }

    public ErrorLog getStatsStore() {
        return statsStore;
    }
}
