/*
 * Checks GPX import end to end through AppDriver: the stored caches, logs, waypoints, trackables
 * and users, the event rows, the result notifications, and the purchase gate on the import menu.
 * Event rows are counted with a raw query on the event table. The @After method clears owned
 * purchases, so a paid state set in one test does not carry over to the next.
 */
package com.velnefen.velnefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ExpandableListAdapter;

import app.cache.model.EventType;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Travelbug;
import app.cache.model.User;
import app.cache.model.Waypoint;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.PurchaseDialog;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.LogListFragment;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

/** Job: import of GPX files, opened with the app or picked through the import menu. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @After
    public void unpaid() {
        // Clearing the owned purchases after each test means the next test starts unpaid.
        BillingClient.setOwnedPurchases(null);
    }

    private static int events(MainActivity activity, EventType type) {
        // Event types are stored by ordinal, so this count depends on the enum's order.
        try (Cursor c = activity.getDatabase().rawQuery("select count(*) from event where type = ?",
                new String[]{String.valueOf(type.ordinal())})) {
            // count(*) always returns exactly one row, so moveToFirst always succeeds.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void openedGpxIsImportedNotifiedAndListed() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AppDriver.openWithApp("/gpx/two-caches.gpx");

        Geocache tower = Geocache.findByGcCode(activity.getDatabase(), "GC1A2B3");
        Geocache gate = Geocache.findByGcCode(activity.getDatabase(), "GC4D5E6");
        assertEquals("Fernsehturm Cache", tower.getName());
        assertEquals("Under the bench", tower.getNoteHtml(true));
        assertEquals(15, tower.getDifficulty().getRate());
        assertEquals(20, tower.getTerrain().getValue());
        assertEquals(30, gate.getDifficulty().getRate());
        assertEquals(25, gate.getTerrain().getValue());
        assertEquals(2, LogEntry.loadForCache(activity.getDatabase(), 0L, tower.getCacheId(), 10).size());
        Waypoint parking = Waypoint.findByCode(activity.getDatabase(), "PK4D5E6");
        assertEquals("Park here", parking.getComment());
        assertEquals(gate.getCacheId(), parking.getCacheId());
        assertEquals("TB12AB3", Travelbug.findByCacheId(activity.getDatabase(), tower.getCacheId(), 10).get(0).getRef());
        assertNotNull(User.getUserByName(activity.getDatabase(), "Carol"));
        // Importing one file adds exactly one Import event.
        assertEquals(1, events(activity, EventType.Import));

        // The result notification opens the imported logs in the list
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result notification is looked up by id 5 and must exist after an import that stores
        // caches.
        Notification result = shadowOf(manager).getNotification(5);
        assertNotNull(result);
        // The intent wrapped in the notification's PendingIntent is read back without sending it.
        Intent open = shadowOf(result.contentIntent).getSavedIntent();
        assertEquals("imported", open.getStringExtra("search"));
        // It is delivered to MainActivity as if the notification had been tapped.
        controller.newIntent(open);
        LogListFragment logs = (LogListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        // Logs are counted across all groups; the tower's two logs and one more make 3.
        assertTrue(AppDriver.waitFor(() -> logs.getListAdapter() != null && childCount(logs.getListAdapter()) == 3));

        // A point typed only "Waypoint", with no kind after a "|", is stored with its cache too
        AppDriver.openWithApp("/import/plain-waypoint.gpx");
        assertEquals(gate.getCacheId(), Waypoint.findByCode(activity.getDatabase(), "S14D5E6").getCacheId());
    }

    static int childCount(ExpandableListAdapter adapter) {
        // Adds up the children of every group: groups of 2 and 1 give 3, and no groups give 0.
        int count = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            count += adapter.getChildrenCount(g);
        }
        return count;
    }

    @Test
    public void menuImportIsGatedAndImportsThePickedFile() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        ShadowActivity shadow = shadowOf(activity);

        // Unpaid: choosing files opens the purchase screen
        AppDriver.selectMenuItem(activity, R.id.menu_more_import);
        // Index 3 is the fourth entry in the import source dialog.
        AppDriver.chooseDialogItem(3);
        ShadowActivity.IntentForResult gate = shadow.getNextStartedActivityForResult();
        assertEquals("purchase", gate.intent.getAction());
        // The started intent has the action "purchase" and is handed back to the same activity,
        // which then shows PurchaseDialog.
        activity.onNewIntent(gate.intent);
        AppDriver.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog") instanceof PurchaseDialog);

        // Paid: the picker's file comes back under request code 5 and is imported
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("import", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
        ((MainApplication) activity.getApplication()).getSessionManager().restorePurchases();
        AppDriver.selectMenuItem(activity, R.id.menu_more_import);
        AppDriver.chooseDialogItem(3);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker is started with request code 5, and its result is delivered under that same
        // code.
        assertEquals(5, picker.requestCode);
        // The picker hands back a document of another app's provider
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // The content resolver answers the display-name query with "two-caches.gpx", so the import
        // learns the file's name even though the URI has none.
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][]{{"two-caches.gpx"}});
        shadowOf(activity.getContentResolver()).setCursor(document, name);
        shadowOf(activity.getContentResolver()).registerInputStream(document,
                ImportTest.class.getResourceAsStream("/gpx/two-caches.gpx"));
        // Delivering the OK result queues an import start. runStartedServices hands it to
        // MainService, and waitForImports waits until it is done.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        HostApplication.runStartedServices();
        AppDriver.waitForImports();
        assertNotNull(Geocache.findByGcCode(activity.getDatabase(), "GC4D5E6"));
    }

    @Test
    public void emptyAndInvalidGpxImportNothing() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        AppDriver.openWithApp("/import/empty.gpx");
        // An empty file stores no caches and produces neither a result notification nor an error
        // event.
        assertEquals(0, Geocache.countAll(activity.getDatabase()));
        assertNull(shadowOf(manager).getNotification(5));
        assertEquals(0, events(activity, EventType.Error));

        // A broken file is reported as an error, and the service imports the next file, a ZIP
        AppDriver.openWithApp("/import/broken.gpx");
        // A broken file also stores nothing, but adds one Error event and the NOTE_ERROR
        // notification.
        assertEquals(0, Geocache.countAll(activity.getDatabase()));
        assertEquals(1, events(activity, EventType.Error));
        assertNotNull(shadowOf(manager).getNotification(MainService.NOTE_ERROR));
        // After the error, the next file opened, a ZIP, is still imported and brings the total to
        // two caches.
        AppDriver.openWithApp("/gpx/two-caches.zip");
        assertEquals(2, Geocache.countAll(activity.getDatabase()));
    }
}
