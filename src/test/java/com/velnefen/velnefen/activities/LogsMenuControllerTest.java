/*
 * Drives the log list end to end on Robolectric. A draft log with one photo is stored for an
 * imported cache, and the activity is launched and switched to local drafts. The field-notes menu
 * item must then start a chooser for a multi-file send, and the delete item with its confirmation
 * must empty the drafts. listedLogs reads the list tab's adapter count, and waitFor polls each
 * condition so the checks do not depend on when the list and the deletion complete.
 */
package com.velnefen.velnefen.activities;

import static com.velnefen.velnefen.fragments.AppDriver.tabFragment;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.ui.LogAdapter;
import app.cache.util.BitmapWrapper;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.LogListFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The log management menu: e-mail the field notes of the drafts, then delete the local drafts. */
@RunWith(RobolectricTestRunner.class)
public class LogsMenuControllerTest {

    /**
     * Counts the rows of the list tab; the casts assume the tab already holds a LogListFragment
     * with an adapter, which the first waitFor in the test makes sure of before this is called.
     */
    private static int listedLogs(MainActivity activity) {
        LogListFragment list = (LogListFragment) tabFragment(activity, R.id.tab_list);
        return ((LogAdapter) list.getListAdapter()).getItemCount();
    }

    @Test
    public void mailsFieldNotesWithImagesThenDeletesTheDrafts() throws Exception {
        AppDriver.importAndSignIn();
        DatabaseWrapper db = AppDriver.app().getDatabase();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        // The draft is saved before the activity is launched, so the list can find it once local
        // logs are chosen.
        LogEntry draft = new LogEntry();
        draft.setCacheId(tower.getCacheId());
        draft.setGsId(-1);
        draft.setType(LogType.FoundIt);
        draft.setDate(1700000000000L);
        draft.setText("Found it,\nunder the bench");
        BitmapWrapper photo = new BitmapWrapper(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        photo.setSourceName("bench.jpg");
        LogImage2 image = new LogImage2();
        image.setGuid("3f2a");
        image.setName("bench.jpg");
        // saveImages writes the bitmap, so the image has a file on disk at its primary path, which
        // the mail must later attach.
        image.saveImages(photo);
        draft.addImage(image);
        draft.save(db);
        MainActivity activity = AppDriver.launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_list_select_logs);
        // Both parts are checked because the cast in listedLogs would fail while the tab still
        // shows another fragment or has no adapter yet.
        assertTrue("log list", waitFor(() -> tabFragment(activity, R.id.tab_list) instanceof LogListFragment
                && ((LogListFragment) tabFragment(activity, R.id.tab_list)).getListAdapter() != null));
        shadowOf(activity).clickMenuItem(R.id.menu_list_search_logs_mylocallogs);
        assertTrue("the draft is listed", waitFor(() -> listedLogs(activity) == 1));

        shadowOf(activity).clickMenuItem(R.id.menu_log_manage_fieldnotes);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; its streams are the notes file
        // first, then the image.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        File notes = new File(files.get(0).getPath());
        assertEquals("fieldnotes.txt", notes.getName());
        // The notes file is read as UTF-16. The newline in the log text comes out as a space
        // inside the quoted field, and the line ends with CRLF, so "Found it,\nunder the bench"
        // appears as "Found it, under the bench".
        String csv = new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_16);
        assertTrue(csv, csv.startsWith("GC1A2B3,") && csv.endsWith(",Found it,\"Found it, under the bench\"\r\n"));
        assertEquals(image.getPrimaryPath(), files.get(1).getPath());
        assertTrue(new File(files.get(1).getPath()).exists());

        shadowOf(activity).clickMenuItem(R.id.menu_log_manage_deletelocals);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the positive button of the confirmation deletes. The checks below then expect no
        // drafts, an empty list and a found date reset to 0 on the cache.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("drafts deleted", waitFor(() -> LogEntry.loadDrafts(db, 0, 10).isEmpty()));
        assertTrue("the list drops the draft", waitFor(() -> listedLogs(activity) == 0));
        assertEquals(0L, Geocache.findByGcCode(db, "GC1A2B3").getDateFound());
    }
}
