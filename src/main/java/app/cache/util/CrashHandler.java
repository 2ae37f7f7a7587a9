/*
 * Records uncaught exceptions as timestamped text files under the app storage's errors directory,
 * then passes each one on to the handler that was the default when this instance was created. The
 * static logCrash can also be called directly with a caught throwable.
 */
package app.cache.util;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseWrapper;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read in the field initializer, so it holds whatever default handler was set before this
     * object was constructed.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static void logCrash(final Throwable throwable) {
        if (DatabaseWrapper.isStorageMounted()) {
            try {
                final String directory = MainApplication.storageDir + "errors" + File.separator;
                final String message = ErrorReporter.describeThrowable(throwable);
                final String fileName = directory + DateUtils.formatFileTimestamp(System.currentTimeMillis()) + ".txt";
                final File directoryFile = new File(directory);
                if (!directoryFile.exists()) {
                    // The .nomedia marker is written only when this call created the directory;
                    // I/O failures are swallowed and no file is written.
                    if (directoryFile.mkdirs()) {
                        FileUtil.writeText("", directory + ".nomedia");
                    }
                }
                FileUtil.writeText(message, fileName);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void uncaughtException(@NonNull final Thread thread, @NonNull final Throwable throwable) {
        logCrash(throwable);
        defaultHandler.uncaughtException(thread, throwable);
    }
}
