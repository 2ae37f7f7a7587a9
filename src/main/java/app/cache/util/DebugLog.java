/*
 * Sends tagged debug messages to Logcat only when the installed app is marked debuggable. init
 * must run first, because until then the flag stays false and every method is silent. The log
 * methods format an exception or a message, prefix the caller's simple class name and pass the
 * text to logMessage.
 */
package app.cache.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DebugLog {

    private static boolean debuggable;

    public static void init(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Reads FLAG_DEBUGGABLE from this package's own info; if the lookup fails, logging
            // stays disabled.
            debuggable = (packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        }
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void logException(final Object from, final Exception e) {
        if (debuggable) {
            log(from, e.getClass().getSimpleName() + " " + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    public static void log(final Object from, final String message) {
        // A null source drops the message and a null message becomes empty, e.g. a call from a
        // GeoUtils object gives "[GeoUtils] text".
        if (debuggable && from != null) {
            logMessage("[" + from.getClass().getSimpleName() + "] " + (message == null ? "" : message));
        }
    }

    public static void logError(final Object from, final String message, final Throwable e) {
        if (debuggable) {
            log(from, message + " " + e.getClass().getSimpleName() + " " + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    public static void logThrowable(final Object from, final Throwable t) {
        if (debuggable) {
            log(from, t.getClass().getSimpleName() + " " + (t.getMessage() == null ? "" : t.getMessage()));
        }
    }

    public static void logMessage(final String message) {
        if (debuggable) {
            Log.d("VelneFen", message);
        }
    }
}
