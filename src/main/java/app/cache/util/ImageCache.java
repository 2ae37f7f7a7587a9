/*
 * Keeps downloaded images as files on disk and reports each outcome to the application's ErrorLog.
 * getDrawable and getImageUrl resolve a local file through getImageFile, which re-fetches a
 * missing or year-old file through download. download admits each key once, using the lock-guarded
 * inProgress map, then queues a DownloadTask or fetches on the calling thread. replaceImages
 * pushes a recorded result into a WebView page by script, and downloadAll queues a task that
 * passes each geocache's descriptions to processImages.
 */
package app.cache.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogImage;
import app.cache.model2.CancellableTask;
import app.garmerel.ImportStats;
import app.state.ErrorLog;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ImageCache {

    private static final TaskExecutor executor = new TaskExecutor(3);
    /**
     * Keys already admitted by download. Keys are added only under lock and never removed in this
     * class, so while a key stays in the map download will not fetch it again.
     */
    private static final LruCache<String, Boolean> inProgress = new LruCache<>(50);
    private static final ReentrantLock lock = new ReentrantLock();

    public static void downloadAll(final Context context, final DatabaseWrapper board, final ImportStats listener, final int limit, final TaskExecutor executor) {
        ImageCache.executor.execute(new DownloadAllTask(context, board, listener, limit, executor));
    }



    /**
     * showError picks the path. true queues a DownloadTask on the shared executor. false downloads
     * on the calling thread and writes the ErrorLog record here, pointing at the error icon if the
     * fetch threw. A null cacheKey is derived from path + fileName with hashKey.
     */
    public static void download(MainApplication app, String cacheKey, String url, String path, String fileName, LogImage.OwnerType imageRef, ImportStats listener, boolean showError, boolean throttle) {
        if (cacheKey == null) {
            cacheKey = hashKey(path + fileName);
        }

        boolean add;
        lock.lock();
        try {
            // The check and the insert happen under one lock, so two threads asking for the same
            // key cannot both start a download.
            add = !inProgress.containsKey(cacheKey);
            if (add) {
                inProgress.put(cacheKey, true);
            }
        } finally {
            lock.unlock();
        }

        if (add) {

            if (showError) {
                executor.enqueue(new DownloadTask(app, cacheKey, url, path, fileName, imageRef, listener), throttle);
            } else {


                Exception exception = null;
                try {
                    FileUtil.downloadFile(url, path, fileName);
                    if (listener != null) {
                        listener.addGpxFile();
                    }

                } catch (Exception e) {
                    exception = e;
                    DebugLog.logException(app, e);

                } finally {
                    if (app != null) {
                        ErrorLog errorLog = app.getStatsStore();
                        errorLog.beginChange();
                        if (exception == null) {
                            errorLog.addRecord(cacheKey, path + fileName, url, imageRef, null);
                        } else {
                            errorLog.addRecord(cacheKey, "/android_asset/" + "icon_error.png", url, imageRef, exception);
                        }
                        errorLog.notifyChanged();
                    }

                }

            }
        }


    }

    @SuppressLint("NewApi")
    private static void evaluateScript(WebView webView, String script, ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }


    /**
     * Returns the defaultImage resource when getImageFile has nothing to show. Returns null when a
     * path came back but BitmapWrapper could not load it, for example because the fetch just
     * attempted failed.
     */
    public static Drawable getDrawable(Context context, String cacheKey, String url, String path, String fileName, LogImage.OwnerType imageRef, boolean showError, int defaultImage) {
        String imageFile = getImageFile(cacheKey, url, path, fileName, imageRef, showError, false);
        if (imageFile == null) {
            return ResourcesCompat.getDrawable(context.getResources(), defaultImage, null);
        } else {


            BitmapWrapper wrapper = new BitmapWrapper();

            boolean loaded = wrapper.load(imageFile);
            if (loaded) {
                Bitmap bitmap = wrapper.getBitmap();
                return new BitmapDrawable(context.getResources(), bitmap);
            } else {
                return null;
            }

        }
    }



    /**
     * Returns path + fileName while the file exists and is under 365 days old. Otherwise, with
     * showError false it returns null; with showError true it creates the directory, fetches, and
     * still returns the path whether or not the fetch succeeded. path is joined to the file name
     * without a separator, so it must end with one.
     */
    private static String getImageFile(String cacheKey, String url, String path, String fileName, LogImage.OwnerType imageRef, boolean showError, boolean throttle) {
        File image = new File(path + fileName);
        boolean exists = image.exists();

        if (!exists || image.lastModified() < (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365))) {

            if (showError) {
                File file = new File(path);
                boolean exists1 = file.exists();

                if (!exists1) {
                    try {
                        // The empty .nomedia file is written only when this call created the
                        // directory; it keeps Android's media scanner from indexing the cached
                        // images.
                        boolean mkdirs = file.mkdirs();
                        if (mkdirs) {
                            FileUtil.writeText("", path + ".nomedia");

                        }
                    } catch (IOException e) {
                        DebugLog.logMessage("getImageFile " + e.toString());
                    }
                }

                // As passed here, download receives throttle (false from both callers) as its
                // showError, so the fetch runs synchronously on this thread. With a null app, no
                // ErrorLog record is written.
                download(null, cacheKey, url, path, fileName, imageRef, null, throttle, true);

            } else {
                return null;
            }


        }
        return path + fileName;
    }

    /**
     * The key is the decimal text of String.hashCode, so it may be negative. Inputs with equal
     * hash codes share one key.
     */
    public static String hashKey(String key) {
        final int hashCode = key.hashCode();
        return String.valueOf(hashCode);
    }

    public static String getImageUrl(String cacheKey, String url, String path, String fileName, LogImage.OwnerType imageRef, boolean showError, String defaultUrl) {
        String imageFile = getImageFile(cacheKey, url, path, fileName, imageRef, showError, false);
        if (imageFile == null) {
            return defaultUrl;
        } else {
            return "file://" + imageFile;
        }
    }

    public static void replaceImages(WebView webView, ErrorLog.ErrorRecord record) {
        webView.clearCache(true);
        StringBuilder replace = new StringBuilder();
        replace.append("var imgs = document.getElementsByTagName('img');");
        replace.append("for (var i = 0; i < imgs.length; i++){");
        replace.append("if (imgs[i].alt.indexOf('").append(escapeJs(record.tag)).append("') >= 0){");
        replace.append("var top = imgs[i].scrollTop; ");
        replace.append("imgs[i].src='file://").append(escapeJs(record.message)).append("';");

        if (record.exceptionName != null) {
            replace.append("var span = document.createElement('span');");
            replace.append("span.className = 'error';");
            // Each value is HTML-escaped first so it shows as text, then JS-escaped so it fits
            // inside the single-quoted literal.
            replace.append("span.innerHTML = '").append("<div><b>").append(escapeJs(escapeHtml(record.exceptionName))).append("</b><br>").append(escapeJs(escapeHtml(record.detail))).append("</div>").append("';");
            replace.append("imgs[i].parentNode.insertBefore(span, imgs[i]);");
        }
        replace.append("imgs[i].scrollTop = top;");

        replace.append("}}");

        String string = replace.toString();
        evaluateScript(webView, string, null);

    }

    // Escapes text for use inside a single-quoted JavaScript string
    private static String escapeJs(Object value) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; a'b becomes a\'b, and null becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // Escapes text so that it is shown literally when set as innerHTML
    private static String escapeHtml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static class DownloadAllTask implements CancellableTask {
        private final DatabaseWrapper board;
        private final ImportStats listener;

        DownloadAllTask(Context context, DatabaseWrapper board, ImportStats listener, int limit, TaskExecutor executor) {

            this.board = board;
            this.listener = listener;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = null;
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velnefen:download");
            }
        }

        private PowerManager.WakeLock wakeLock;

        @Override
        public void run() {
            // The partial wake lock has a 600000 ms (ten minute) timeout and is released in
            // finally however run exits.
            wakeLock.acquire(600000);
            try {
                // One try covers the whole loop, so an exception on one id skips all remaining
                // ids. A null from findById skips only that id. Both the long and the short
                // description go through processImages.
                ArrayList<Integer> ids = listener.getLogIds();
                for (Integer id : ids) {
                    Geocache geocache = Geocache.findById(board, id);
                    if (geocache != null) {
                        geocache.processImages(null, geocache.getLongDesc(), true, false, listener, false);
                        geocache.processImages(null, geocache.getShortDesc(), true, false, listener, false);
                    }
                }
            } catch (Exception e) {
                DebugLog.logException(this, e);

            } finally {
                wakeLock.release();
            }
        }

        @Override
        public void pause() {

        }

        @Override
        public long timeoutMillis() {
            return 0;
        }


        @Override
        public void cancel() {

        }
    }

    private static class DownloadTask implements CancellableTask {
        private final MainApplication app;
        private final String cacheKey;
        private final LogImage.OwnerType imageRef;
        private final ImportStats downloadListener;
        private String url;
        private String path;
        private String id;

        DownloadTask(MainApplication app, String cacheKey, String url, String path, String fileName, LogImage.OwnerType imageRef, ImportStats downloadListener) {
            this.app = app;
            this.cacheKey = cacheKey;
            this.url = url;
            this.path = path;
            this.id = fileName;
            this.imageRef = imageRef;
            this.downloadListener = downloadListener;
        }

        @Override
        public void run() {
            Exception exception = null;
            boolean https = false;
            while (true) {
                try {
                    DebugLog.logMessage("Starting to download " + url + " to " + path + id);
                    FileUtil.downloadFile(url, path, id);
                    if (downloadListener != null) {
                        downloadListener.addGpxFile();
                    }
                    DebugLog.logMessage("downloaded " + url + " to " + path + id);
                    return;
                } catch (IOException e) {
                    if (!https && url.startsWith("http://")) {
                        https = true;
                        DebugLog.logMessage("Switching to https");
                        url = url.replace("http://", "https://");

                    } else {
                        exception = e;
                        break;
                    }
                } catch (Exception e) {
                    exception = e;
                    DebugLog.logException(this, e);
                    path = "/android_asset/";
                    id = "icon_error.png";
                    break;
                } finally {
                    // A record is written after every attempt, including the one before switching to https
                    if (app != null && cacheKey != null) {
                        ErrorLog errorLog = app.getStatsStore();
                        errorLog.beginChange();
                        errorLog.addRecord(cacheKey, path + id, url, imageRef, exception);
                        errorLog.notifyChanged();
                    }
                }
            }
        }

        @Override
        public void pause() {

        }

        @Override
        public long timeoutMillis() {
            return 0;
        }


        @Override
        public void cancel() {

        }
    }
}
