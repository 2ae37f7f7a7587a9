/*
 * Robolectric tests of offline maps that use a real Apache FtpServer on loopback as the map
 * server. startServer fills a temporary home with maps/index.txt and mapsforge files built by
 * mapFile, then points the "mapservers" setting at the server. The tests drive MainActivity
 * through the offline maps dialog, its per-map menu and the confirmation dialogs. The helpers read
 * whichever dialog Robolectric last showed and idle the main looper after each click, so posted
 * work runs before the next assertion. Index lines give dates in seconds, while files and the app
 * use milliseconds, hence every DEC * 1000. transferGate lets a test hold a map transfer open to
 * cancel it midway.
 */
package com.velnefen.velnefen.map;

import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.cache.util.DateUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.OfflineMapsDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Offline maps: the index from an FTP map server on loopback, the maps dialog, downloads, update check. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    /** 1 Nov 2026 and 1 Dec 2026, in seconds as the index gives dates. */
    private static final long NOV = 1793491200L, DEC = 1796083200L;

    /**
     * Set only by startServer, so it stays null in a test that starts no server; stop() checks for
     * that.
     */
    private org.apache.ftpserver.FtpServer server;
    /** While set, the server holds each map file transfer until it is counted down. */
    private CountDownLatch transferGate;

    /**
     * Clearing the owned purchases keeps a purchase made in one test from unlocking offline maps
     * in the next.
     */
    @After
    public void stop() {
        BillingClient.setOwnedPurchases(null);
        if (server != null) server.stop();
    }

    /** A map file: the mapsforge header (version 3, made at the date, zoom 8 to 14), then tile bytes. */
    static byte[] mapFile(long date, int tileBytes) throws Exception {
        // The header is written first because its length must be known before the magic and length
        // prefix go in front of it. The header is 72 bytes: 4+8+8+16+2+9+1+4+1+3+16. The file size
        // is therefore 24 + 72 + tileBytes. With 3000 tile bytes that is 3096, the size the index
        // lines give, and with 2000 it is 2096.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3);
        h.writeLong(0);                          // file size, filled in below
        h.writeLong(date);
        h.writeInt(52000000); h.writeInt(13000000); h.writeInt(53000000); h.writeInt(14000000);
        h.writeShort(256);
        h.writeByte(8); h.writeBytes("Mercator");
        h.writeByte(0);                          // no optional fields
        h.writeShort(0); h.writeShort(0);        // no POI or way tags
        h.writeByte(1);                          // one zoom interval: base 12, 8 to 14
        h.writeByte(12); h.writeByte(8); h.writeByte(14);
        h.writeLong(0); h.writeLong(tileBytes);
        byte[] head = header.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // The 20 ASCII bytes of this magic plus the 4-byte header length below make up the 24
        // added to the size.
        f.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        f.writeInt(head.length);
        long size = 24 + head.length + tileBytes;
        // Patches the big-endian size into bytes 4 to 11 of the header, right after the version
        // int, in place of the zero written as a placeholder.
        for (int i = 0; i < 8; i++) head[4 + i] = (byte) (size >>> (56 - 8 * i));
        f.write(head);
        f.write(new byte[tileBytes]);
        return file.toByteArray();
    }

    /** Starts Apache FtpServer on 127.0.0.1 (free port) for user maps/pw; points the app's setting at it. */
    private File startServer(String index, String... mapPaths) throws Exception {
        // Every served map gets the same content, mapFile(DEC * 1000, 3000): 3096 bytes with the
        // December date in its header.
        File home = Files.createTempDirectory("mapserver").toFile();
        File maps = new File(home, "maps");
        maps.mkdirs();
        Files.write(new File(maps, "index.txt").toPath(), index.getBytes(StandardCharsets.UTF_8));
        for (String path : mapPaths) {
            File map = new File(maps, path);
            map.getParentFile().mkdirs();
            Files.write(map.toPath(), mapFile(DEC * 1000, 3000));
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. The real port is read from the listener only at
        // the end, after the server has started.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser user = new BaseUser();
        user.setName("maps");
        user.setPassword("pw");
        user.setHomeDirectory(home.getAbsolutePath());
        factory.getUserManager().save(user);
        // Before a RETR of a .map file, blocks the FTP session thread for up to 10 seconds while
        // transferGate is set. Index retrievals always pass at once. If the wait times out or is
        // interrupted, the transfer goes ahead anyway.
        factory.setFtplets(new HashMap<>(Collections.singletonMap("gate", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (transferGate != null && request.getCommand().equals("RETR") && request.getArgument().endsWith(".map")) {
                    try {
                        transferGate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                return super.beforeCommand(session, request);
            }
        })));
        server = factory.createServer();
        server.start();
        // The credentials and the /maps path match the user and home directory saved above, so the
        // app fetches maps/index.txt from the temporary folder.
        app().getSettings().setStringPref("mapservers", "ftp://maps:pw@127.0.0.1:" + listener.getPort() + "/maps");
        return maps;
    }

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Grants the purchase through the billing stub, then starts a session refresh so the app
     * notices it. The waitFor results are not checked, so the test goes on even if a condition
     * never held.
     */
    private static void buy(String sku) throws InterruptedException {
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase(sku, "token", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true)));
        waitFor(() -> app().getSessionManager() != null);
        app().startSessionRefresh();
        waitFor(() -> app().isSessionBusy());
    }

    private static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static OfflineMapsDialog openDialog(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_more_offlinemaps);
        // Waits for the view as well, because the helpers below read the list from it.
        waitFor(() -> find(activity) != null && find(activity).getView() != null);
        return find(activity);
    }

    /**
     * Returns the first OfflineMapsDialog fragment, or null once the dialog has closed; the unpaid
     * Download check relies on that null.
     */
    private static OfflineMapsDialog find(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OfflineMapsDialog) return (OfflineMapsDialog) fragment;
        }
        return null;
    }

    /** The names of the rows the dialog lists. */
    private static ArrayList<String> rows(OfflineMapsDialog dialog) {
        ListView list = dialog.getView().findViewById(R.id.list_entry);
        ArrayList<String> names = new ArrayList<>();
        // Builds each row through the adapter with no recycled view, so every entry is read, not
        // only those laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    private static View row(OfflineMapsDialog dialog, String name) {
        ListView list = dialog.getView().findViewById(R.id.list_entry);
        // Measuring and laying the list out at 480 by 800 makes it create child views. Only rows
        // that fit in that height can be found, and an AssertionError is thrown otherwise.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static void clickRow(OfflineMapsDialog dialog, String name) {
        ListView list = dialog.getView().findViewById(R.id.list_entry);
        View row = row(dialog, name);
        // getPositionForView maps the laid-out child back to its adapter position before the
        // click; the looper is idled so the handler's posted work finishes.
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the per-map menu the click on a map row opened. */
    private static void chooseMenuItem(String title) {
        // Expects the latest dialog to be a platform AlertDialog and matches the item by its
        // toString. The click passes no view, only the position and id.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                menu.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogListsServedMapsAndDownloadsOneUnderTheStorageFolder() throws Exception {
        // The first index line begins with # and lists no map. Both maps sit under europe, so the
        // dialog's root shows one folder.
        startServer("#Map boundaries 2026-12-01\n"
                + "iceland,europe/iceland.map,3096," + DEC + ",-25,63,-13,67\n"
                + "berlin,europe/germany/berlin.map,3096," + DEC + ",13,52,14,53\n",
                "europe/iceland.map", "europe/germany/berlin.map");
        // A mobile network, no Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Setting cellular capabilities on the active network makes the paid download below ask
        // for the extra no-Wi-Fi confirmation.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), mobile);
        MainActivity activity = launch();

        // Unpaid: the index is fetched and browsed, but Download only closes the dialog.
        OfflineMapsDialog dialog = openDialog(activity);
        assertEquals("/", ((TextView) dialog.getView().findViewById(R.id.label_current_folder)).getText().toString());
        assertEquals(Collections.singletonList("Europe"), rows(dialog));
        clickRow(dialog, "Europe");
        // Inside a folder, ".." comes first, then subfolders, then map files.
        assertEquals(Arrays.asList("..", "Germany", "iceland"), rows(dialog));
        clickRow(dialog, "iceland");
        Dialog menu = ShadowDialog.getLatestDialog();
        chooseMenuItem(activity.getString(R.string.menu_offlinemaps_download));
        // An unpaid Download opens no new dialog, so the latest dialog is still the per-map menu.
        assertEquals(menu, ShadowDialog.getLatestDialog());
        row(dialog, "iceland").findViewById(R.id.checkbox_select).performClick();
        // The size comes from the index line: 3096 bytes shown as "(3.1 kB)", that is 3.096
        // rounded in units of 1000.
        assertEquals("(3.1 kB)", ((TextView) dialog.getView().findViewById(R.id.label_selectedsize)).getText().toString());
        dialog.getView().findViewById(R.id.button_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An unpaid Download from the button closes the dialog, so no OfflineMapsDialog fragment
        // is left.
        assertNull(find(activity));
        File iceland = new File(MainApplication.storageDir + "maps/europe/iceland.map");
        assertFalse(iceland.exists());

        // Paid: select, Download, confirm twice (no Wi-Fi), and the map file lands in the storage folder.
        buy("offline_maps");
        dialog = openDialog(activity);
        clickRow(dialog, "Europe");
        row(dialog, "iceland").findViewById(R.id.checkbox_select).performClick();
        dialog.getView().findViewById(R.id.button_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pressOk();   // download these maps?
        pressOk();   // without Wi-Fi?
        // Notification 12 is posted when the download ends. The cancel test reads its interrupted
        // title from the same id.
        waitFor(() -> shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12) != null);
        assertArrayEquals(mapFile(DEC * 1000, 3000), Files.readAllBytes(iceland.toPath()));
        // The file's modification time is set to the date from the index, DEC seconds times 1000,
        // not to the moment of the download.
        assertEquals(DEC * 1000, iceland.lastModified());
        // After a finished download no receiver for the cancel action is left registered.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("cancel_mapdownload")));

        // The row now shows the downloaded file: its date and size; Downloaded lists it, Out of sync not.
        View done = row(dialog, "iceland");
        assertEquals(DateUtils.formatDate(DEC * 1000), ((TextView) done.findViewById(R.id.text_date)).getText().toString());
        assertEquals("3.1 kB", ((TextView) done.findViewById(R.id.text_size)).getText().toString());
        ((Spinner) dialog.getView().findViewById(R.id.spinner_selection)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The Downloaded selection drops the Germany folder, since nothing in it is on disk.
        assertEquals(Arrays.asList("..", "iceland"), rows(dialog));
        ((Spinner) dialog.getView().findViewById(R.id.spinner_selection)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // With the only downloaded map current, the Out of sync selection keeps nothing but "..".
        assertEquals(Collections.singletonList(".."), rows(dialog));

        // The per-map menu: header info, then delete.
        ((Spinner) dialog.getView().findViewById(R.id.spinner_selection)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(dialog, "iceland");
        chooseMenuItem(activity.getString(R.string.menu_offlinemaps_info));
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The date is matched in %tF form, year-month-day in the default time zone. "File version:
        // 3" and "8 to 14" come from the version int and the zoom interval mapFile writes.
        assertTrue(info, info.contains("iceland") && info.contains(String.format("%tF", DEC * 1000)) && info.contains("File version: 3")
                && info.contains("8 to 14"));
        // Dismissing the info dialog lets the next chooseMenuItem find the freshly opened menu as
        // the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        clickRow(dialog, "iceland");
        chooseMenuItem(activity.getString(R.string.menu_offlinemaps_delete));
        // Deletion may finish off the main thread, so the test waits for the file to go.
        waitFor(() -> !iceland.exists());
        assertFalse(iceland.exists());
    }

    @Test
    public void indexIsParsedIntoFoldersRefreshedAfter15DaysAndChecked30DaysApart() throws Exception {
        // The server's index lists iceland and norway but neither berlin nor bavaria. That
        // difference shows later which index the app read.
        startServer("#Map boundaries 2026-12-01\n"
                + "iceland,europe/iceland.map,3096," + DEC + ",-25,63,-13,67\n"
                + "norway,europe/norway.map,3096," + DEC + ",4,57,31,71\n", "europe/iceland.map");
        // The local index, 14 days old: iceland is on disk but older than the index says, berlin
        // current, bavaria not downloaded; a short line is skipped, a path out of the maps folder dropped.
        File maps = new File(MainApplication.storageDir + "maps");
        new File(maps, "europe/germany").mkdirs();
        File index = new File(maps, "index.txt");
        Files.write(index.toPath(), ("# VelneFen maps\n#Map boundaries 2026-12-01\n"
                + "iceland,europe/iceland.map,3096," + DEC + ",-25,63,-13,67\n"
                + "berlin,europe/germany/berlin.map,3096," + DEC + ",13,52,14,53\n"
                + "bavaria,europe/germany/bavaria.map,3096," + DEC + ",9,47,13,50\n"
                + "short,europe/short.map,1\n"
                + "escape,europe/../../escape.map,1," + DEC + ",0,0,1,1\n").getBytes(StandardCharsets.UTF_8));
        // Fourteen days is under the 15-day limit, so the app uses this local index rather than
        // fetching the server's.
        index.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14));
        File iceland = new File(maps, "europe/iceland.map");
        // The local iceland file is 24 + 72 + 2000 = 2096 bytes and dated November, older than the
        // December date the index gives.
        Files.write(iceland.toPath(), mapFile(NOV * 1000, 2000));
        iceland.setLastModified(NOV * 1000);
        File berlin = new File(maps, "europe/germany/berlin.map");
        Files.write(berlin.toPath(), mapFile(DEC * 1000, 3000));
        berlin.setLastModified(DEC * 1000);
        app().getSettings().setBooleanPref("mapoffline", true);
        app().getSettings().setBooleanPref("mapcheckupdates", true);
        // Bought after the start, as billing answers after MainActivity is made: nothing has loaded the index.
        MainActivity activity = launch();
        buy("offline_maps");
        // getMapController is used here as the MapIndex that both holds the parsed folders and
        // runs the update check.
        MapIndex mapIndex = activity.getMapController();

        // The update check prompts once for an index 30 days newer than the last one seen.
        long indexTime = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01").getTime();
        Dialog before = ShadowDialog.getLatestDialog();
        app().getSettings().setMapIndexTime(indexTime - TimeUnit.DAYS.toMillis(29));
        mapIndex.checkForUpdates(activity);
        // Twenty-nine days before the index date is under 30, so no prompt appears and the latest
        // dialog is unchanged.
        assertEquals(before, ShadowDialog.getLatestDialog());
        app().getSettings().setMapIndexTime(indexTime - TimeUnit.DAYS.toMillis(31));
        mapIndex.checkForUpdates(activity);
        AlertDialog updates = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only iceland is offered: berlin's file matches its index date and bavaria is not on
        // disk.
        assertEquals(1, updates.getListView().getAdapter().getCount());
        assertTrue(updates.getListView().getAdapter().getItem(0).toString().startsWith("iceland ("));
        // The check stores the index's own date, so the same index does not prompt again.
        assertEquals(indexTime, app().getSettings().getMapIndexTime());

        CacheFolder root = mapIndex.getRootGroup();
        // The escape line, whose path leaves the maps folder, adds no folder of its own.
        assertEquals(1, root.subFolders.size());
        CacheFolder europe = root.subFolders.get(0);
        assertEquals("Europe", europe.name);
        // Only iceland is listed under Europe: the short line has too few fields and the escape
        // line is dropped.
        assertEquals(1, europe.files.size());
        MapFileInfo ice = europe.files.get(0);
        assertEquals("iceland", ice.name);
        // A map on disk has its local path as url.
        assertEquals(iceland.getPath(), ice.url);
        // Sizes in the *Time fields, dates (ms) in the *Size fields
        assertEquals(3096, ice.localTime);
        assertEquals(DEC * 1000, ice.localSize);
        // Measured from the file on disk: 2096 bytes, against the November date in remoteSize.
        assertEquals(iceland.length(), ice.remoteTime);
        assertEquals(NOV * 1000, ice.remoteSize);
        // An update is available because the file's November date is older than the December date
        // the index gives.
        assertTrue(ice.isUpdateAvailable());
        CacheFolder germany = europe.subFolders.get(0);
        assertEquals("/Europe/Germany", germany.getFullPath());
        assertEquals(2, germany.files.size());
        // Files keep the index's line order: berlin, downloaded and current, then bavaria, not
        // downloaded.
        assertTrue(germany.files.get(0).isDownloaded() && !germany.files.get(0).isUpdateAvailable());
        assertFalse(germany.files.get(1).isDownloaded());
        // Europe has updates only through iceland. Germany has none but holds bavaria, which is
        // not on disk.
        assertTrue(europe.hasUpdates() && !germany.hasUpdates() && germany.hasUnavailableFiles());

        // Chosen and confirmed, the update is downloaded over the old file.
        updates.getListView().performItemClick(null, 0, 0);
        updates.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the update dialog's OK, one more confirmation must be accepted before the download
        // starts.
        pressOk();
        waitFor(() -> iceland.lastModified() == DEC * 1000);
        assertArrayEquals(mapFile(DEC * 1000, 3000), Files.readAllBytes(iceland.toPath()));
        // The same MapFileInfo object is updated after the download, so the old reference no
        // longer reports an update.
        assertFalse(ice.isUpdateAvailable());
        before = ShadowDialog.getLatestDialog();
        mapIndex.checkForUpdates(activity);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // An index older than 15 days is fetched again from the server.
        index.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(16));
        europe = new MapIndex(app()).getRootGroup().subFolders.get(0);
        assertEquals(2, europe.files.size());
        assertEquals("norway", europe.files.get(1).name);
        assertTrue(europe.subFolders.isEmpty());
    }

    @Test
    public void downloadCancelledFromItsNotificationLeavesNoFile() throws Exception {
        startServer("berlin,europe/germany/berlin.map,3096," + DEC + ",13,52,14,53\n", "europe/germany/berlin.map");
        // The gate is set before anything is downloaded, so the berlin.map transfer will block on
        // the server.
        transferGate = new CountDownLatch(1);
        // On Wi-Fi the per-map Download item starts at once.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // With Wi-Fi as the active transport, the per-map Download starts without the no-Wi-Fi
        // confirmation.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        buy("offline_maps");
        MainActivity activity = launch();
        OfflineMapsDialog dialog = openDialog(activity);
        clickRow(dialog, "Germany");
        clickRow(dialog, "berlin");
        chooseMenuItem(activity.getString(R.string.menu_offlinemaps_download));

        // Cancel on the progress notification while the server holds the transfer.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 11 is the progress notification. Its first action's intent is sent while
        // the server still holds the transfer, so the cancel comes before any map bytes arrive.
        shadowOf(notifications).getNotification(11).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the gate lets the held transfer end, so the download can finish as cancelled.
        transferGate.countDown();
        waitFor(() -> shadowOf(notifications).getNotification(12) != null);
        // The interrupted title is read from the notification's extras under "android.title", the
        // standard title key.
        assertEquals(app().getString(R.string.note_download_interrupted),
                shadowOf(notifications).getNotification(12).extras.getString("android.title"));
        File berlin = new File(MainApplication.storageDir + "maps/europe/germany/berlin.map");
        // The partly written file is removed, which may happen after the notification appears,
        // hence the wait.
        waitFor(() -> !berlin.exists());
        assertFalse(berlin.exists());
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("cancel_mapdownload")));
    }
}
