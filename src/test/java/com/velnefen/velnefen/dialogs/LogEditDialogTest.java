/*
 * Drives LogEditDialog from start to finish on an imported, signed-in database. One test writes a
 * found-it draft with a log signature and a picked date, then checks the draft list, the cache's
 * found date and the log list tab. The other test attaches a picked photo and edits its
 * description. localLogs reads the list tab's adapter and returns null until that tab holds a
 * LogListFragment with an adapter, so waitFor can poll it. PickedPhotos answers only the display
 * name of the picked photo, while its bytes come from an input stream registered on the content
 * resolver for the same URI.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.fragments.AppDriver.dialog;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.ui.LogAdapter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.LogListFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Writing a cache log draft through LogEditDialog, opened from the cache page's log menu. */
@RunWith(RobolectricTestRunner.class)
public class LogEditDialogTest {

    @Test
    public void draftFromCachePageIsSavedAndMarksTheCacheFound() throws Exception {
        AppDriver.importAndSignIn();
        // The {userid} placeholder in the signature is filled with the signed-in user's name when
        // the editor opens, so the text is checked before it is overwritten.
        AppDriver.app().getSettings().setLogSignature("TFTC {userid}");
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        assertEquals(0L, tower.getDateFound());
        // The list tab is switched to the user's local logs and confirmed empty first, so the
        // final comparison sees only the new draft.
        shadowOf(activity).clickMenuItem(R.id.menu_list_select_logs);
        assertTrue("log list", waitFor(() -> localLogs(activity) != null));
        shadowOf(activity).clickMenuItem(R.id.menu_list_search_logs_mylocallogs);
        assertTrue("no local logs yet", waitFor(() -> localLogs(activity).isEmpty()));

        activity.getMainController().showCacheDetail(tower.getCacheId());
        // The menu click is repeated on every poll until the editor appears, so a click made
        // before the detail page is ready is simply tried again.
        assertTrue("log editor opens", waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_log_manage_new);
            return dialog(activity, LogEditDialog.class) != null;
        }));
        LogEditDialog editor = dialog(activity, LogEditDialog.class);
        EditText text = editor.getView().findViewById(R.id.edit_text);
        assertEquals("TFTC Carol", text.getText().toString());
        Spinner type = editor.getView().findViewById(R.id.spinner_type);
        // A new log starts as FoundIt.
        assertEquals(LogType.FoundIt, type.getSelectedItem());
        text.setText("Found it after the crowd left");
        editor.getView().findViewById(R.id.button_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the year and the day of month are checked below, read back through a Calendar in
        // the default time zone.
        date.updateDate(2024, Calendar.MAY, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.getView().findViewById(R.id.button_save).performClick();
        assertTrue("editor closes", waitFor(() -> dialog(activity, LogEditDialog.class) == null));

        ArrayList<LogEntry> drafts = LogEntry.loadDrafts(db, 0, 10);
        assertEquals(1, drafts.size());
        assertEquals("Found it after the crowd left", drafts.get(0).getText());
        Calendar logged = Calendar.getInstance();
        logged.setTimeInMillis(drafts.get(0).getDate());
        assertEquals(2024, logged.get(Calendar.YEAR));
        assertEquals(17, logged.get(Calendar.DAY_OF_MONTH));
        // Saving a found-it draft sets the cache's found date to the draft's date, and the log
        // list tab now shows exactly the saved drafts.
        assertEquals(drafts.get(0).getDate(), Geocache.findByGcCode(db, "GC1A2B3").getDateFound());
        assertEquals(drafts, localLogs(activity));
    }

    /** What the log list of the list tab shows. */
    private static ArrayList<LogEntry> localLogs(MainActivity activity) {
        Fragment list = AppDriver.tabFragment(activity, R.id.tab_list);
        // Returns null while the tab is not a LogListFragment or has no adapter yet, which keeps
        // waitFor polling.
        if (!(list instanceof LogListFragment) || ((LogListFragment) list).getListAdapter() == null) {
            return null;
        }
        return ((LogAdapter) ((LogListFragment) list).getListAdapter()).getAllItems();
    }

    /** The system photo picker's provider: names the picked photo. */
    public static class PickedPhotos extends ContentProvider {
        /**
         * Every query is answered with a single row whose display name is bench.jpg, whatever the
         * URI or projection. The type is always image/jpeg, and the write methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"bench.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void picksAnImageWithItsExifDescriptionAndEditsIt() throws Exception {
        AppDriver.importAndSignIn();
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        File photo = new File(activity.getCacheDir(), "bench.jpg");
        // A plain 64 by 48 image is written as JPEG and then given a camera make and model in its
        // EXIF data. The image's description is built from those two tags.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Pentax");
        exif.setAttribute(ExifInterface.TAG_MODEL, "K-1");
        exif.saveAttributes();
        Uri picked = Uri.parse("content://test.photos/picked/1");
        // The provider registered under test.photos answers the name query for the picked URI, and
        // the resolver's stream supplier serves the file's bytes. Both are set up before the pick
        // result is delivered.
        Robolectric.setupContentProvider(PickedPhotos.class, "test.photos");
        byte[] photoBytes = Files.readAllBytes(photo.toPath());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(photoBytes));

        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        activity.getMainController().showCacheDetail(tower.getCacheId());
        assertTrue("log editor opens", waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_log_manage_new);
            return dialog(activity, LogEditDialog.class) != null;
        }));
        LogEditDialog editor = dialog(activity, LogEditDialog.class);
        editor.getView().findViewById(R.id.button_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick is started for a result with request code 2, and it wraps a GET_CONTENT intent
        // in EXTRA_INTENT, as a chooser intent does.
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the picked URI as the picker's result, after which the editor adds a thumbnail
        // row to its image table.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TableLayout images = editor.getView().findViewById(R.id.table_images);
        assertTrue("picked image shown", waitFor(() -> images.getChildCount() > 0));
        // The first cell of the first row is the new thumbnail, tagged with its LogImage2. Its
        // name comes from the provider, and its description joins the EXIF make and model with a
        // space.
        View thumbnail = ((TableRow) images.getChildAt(0)).getChildAt(0);
        LogImage2 image = (LogImage2) thumbnail.getTag();
        assertEquals("bench.jpg", image.getName());
        assertEquals("Pentax K-1", image.getDescription());

        thumbnail.performClick();
        assertTrue("image dialog opens", waitFor(() -> dialog(activity, LogImageDialog.class) != null));
        LogImageDialog imageDialog = dialog(activity, LogImageDialog.class);
        EditText description = imageDialog.getView().findViewById(R.id.edit_log_image_description);
        assertTrue("description shown", waitFor(() -> "Pentax K-1".equals(description.getText().toString())));
        description.setText("The bench");
        imageDialog.getView().findViewById(R.id.button_save).performClick();
        assertTrue("image dialog closes", waitFor(() -> dialog(activity, LogImageDialog.class) == null));
        // Saving the image dialog closes only that dialog, and the log editor stays added.
        assertTrue(editor.isAdded());

        editor.getView().findViewById(R.id.button_save).performClick();
        assertTrue("editor closes", waitFor(() -> dialog(activity, LogEditDialog.class) == null));
        ArrayList<LogImage2> saved = LogEntry.loadDrafts(db, 0, 10).get(0).loadImages(db, 10);
        assertEquals(1, saved.size());
        assertEquals("The bench", saved.get(0).getDescription());
        // The saved draft holds one image with the edited description, and its primary path names
        // a file that exists on disk.
        assertTrue(new File(saved.get(0).getPrimaryPath()).exists());
    }
}
