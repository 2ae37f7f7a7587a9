/*
 * Runs the discard-old-data action the way a user would: the menu item, then the confirm button,
 * then the background service it started. Logs and an offline map tile older than the limits in
 * the settings must be removed, and a summary event written. The work runs off the test thread, so
 * the test polls the database in bounded loops.
 */
package app.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.SettingsActivityTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Discard old data from the main menu: logs older than the settings' age go, newer ones stay. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseCleanerTest {

    @Test
    public void discardRemovesOldLogsAndOldTiles() throws Exception {
        MainActivity activity = SettingsActivityTest.startWithCaches();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DatabaseWrapper db = app.getDatabase();
        // Logs of 2016-05-20, 2016-06-01 and 2019-01-02; keep logs of the last eight years only
        app.getSettings().setIntPref("discardlog", 8 * 365);
        // Both limits are in days: tiles older than 30 days go, and the tile below is made 60 days
        // old.
        app.getSettings().setIntPref("discardmaptiles", 30);
        File tile = new File(MainApplication.storageDir + "tiles/14/1/1.png");
        tile.getParentFile().mkdirs();
        FileUtil.writeText("tile", tile.getPath());
        // 60 times the milliseconds in a day is about 5.2 billion, beyond int. The L suffixes keep
        // the product in long arithmetic.
        tile.setLastModified(System.currentTimeMillis() - 60L * 86400000L);
        assertEquals(3, LogEntry.countAll(db));

        shadowOf(activity).clickMenuItem(R.id.menu_more_discard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostApplication.runStartedServices();
        // Waits up to 100 rounds of 50 ms, about five seconds, idling the main looper each round,
        // until the log count changes.
        for (int i = 0; i < 100 && LogEntry.countAll(db) == 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(1, LogEntry.countAll(db));
        int cacheId = Geocache.findByGcCode(db, "GC4D5E6").getCacheId();
        assertEquals(1, LogEntry.loadForCache(db, 0L, cacheId, 10).size());
        String text = null;
        for (int i = 0; i < 100 && text == null; i++) {
            // The summary event can appear after the deletions, so it is polled on its own; the
            // like pattern finds the log-count part of its text.
            try (Cursor c = db.rawQuery("select text from event where text like ?", new String[]{"%log records <%"})) {
                text = c.moveToFirst() ? c.getString(0) : null;
            }
            Thread.sleep(20);
        }
        // The summary must report the two removed logs and the one removed tile.
        assertTrue(text, text.startsWith("2 log records <"));
        assertTrue(text, text.contains("1 offline map tiles <"));
        assertTrue(!tile.exists());
    }
}
