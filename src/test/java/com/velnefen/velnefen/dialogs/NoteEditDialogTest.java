/*
 * Drives the cache page's note editor under Robolectric with the default network switched off,
 * then checks both the stored cache and the work queue. The first pass types a note and saves it.
 * It expects the note on the cache and exactly one queued UpdateCacheNote item that carries the
 * cache id. The second pass reopens the editor and sees the saved text loaded back. It deletes the
 * note through the confirmation AlertDialog, then expects a null note and again a single queued
 * item, now DeleteCacheNote. The app is imported and signed in before launch, and the network is
 * turned off before the detail page opens.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.fragments.AppDriver.dialog;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.WorkQueueItem;
import app.cache.model.WorkQueueType;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.fragments.AppDriver;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cache note, edited from the cache page while offline: saved locally and queued for sync. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditDialogTest {

    @Test
    public void offlineNoteIsSavedAndItsUpdateThenDeleteQueued() throws Exception {
        AppDriver.importAndSignIn();
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The work-queue assertions below depend on the app seeing no active network from here on.
        shadowOf(network).setDefaultNetworkActive(false);
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        activity.getMainController().showCacheDetail(tower.getCacheId());
        // The menu click sits inside the waited condition, so every check clicks again until a
        // NoteEditDialog fragment is found.
        assertTrue("note editor opens", waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_details_editnote);
            return dialog(activity, NoteEditDialog.class) != null;
        }));
        NoteEditDialog editor = dialog(activity, NoteEditDialog.class);
        ((EditText) editor.getView().findViewById(R.id.edit_text)).setText("Bench is green");
        editor.getView().findViewById(R.id.button_save).performClick();
        assertTrue("editor closes", waitFor(() -> dialog(activity, NoteEditDialog.class) == null));
        assertEquals("Bench is green", Geocache.findByGcCode(db, "GC1A2B3").getNote());
        // With a limit of 10, any other queued work would also come back, so the size check proves
        // the save added exactly one item.
        ArrayList<WorkQueueItem> queued = WorkQueueItem.loadOldest(db, 10);
        assertEquals(1, queued.size());
        assertEquals(WorkQueueType.UpdateCacheNote, queued.get(0).getType());
        // The item's data is the cache id, which ties the queued update to this cache.
        assertEquals(tower.getCacheId(), queued.get(0).getData());

        assertTrue("note editor opens again", waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_details_editnote);
            return dialog(activity, NoteEditDialog.class) != null;
        }));
        editor = dialog(activity, NoteEditDialog.class);
        // The reopened editor must show the note stored by the first save.
        assertEquals("Bench is green", ((EditText) editor.getView().findViewById(R.id.edit_text)).getText().toString());
        editor.getView().findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("editor closes after delete", waitFor(() -> dialog(activity, NoteEditDialog.class) == null));
        assertNull(Geocache.findByGcCode(db, "GC1A2B3").getNote());
        queued = WorkQueueItem.loadOldest(db, 10);
        // Still one item in total: the earlier update is no longer queued, so the oldest and only
        // item is the delete.
        assertEquals(1, queued.size());
        assertEquals(WorkQueueType.DeleteCacheNote, queued.get(0).getType());
    }
}
