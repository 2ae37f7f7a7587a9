/*
 * Creates a found-it draft for an imported cache, reopens it from the cache page, and checks how
 * edits, cancels and deletes change the draft and the cache's found and DNF dates. The draft is
 * stored with a gsId of -1 and a date, and saving it already sets the cache's found date to that
 * date. openDraftFromPage reopens the same draft by its log id each time. showsText lets the test
 * find the editor's refusal text anywhere in its window. The steps depend on each other, because
 * the type change, the cancelled edit and the trackable log all act on the one draft.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.fragments.AppDriver.dialog;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogType;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.fragments.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The draft rules of LogEditDialog: a changed type moves the cache from found to DNF, and a draft
 * is not deleted while unsynced trackable logs refer to its cache.
 */
@RunWith(RobolectricTestRunner.class)
public class LogDraftRulesTest {

    /**
     * Searches the view tree depth first and returns true at the first TextView whose whole text
     * equals the given text. A partial match does not count, and a view that is neither a TextView
     * nor a ViewGroup yields false.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens a draft from the cache page's log link, as a tap on it does. */
    private static LogEditDialog openDraftFromPage(MainActivity activity, LogEntry draft) throws Exception {
        // The link carries the draft's log id. tapLink waits on the given condition, so the lookup
        // after it finds the editor already shown.
        AppDriver.tapLink(activity, "velnefen://log?id=" + draft.getLogId(), "draft opens in the editor",
                () -> dialog(activity, LogEditDialog.class) != null);
        return dialog(activity, LogEditDialog.class);
    }

    @Test
    public void draftTypeChangeMovesFoundToDnfAndDeleteWaitsForTrackableLogs() throws Exception {
        AppDriver.importAndSignIn();
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        LogEntry draft = new LogEntry();
        draft.setCacheId(tower.getCacheId());
        draft.setGsId(-1);
        draft.setType(LogType.FoundIt);
        // This draft date is the value that the found date, and later the DNF date, are compared
        // with.
        draft.setDate(1700000000000L);
        draft.setText("First try");
        draft.save(db);
        assertEquals(1700000000000L, Geocache.findByGcCode(db, "GC1A2B3").getDateFound());

        AppDriver.openCachePage(activity, tower);
        LogEditDialog editor = openDraftFromPage(activity, draft);
        Spinner type = editor.getView().findViewById(R.id.spinner_type);
        assertEquals(LogType.FoundIt, type.getSelectedItem());
        // Spinner position 1 holds DidntFindIt, as the next assertion confirms.
        type.setSelection(1);
        assertEquals(LogType.DidntFindIt, type.getSelectedItem());
        editor.getView().findViewById(R.id.button_save).performClick();
        assertTrue("editor closes", waitFor(() -> dialog(activity, LogEditDialog.class) == null));
        Geocache changed = Geocache.findByGcCode(db, "GC1A2B3");
        // Saving with the new type clears the found date to 0 and moves the same date into the DNF
        // date.
        assertEquals(0L, changed.getDateFound());
        assertEquals(1700000000000L, changed.getDateDnf());

        // Cancelling an edit asks first and leaves the draft as it was
        editor = openDraftFromPage(activity, draft);
        ((EditText) editor.getView().findViewById(R.id.edit_text)).setText("Second thoughts");
        editor.getView().findViewById(R.id.button_cancel).performClick();
        // Cancelling after a text change opens an AlertDialog. Its positive button discards the
        // edit, so the stored text stays as it was.
        assertTrue("discard is confirmed", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("editor closes", waitFor(() -> dialog(activity, LogEditDialog.class) == null));
        // get(0) is the only draft in the database at this point.
        assertEquals("First try", LogEntry.loadDrafts(db, 0, 10).get(0).getText());

        // An unsynced trackable drop in this cache blocks deleting the draft
        Travelbug bug = Travelbug.findByCacheId(db, tower.getCacheId(), 10).get(0);
        TravelbugLog drop = new TravelbugLog();
        drop.setTravelbugId(bug.getId());
        // The gsId of -1 leaves the trackable log unsynced like the draft. Its shared cache id is
        // what ties it to the draft.
        drop.setGsId(-1);
        drop.setCacheId(tower.getCacheId());
        drop.setLogType(LogType.DroppedOff);
        drop.save(db);
        editor = openDraftFromPage(activity, draft);
        editor.getView().findViewById(R.id.button_delete).performClick();
        String refusal = activity.getString(R.string.label_log_error_delete_tblogs);
        View window = editor.getDialog().getWindow().getDecorView();
        // The refusal is shown inside the editor's own window rather than as an AlertDialog, so
        // the window's views are searched for the exact string.
        assertTrue("delete is refused", waitFor(() -> showsText(window, refusal)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(1, LogEntry.loadDrafts(db, 0, 10).size());

        // With the trackable log gone, delete asks for confirmation instead of refusing.
        drop.delete(db);
        editor.getView().findViewById(R.id.button_delete).performClick();
        assertTrue("delete is confirmed", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("draft is deleted", waitFor(() -> LogEntry.loadDrafts(db, 0, 10).isEmpty()
                && dialog(activity, LogEditDialog.class) == null));
        // Deleting the draft also resets the cache's DNF date to 0.
        assertEquals(0L, Geocache.findByGcCode(db, "GC1A2B3").getDateDnf());
    }
}
