/*
 * Runs as the test application for every Robolectric test. onCreate first clears static state that
 * earlier tests left in loaded classes. It then installs the logging handler, mounts storage, sets
 * storageDir and registers StatFs figures. Next it builds the MainService controller and registers
 * its binder, all before super.onCreate starts the app; the service itself is created only after
 * that. Tests then call runStartedServices to hand the queued start intents to the controller held
 * in the static service field.
 */
package com.velnefen.velnefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of running the app under Robolectric, as Android does it on a device: external
 * storage is mounted and reports this machine's free space, MainService is created and bound to
 * MainApplication, the intents the app starts MainService with are delivered to it, and uncaught
 * exceptions are logged. Named in src/test/resources/robolectric.properties.
 */
public class HostApplication extends MainApplication {

    /**
     * Static so that tests can reach the service directly. It is replaced in every onCreate, so it
     * always belongs to the current test's application.
     */
    public static ServiceController<MainService> service;

    /**
     * Never reset, so start ids keep growing across all tests in one JVM; the first delivery gets
     * 1.
     */
    private static int startId;

    @Override
    public void onCreate() {
        // This must come first, before anything the app starts can use a statement or a cache that
        // is bound to the previous test's database.
        startAsFreshProcess();
        // Android's own last-resort handler, which the app's CrashHandler hands on to: it logs.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // This handler replaces any earlier default handler, including one set in a previous
            // test.
            System.err.println("Uncaught in " + thread.getName() + ":");
            error.printStackTrace();
        });
        // Storage is mounted before getExternalFilesDir is asked for the folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This start's storage folder, set before the app starts: a thread left from an earlier
        // test never sees it unset (it would write "null..." files into the working directory).
        File storage = getExternalFilesDir(null);
        // The trailing "/" lets callers simply append names, as in storageDir + "images".
        storageDir = storage.getAbsolutePath() + "/";
        // StatFs of the storage reports this machine's real free space (unregistered paths: none)
        int block = ShadowStatFs.BLOCK_SIZE;
        // Byte totals are turned into whole block counts, with remainders dropped, so block count
        // times block size gives back each size rounded down.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / block),
                (int) (storage.getFreeSpace() / block), (int) (storage.getUsableSpace() / block));
        // The controller is built but not created. Only its onBind is called before the
        // application's own onCreate.
        service = Robolectric.buildService(MainService.class);
        // The binder comes from the not-yet-created service instance. It is registered before
        // super.onCreate so that a bind made during app start is answered with it.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MainService.class), service.get().onBind(null));
        super.onCreate();
        // The service is created only after the application has finished starting.
        service.create();
        // Robolectric gives an activity a base context of the non-UI type; on a device it is an
        // activity context, associated with the display (Activity.getDisplay()).
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // This runs before each activity's onCreate, so code in onCreate already sees an
            // activity-type base context.
            @Override public void onActivityPreCreated(Activity activity, Bundle state) {
                try {
                    Context base = activity.getBaseContext();
                    Field type = base.getClass().getDeclaredField("mContextType");
                    Field activityType = base.getClass().getDeclaredField("CONTEXT_TYPE_ACTIVITY");
                    type.setAccessible(true);
                    activityType.setAccessible(true);
                    // The private mContextType field is set to the value of the private
                    // CONTEXT_TYPE_ACTIVITY constant. Either field going missing ends in an
                    // IllegalStateException.
                    type.setInt(base, activityType.getInt(null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The remaining callbacks do nothing; the interface requires them.
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * A new process starts with no SQLite statements compiled; Robolectric keeps the model classes'
     * statement caches from the previous test, bound to that test's closed database (and the
     * storage directory, reset in onCreate).
     */
    private static void startAsFreshProcess() {
        try {
            // Every classpath folder holding app/cache/model is walked, and each one is read as a
            // directory on disk.
            Enumeration<URL> dirs = HostApplication.class.getClassLoader().getResources("app/cache/model/");
            while (dirs.hasMoreElements()) {
                for (String name : new File(dirs.nextElement().toURI()).list()) {
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    // The six-character ".class" suffix is dropped, so "Geocache.class" becomes
                    // "Geocache"; nested classes keep their "$" binary names. Passing false skips
                    // static initializers while looking up the class.
                    Class<?> type = Class.forName("app.cache.model." + name.substring(0, name.length() - 6), false,
                            HostApplication.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        // Only static fields whose declared type is exactly SQLiteStatement are
                        // cleared, so they are compiled again against the new database.
                        if (Modifier.isStatic(field.getModifiers()) && field.getType() == SQLiteStatement.class) {
                            field.setAccessible(true);
                            field.set(null, null);
                        } else if (Modifier.isStatic(field.getModifiers()) && field.getType() == app.cache.util.LruCache.class) {
                            // nor the ids cached from an earlier test's database (waypoint types)
                            field.setAccessible(true);
                            ((app.cache.util.LruCache<?, ?>) field.get(null)).evictAll();
                        }
                    }
                }
            }
            // Nor does it know of dialogs an earlier test left open
            Field tags = Class.forName("com.velnefen.velnefen.dialogs.BaseDialog").getDeclaredField("openDialogTags");
            // The static list of open dialog tags is emptied so the new app starts with no dialogs
            // recorded.
            tags.setAccessible(true);
            ((java.util.List<?>) tags.get(null)).clear();
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            // Any reflective or file failure stops the application start instead of letting the
            // test run on stale state.
            throw new IllegalStateException(e);
        }
    }

    /** Delivers every intent the app has started MainService with, then runs the main looper. */
    public static void runStartedServices() {
        // This is the application of the currently running test, so service and startId here
        // belong to its onCreate.
        HostApplication app = (HostApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // The looper runs first so that work already posted, which may start services, gets
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each intent is taken off the queue, and the looper runs again after each one, so
        // services started while handling an intent are also delivered before the loop ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other components are removed from the queue but not delivered.
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0, with a fresh start id each time.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
