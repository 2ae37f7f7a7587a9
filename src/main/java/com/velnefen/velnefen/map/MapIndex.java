/*
 * Builds and queries an in-memory tree of offline map files from an index text file, which is
 * refreshed over FTP when it is missing or older than 15 days. The constructor or the first
 * getRootGroup call starts loadIndex on a background thread, and every public query first blocks
 * in awaitIndex on a CountDownLatch until that load has finished. parseIndex turns the index lines
 * into nested CacheFolder groups of MapFileInfo entries. The update dialogs collect maps that
 * report an available update, let the user tick some, confirm them, and pass the selection to
 * MapDownloader.
 */
package com.velnefen.velnefen.map;

import android.content.Context;
import android.content.DialogInterface;
import android.net.TrafficStats;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.Settings;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.TileBounds;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MapIndex {

    private final MainApplication app;
    private final Settings prefs;
    private final String indexPath;
    private final String mapsDir;
    /**
     * Set to the index file's modification time, or to now when the file was missing; a "#Map
     * boundaries " header date read during parsing overrides it.
     */
    private long indexTime;
    private CacheFolder rootGroup;
    /**
     * Non-null while a load is pending or its waiters have not yet cleared it; loadIndex always
     * counts it down, even on failure.
     */
    private CountDownLatch loadLatch;

    public MapIndex(final MainApplication app) {
        this.app = app;
        this.prefs = app.getSettings();
        mapsDir = MainApplication.storageDir + "maps";
        indexPath = mapsDir + File.separator + "index.txt";
        // Loads the server list before any load can run, because downloadIndex reads
        // FtpServer.current and servers.
        FtpServer.load(prefs);
        // When no session is busy, nothing loads here; getRootGroup then starts the load on first
        // use.
        if (app.isSessionBusy()) startLoading();
    }

    /**
     * Capitalizes all words in string ("united-states" = "United-States").
     */
    private String capitalizeName(final String source) {
        if (source == null) return null;
        final StringBuilder capitalized = new StringBuilder();
        for (String s : source.split("-")) {
            // Only the exact lowercase segment "us" becomes "US", and segments shorter than two
            // characters stay as they are, so "a-b" is returned unchanged.
            if (s.equals("us")) s = "US"; else
            if (s.length() >= 2) s = s.substring(0, 1).toUpperCase() + s.substring(1);
            if (capitalized.length() > 0) capitalized.append("-");
            capitalized.append(s);
        }
        return capitalized.toString();
    }

    /**
     * Shows a list of all available map updates.
     */
    private void showUpdatedDialog(final Context activity, final ArrayList<MapFileInfo> maps) {
        // An empty list shows no dialog at all.
        if (activity == null || maps.size() <= 0) return;
        final ArrayList<String> availableMaps = new ArrayList<>();
        // Items are added in the same order as maps, because showDownloadConfirm maps each checked
        // list position back to the same index in maps.
        for (final MapFileInfo mfi : maps)
            availableMaps.add(mfi.name + " (" + DateUtils.formatDateTime(mfi.localSize) + ")");
        final String[] items = availableMaps.toArray(new String[0]);
        final boolean[] values = new boolean[items.length];
        final StyledAlertDialogBuilder alertDialog = new StyledAlertDialogBuilder(activity);
        alertDialog.setIcon(R.drawable.icon_download);
        alertDialog.setTitle(R.string.label_offlinemaps_updated);
        // Ticks are not tracked here; the confirm step reads them from the dialog's ListView
        // instead.
        alertDialog.setMultiChoiceItems(items, values, (dialog, which, isChecked) -> { /* ignored */ });
        alertDialog.setCancelable(true);
        alertDialog.setNegativeButton(R.string.button_cancel, (dialog, id) -> { /* ignored */ });
        alertDialog.setPositiveButton(R.string.button_download, (dialog, id) -> showDownloadConfirm(maps, activity, dialog, id) );
        alertDialog.show();
    }

    private boolean downloadIndex() {
        TrafficStats.setThreadStatsTag(12345);
        final FTPClient ftp = FtpServer.connect();
        try {
            // Falls back to the first configured server when none has been chosen yet.
            if (FtpServer.current == null) FtpServer.current = FtpServer.servers[0];
            ftp.connect(FtpServer.current.host, FtpServer.current.port);
            final String remotePath = FtpServer.current.workingDir + "/index.txt";
            // When the server's greeting is not a positive reply, the method skips to the final
            // return false.
            if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                final FtpServer server = FtpServer.current;
                // Log in only when credentials are configured
                if (server.user != null)
                    ftp.login(server.user, server.password);
                ftp.setFileType(0);
                ftp.enterLocalPassiveMode();
                // The transfer writes to a temporary file and renames it over index.txt only on
                // success, so a failed transfer leaves any previous index in place.
                final File tmp = new File(indexPath + ".tmp");
                try (final OutputStream output = new FileOutputStream(tmp)) {
                    ftp.retrieveFile(remotePath, output);
                }
                // Returns true only when the transfer reply is positive and the rename succeeds.
                if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !tmp.renameTo(new File(indexPath))) {
                    tmp.delete();
                    return false;
                }
                ftp.logout();
                return true;
            }
        } catch (final Exception ex) {
            // Any exception ends the attempt, and the method returns false.
            ex.getMessage();
        } finally {
            // Closes the connection on every path, including early returns and exceptions.
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (final Exception ignored) { /* ignored */ }
            }
        }
        return false;
    }

    /**
     * Collects all maps whose boundary contains the given value.
     *
     * @param folder    Folder to parse
     * @param ts        Value to test
     * @param outList   Receives the matching maps
     */
    private void collectByTimestamp(final CacheFolder folder, final ArrayList<MapFileInfo> outList, final long ts) {
        // Subfolders are searched before the folder's own files, so maps from deeper groups come
        // first in outList.
        for (final CacheFolder sub: folder.subFolders) {
            collectByTimestamp(sub, outList, ts);
        }
        for (final MapFileInfo dfi: folder.files) {
            // Maps whose boundaries failed to parse have a null tileBox and never match.
            if (dfi.tileBox != null && dfi.tileBox.contains(ts)) outList.add(dfi);
        }
    }

    /**
     * Collects all map updates.
     */
    private void collectNeedingUpdate(final CacheFolder folder, final ArrayList<MapFileInfo> outList) {
        for (final CacheFolder sub: folder.subFolders)
            collectNeedingUpdate(sub, outList);
        for (final MapFileInfo dfi: folder.files) {
            if (dfi.isUpdateAvailable()) outList.add(dfi);
        }
    }

    private void showDownloadConfirm(final ArrayList dowloadable, final Context context,
                                     final DialogInterface dialog, final int id) {
        final ArrayList selectedToDownload = new ArrayList<MapFileInfo>();
        final ListView listView = ((AlertDialog) dialog).getListView();
        for (int i=0; i < dowloadable.size(); i++)
            if (listView.isItemChecked(i)) selectedToDownload.add(dowloadable.get(i));
        // If nothing is ticked, no confirmation is shown and nothing is downloaded.
        if (selectedToDownload.size() > 0) {
            final StyledAlertDialogBuilder alertDialog = new StyledAlertDialogBuilder(context);
            alertDialog.setIcon(R.drawable.icon_download);
            alertDialog.setTitle(R.string.label_offlinemaps_download);
            alertDialog.setMessage(R.string.label_offlinemaps_download_verify);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.button_ok, (dialog2, id2) -> startDownload(selectedToDownload, dialog2, id2) );
            // Cancelling the confirmation also cancels the first list dialog.
            alertDialog.setNegativeButton(R.string.button_cancel, (dialog2, id2) -> dialog.cancel() );
            alertDialog.show();
        }
    }

    private void startDownload(final ArrayList selectedToDownload, final DialogInterface dialog2, final int id2) {
        final MapDownloader downloader = new MapDownloader(app, selectedToDownload);
        // The download runs against the main activity, not the context the dialogs were shown in.
        downloader.execute(app.getMainActivity(), new Void[0]);
    }

    private void loadIndex() {
        boolean downloaded = false;
        try {
            indexTime = 0;
            final File idx = new File(indexPath);
            if (idx.exists()) {
                indexTime = idx.lastModified();
                // An index older than 15 days is downloaded again; if that fails, the old file is
                // still read below.
                if (indexTime < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15))
                    downloaded = downloadIndex();
            } else {
                // A missing index is timestamped now, and its folder is created before downloading
                // into it.
                indexTime = System.currentTimeMillis();
                FileUtil.makeDirsWithNoMedia(mapsDir);
                downloaded = downloadIndex();
            }
            // If the file could not be read, the exception skips the tree build and rootGroup
            // keeps its previous value.
            final String indexFile = FileUtil.readFile(indexPath);
            final String[] indexLines = indexFile.split("\\r?\\n"); // Handles both \n and \r\n line endings
            // rootGroup is assigned before parsing, so a malformed number that aborts parseIndex
            // leaves a partially filled tree.
            rootGroup = new CacheFolder();
            rootGroup.parent = null;
            rootGroup.name = "";
            rootGroup.path = "";
            final String rootDir = MainApplication.storageDir + "maps" + File.separator;
            parseIndex(rootGroup, indexLines, 0);
            if (downloaded) Event.log(app, app.getDatabase(), EventType.Info, "Offline map index downloaded\nIndex was created " + DateUtils.formatDateTime(indexTime));
        } catch (final Exception ex) {
            ex.getMessage();
        } finally {
            DebugLog.log(this, "MapIndex is initialized");
            // Runs on every path so threads waiting in awaitIndex are always released.
            loadLatch.countDown();
        }
    }

    /**
     * Reads lines from i into folder and recurses into subfolders; it returns the index of the
     * first line whose parent path lies outside folder, or the array length. Lines for one folder
     * must be adjacent. For example, at the root (path ""), "europe/france.map" has parent
     * "europe", so the subfolder "europe" is created and parsed from the same line, while a later
     * "asia/japan.map" is not under "europe" and hands control back to the root.
     */
    private int parseIndex(final CacheFolder folder, final String[] indexLines, int i) {
        for (; i < indexLines.length; i++) {
            final String line = indexLines[i];
            if (line.startsWith("#")) {
                if (line.startsWith("#Map boundaries ")) {
                    final Date date = DateUtils.parseDate(line.substring("#Map boundaries ".length()));
                    if (date != null) indexTime = date.getTime();
                }
                continue;
            }
            final String[] parts = line.split(",");        // name,path,size,date,west,south,east,north
            // Lines with fewer than eight fields are skipped silently.
            if (parts.length < 8) continue;
            // Detect a subfolder
            final String path = parts[1];
            final String parentPath = FileUtil.getParentPath(path);
            if (!parentPath.equals(folder.path)) {
                // Parent paths are compared as plain string prefixes of the current folder's path.
                if (parentPath.startsWith(folder.path)) {
                    final CacheFolder subGroup = new CacheFolder();
                    subGroup.parent = folder;
                    subGroup.path = parentPath;
                    subGroup.name = capitalizeName(FileUtil.getParentDirName(path));
                    final String fullSubPath = MainApplication.storageDir + "maps" + File.separator + parentPath;
                    folder.subFolders.add(subGroup);
                    // Step back so the line that ended the subfolder is read again
                    i = parseIndex(subGroup, indexLines, i) - 1;
                    continue;
                } else return i;
            }
            // Add map to the group
            final MapFileInfo map = new MapFileInfo();
            map.name = parts[0];
            map.path = path;
            // A non-numeric size or date throws out of the whole parse and stops it at this line.
            map.localTime = Long.parseLong(parts[2]);
            // The index gives the date in seconds: "250" becomes 250000 ms.
            map.localSize = Long.parseLong(parts[3]) * 1000;
            try {
                // TileBounds takes latitudes as X: south, west, north, east.
                map.tileBox = new TileBounds(Integer.parseInt(parts[5]), Integer.parseInt(parts[4]), Integer.parseInt(parts[7]), Integer.parseInt(parts[6]));
            } catch (final NumberFormatException ignored) {
                DebugLog.log(this, "Boundary error for " + map.name);
            }
            map.url = MainApplication.storageDir + "maps" + File.separator + map.path;
            // Entries whose path resolves outside the maps folder, for example through "..", are
            // skipped.
            if (!isInMapsDir(map.url)) {
                DebugLog.log(this, "Path error for " + map.name);
                continue;
            }
            final File file = new File(map.url);
            // The remote fields are filled only when the map file already exists on disk.
            if (file.exists()) {
                map.remoteTime = file.length();
                map.remoteSize = file.lastModified();
            }
            folder.files.add(map);
        }
        return i;
    }

    /**
     * Returns true if the given file path resolves to a location below the maps folder.
     */
    private boolean isInMapsDir(final String filePath) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            final String base = new File(mapsDir).getCanonicalPath();
            final String target = new File(filePath).getCanonicalPath();
            // Appending the separator stops a sibling such as "maps2" from matching "maps", and
            // also rejects the maps folder itself.
            return target.startsWith(base + File.separator);
        } catch (final IOException ex) {
            return false;
        }
    }

    private void awaitIndex() {
        // Loops so an interrupted wait is retried instead of returning before the load has
        // finished.
        while (true) {
            final CountDownLatch latch = loadLatch;
            // Returns at once when no load is pending.
            if (latch == null) break;
            try {
                latch.await();
                synchronized (this) {
                    // Clears the field only if it still holds the latch just awaited, so a newer
                    // load started in the meantime keeps its own latch.
                    if (loadLatch == latch) loadLatch = null;
                }
                break;
            } catch (final InterruptedException ignored) { /* ignored */ }
        }
    }

    // Public methods

    /**
     * Checks for map updates using preference of when to check.
     */
    public void checkForUpdates(final Context activity) {
        if (!app.isSessionBusy() || !prefs.isMapOffline() || !prefs.isMapCheckUpdates()) return;
        // The index is loaded first: when the activity was made before offline maps were known
        // (billing answers later), nothing has loaded it yet.
        if (getRootGroup() == null) return;
        // Shows the dialog only when the index is more than 30 days newer than the last stored
        // index time, and stores the new time first so the same index does not prompt again.
        if (indexTime > prefs.getMapIndexTime() + TimeUnit.DAYS.toMillis(30)) {
            app.getSettings().setMapIndexTime(indexTime);
            final ArrayList<MapFileInfo> needUpdate = new ArrayList<>();
            collectNeedingUpdate(getRootGroup(), needUpdate);
            showUpdatedDialog(activity, needUpdate);
        }
    }

    public void showUpdatesFor(final Context activity, final long time) {
        if (!app.isSessionBusy() || !prefs.isMapOffline() || !prefs.isMapCheckUpdates()) return;
        awaitIndex();
        final ArrayList<MapFileInfo> needUpdate = getRegionsByTime(time);
        // Keeps only the regions at this time that report an available update.
        for (final Iterator<MapFileInfo> it = needUpdate.iterator(); it.hasNext();) {
            final MapFileInfo mi = it.next();
            if (!mi.isUpdateAvailable()) it.remove();
        }
        showUpdatedDialog(activity, needUpdate);
    }

    public ArrayList<MapFileInfo> getRegionsByTime(final long time) {
        awaitIndex();
        final ArrayList<MapFileInfo> result = new ArrayList<>();
        if (rootGroup != null) {
            // Only maps inside the root's subfolders are searched; files listed directly in the
            // root are left out.
            for (final CacheFolder sub : rootGroup.subFolders) {
                collectByTimestamp(sub, result, time);
            }
        }
        return result;
    }

    public CacheFolder getRootGroup() {
        awaitIndex();
        if (rootGroup == null) {
            // If the tree is still missing after any pending load, a new load is started; the
            // result can remain null when that load fails too.
            startLoading();
            awaitIndex();
        }
        return rootGroup;
    }

    public void startLoading() {
        synchronized (this) {
            // The latch is set before the thread starts, so a caller that runs awaitIndex right
            // after this call blocks until loading is done. Each call starts a separate loading
            // thread.
            loadLatch = new CountDownLatch(1);
        }
        new Thread(this::loadIndex).start();

    }

}
