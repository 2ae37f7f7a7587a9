/*
 * Downloads one or more map files over FTP in the background and reports progress in
 * notifications. onPreExecute registers the cancel receiver, resets the static cancelled2 flag and
 * posts progress notification 11 with a cancel action whose broadcast sets that flag.
 * doInBackground holds a wake lock, logs in to FtpServer.current and copies the files in list
 * order, publishing whole megabytes. onProgressUpdate, onPostExecute and onCancelled rebuild the
 * text through updateDetailText and read currentIndex, currentFile, downloadedBytes and
 * errorMessage as written by the worker; the last two unregister the receiver and post result
 * notification 12.
 */
package com.velnefen.velnefen.map;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.cache.util.BackgroundTask;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;

import app.state.InteractionState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Background task to perform a map file download.
 * Notifications are created and progress is reported in a notification.
 */
public class MapDownloader extends BackgroundTask<Void, Integer, Void> {

    /**
     * Current download cancellation flag
     */
    private static boolean cancelled2 = false;

    /**
     * Reference to the application instance
     */
    private final MainApplication application;

    /**
     * List of map files to download
     */
    private final ArrayList<MapFileInfo> files;

    /**
     * totalBytes sums every file's localTime, which the code uses as the expected size;
     * downloadedBytes adds each finished file's localTime rather than the bytes actually read.
     */
    private long totalBytes;
    private long downloadedBytes;

    /**
     * fileCount stays 0 until login succeeds, so after an early failure updateDetailText lists no
     * files; currentIndex is the loop counter of doInBackground and marks the file in progress.
     */
    private int fileCount;
    private int currentIndex;

    private MapFileInfo currentFile;

    /**
     * Download notification builder without the text part
     */
    private NotificationCompat.Builder notificationBuilder;
    private String detailText;

    /**
     * Download notification title text
     */
    private String title;

    /**
     * Cancelation request receiver
     */
    private MapDownloaderReceiver cancelReceiver;
    /**
     * Set when the server refuses the connection or from an exception's message, and shown in red
     * at the top of the detail text.
     */
    private String errorMessage;

    /**
     * Object to hold server connection, current download info and progress
     *
     * @param application Reference to the application instance
     * @param currentFile Information about the map file to download
     */
    public MapDownloader(MainApplication application, MapFileInfo currentFile) {
        this.application = application;

        files = new ArrayList<>();
        files.add(currentFile);
    }

    /**
     * Object to hold server connection, current download info and progress
     *
     * @param application Reference to the application instance
     * @param files       List of map files to download
     */
    public MapDownloader(MainApplication application, ArrayList<MapFileInfo> files) {
        this.application = application;
        // The caller's list is kept, not copied, and the download loop writes remoteTime and
        // remoteSize into its entries.
        this.files = files;
    }

    /**
     * Files before currentIndex are finished: if remoteTime equals localTime the size is shown in
     * MB by integer division (1,500,000 shows as 1), otherwise both values appear in bytes with
     * the first in red. The file at currentIndex shows progress_mb against localTime in MB, and
     * later files show only their name. When the loop completes, currentIndex equals fileCount, so
     * onPostExecute shows every file as finished.
     */
    private void updateDetailText(int progress_mb) {

        StringBuilder sb = new StringBuilder();
        if (errorMessage != null) {
            sb.append("<font color=\"red\">").append(errorMessage).append("</font><br>");
        }

        for (int i = 0; i < fileCount; i++) {

            MapFileInfo fileInfo = files.get(i);

            if (i > 0) {
                sb.append("<br>");
            }
            sb.append(fileInfo.name);

            if (i < currentIndex) {
                if (fileInfo.remoteTime == fileInfo.localTime) {
                    sb.append(" ").append(DateUtils.formatNumber(fileInfo.remoteTime / 1000000)).append(" MB");
                } else {
                    sb.append("<font color=\"red\">").append(" ").append(DateUtils.formatNumber(fileInfo.remoteTime) + "").append("</font>")
                            .append(" (").append(DateUtils.formatNumber(fileInfo.localTime)).append(") bytes");
                }
            } else if (i == currentIndex) {
                int total_mb = (int) (fileInfo.localTime / 1000000);
                sb.append(" ").append(DateUtils.formatNumber(progress_mb)).append("/").append(total_mb).append(" MB");
            }
        }

        detailText = sb.toString();
    }

    @Override
    protected Void doInBackground(Void... input) {

        TrafficStats.setThreadStatsTag(12345);

        PowerManager.WakeLock wakeLock = null;
        File resultFile;

        try {
            PowerManager powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A partial wake lock keeps the CPU running while the screen is off; the timeout
                // caps how long it is held, and the finally block releases it sooner if it is
                // still held.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velnefen:map_download");
                wakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
            }

            totalBytes = 0;
            for (MapFileInfo file : files) {
                totalBytes += file.localTime;
                FileUtil.makeDirsWithNoMedia(FileUtil.getParentPath(file.url));
            }

            if (FtpServer.current == null) FtpServer.current = FtpServer.servers[0];

            FTPClient ftpClient = FtpServer.connect();
            try {
                ftpClient.setAutodetectUTF8(true);
                ftpClient.setControlEncoding("UTF-8");
                int reply;

                ftpClient.connect(FtpServer.current.host, FtpServer.current.port);

                reply = ftpClient.getReplyCode();
                // A refused connection ends the task with a plain return, so errorMessage is set
                // here and cancel is not called; both finally blocks still run.
                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftpClient.disconnect();
                    errorMessage = "FTP server refused connection, replyCode=" + reply;
                    return null;
                }

                ftpClient.login(FtpServer.current.user, FtpServer.current.password);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(2);
                ftpClient.setFileTransferMode(10);

                downloadedBytes = 0;
                fileCount = files.size();
                // currentIndex is a field so that onProgressUpdate and updateDetailText can tell
                // which file is in progress.
                for (currentIndex = 0; currentIndex < fileCount; currentIndex++) {
                    currentFile = files.get(currentIndex);
                    String serverFileName = FtpServer.current.workingDir + "/" + currentFile.path;

                    DebugLog.log(this, "Downloading " + serverFileName + " to " + currentFile.url);

                    // Both streams are closed by try-with-resources before completePendingCommand,
                    // which commons-net requires before it can read the transfer's final reply.
                    try (InputStream ftpInputStream = ftpClient.retrieveFileStream(serverFileName);
                         FileOutputStream fos = new FileOutputStream(currentFile.url)) {

                        if (ftpInputStream != null) {

                            int n;
                            int bytesCountBefore = 0, bytesCount = 0;
                            byte[] buffer = new byte[64 * 1024];
                            while ((n = ftpInputStream.read(buffer)) != -1) {
                                // The flag is checked after each read and before the write, so a
                                // cancel drops the chunk just read; the thrown exception reaches
                                // the outer catch carrying the cancelled message.
                                if (cancelled2) {
                                    DebugLog.log(this, "Download cancelled");
                                    throw new Exception(application.getString(R.string.note_download_cancelled));
                                }
                                fos.write(buffer, 0, n);
                                bytesCountBefore = bytesCount;
                                bytesCount += n;
                                // Progress is published only when the count crosses a million-byte
                                // boundary: with bytesCount 990,000 and n 65,536 the count becomes
                                // 1,055,536, the quotient goes from 0 to 1, and 1 is published.
                                if (bytesCount / 1000000 != bytesCountBefore / 1000000) {
                                    publishProgress(bytesCount / 1000000);
                                }
                            }
                            currentFile.remoteTime = bytesCount;
                            DebugLog.log(this, currentFile.name + ".map clientSize=" + currentFile.remoteTime + " serverSize=" + currentFile.localTime);

                        } else {
                            reply = ftpClient.getReplyCode();
                            throw new Exception("FTP retrieveFileStream returned NULL, replyCode=" + reply);
                        }
                    }

                    if (!ftpClient.completePendingCommand()) {
                        reply = ftpClient.getReplyCode();
                        throw new Exception("completePendingCommand failed, replyCode=" + reply);
                    }

                    // The local file's modification time is set from localSize, then remoteTime
                    // and remoteSize take the length and modification time read back from disk, or
                    // 0 if the file is missing.
                    resultFile = new File(currentFile.url);
                    if (resultFile.exists()) {
                        resultFile.setLastModified(currentFile.localSize);
                        currentFile.remoteTime = resultFile.length();
                        currentFile.remoteSize = resultFile.lastModified();
                    } else {
                        currentFile.remoteTime = 0;
                        currentFile.remoteSize = 0;
                    }

                    // Adds the expected size, so onProgressUpdate stacks the next file's progress
                    // on top of this total.
                    downloadedBytes += currentFile.localTime;

                    InteractionState interactionState = application.getImageStore();

                    // After each finished file the image store is notified in this order:
                    // beginChange, setFocused, notifyChanged.
                    interactionState.beginChange();
                    interactionState.setFocused();
                    interactionState.notifyChanged();

                }
            } finally {
                // Logout and disconnect are tried separately so that a failed logout still lets
                // the connection close; both also run after the early return.
                try {
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (ftpClient.isConnected()) {
                        ftpClient.disconnect();
                    }
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            // Any failure, including a cancel and FTP errors, keeps its message for the
            // notification and requests cancellation of the task.
            errorMessage = e.getMessage();
            cancel(false);
            DebugLog.logException(this, e);
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // Pairs with the registration in onPreExecute, as does onPostExecute.
        application.unregisterReceiver(cancelReceiver);

        MainService service = application.getService();

        if (service != null) {
            // 11 is the progress notification, 12 the result notification
            service.cancelNotification(11);
            String text = application.getString(R.string.note_download_interrupted);
            String detail = DateUtils.formatSize(downloadedBytes, true);
            // Passing 0 shows the file at currentIndex, the interrupted one, as 0 of its size in
            // MB.
            updateDetailText(0);
            service.buildNotificationWithText(12, R.drawable.notify_download, text, detail, detailText);
        }

        try {
            if (currentFile != null) {
                // The interrupted file's results are reset; deletion runs on a new thread, and
                // deleteTempFile reads currentFile only when that thread runs.
                currentFile.remoteTime = 0;
                currentFile.remoteSize = 0;
                // delete the partially downloaded file in the background
                new Thread(this::deleteTempFile).start();
            }
        } catch (Exception ex) {
            DebugLog.logException(this, ex);
        }

    }

    private void deleteTempFile() {
        File file = new File(currentFile.url);
        file.delete();
    }

    @Override
    protected void onPostExecute(Void input) {
        application.unregisterReceiver(cancelReceiver);

        MainService service = application.getService();

        if (service != null) {

            String text = application.getString(R.string.note_download_done);
            String subText = DateUtils.formatSize(downloadedBytes, true);

            service.cancelNotification(11);

            updateDetailText(0);

            service.buildNotificationWithText(12, R.drawable.notify_download, text, subText, detailText);
        }

    }

    @Override
    protected void onPreExecute() {

        cancelReceiver = new MapDownloaderReceiver();
        // Register the receiver before the flag is reset. The action string must match the
        // PendingIntent and the check in onReceive.
        // From Android 13 a receiver states whether other apps may reach it; Android 14 throws without.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(cancelReceiver, new IntentFilter("cancel_mapdownload"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(cancelReceiver, new IntentFilter("cancel_mapdownload"));
        }

        // The flag is static, so resetting it here also clears a cancel left over from an earlier
        // download.
        cancelled2 = false;

        MainService service = application.getService();

        if (service != null) {
            String downloading = application.getString(R.string.note_downloading_title),
                    connecting = "connecting...";

            // The builder for notification 11 is kept so that onProgressUpdate updates that same
            // notification.
            notificationBuilder = (NotificationCompat.Builder) service.buildNotificationWithText(11, R.drawable.notify_download, downloading, connecting, "").first;

            title = downloading;
            // cancel (downloading) action
            Intent resultIntent = new Intent("cancel_mapdownload");
            resultIntent.setAction("cancel_mapdownload");

            // With request code 0, FLAG_UPDATE_CURRENT reuses a matching pending intent and
            // refreshes its contents; FLAG_IMMUTABLE stops its holder from changing it.
            PendingIntent resultPendingIntent =
                    PendingIntent.getBroadcast(application.getApplicationContext(),
                            0 /* Request code */, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            service.addNotificationAction(11, notificationBuilder, resultPendingIntent, R.string.button_cancel);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        // Example with two files of 300,000,000 expected bytes each, 120 MB into the second:
        // max_mb is 600 and current_total_mb is 300+120=420, so s1 is the title plus " 2/2
        // (420/600 MB)" and s2 the name plus " 120/300 MB".
        int current_file = (int) (currentFile.localTime / 1000000);
        int progress_mb = progress[0];
        int max_mb = (int) (totalBytes / 1000000);
        int current_total_mb = (int) (downloadedBytes / 1000000) + progress_mb;

        String s1 = title;
        if (fileCount > 1) {
            s1 += " " + (currentIndex + 1) + "/" + fileCount + " (" + current_total_mb + "/" + max_mb + " MB)";
        }
        String s2 = currentFile.name + " " + progress_mb + "/" + current_file + " MB";

        updateDetailText(progress_mb);

        MainService service = application.getService();

        if (service != null) {
            service.updateProgressNotification(11, notificationBuilder, s1, s2, detailText, current_total_mb, max_mb);
        }

    }


    /**
     * Broadcast receiver to monitor cancellation.
     */
    public static class MapDownloaderReceiver extends BroadcastReceiver {
        MapDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action sent by the notification's cancel button sets the shared flag; the
            // download loop sees it after its next read.
            if ("cancel_mapdownload".equals(intent.getAction())) {
                MapDownloader.cancelled2 = true;
                DebugLog.log(this, "Cancel pressed");
            }
        }
    }

}
