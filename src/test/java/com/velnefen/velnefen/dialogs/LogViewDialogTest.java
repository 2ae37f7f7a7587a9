/*
 * Opens LogViewDialog from a log link on an imported cache's page and checks its ROT13 toggle, its
 * previous and next paging, and its link to the finder's profile. A second test checks that the
 * compass tab's log button lists the target cache's drafts and opens the picked one in the editor.
 * Each test adds its own logs to the database before driving the UI. shownText reads the log text
 * view that the assertions compare with. Those assertions use contains, so text the dialog shows
 * around the log body does not fail them.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.fragments.AppDriver.dialog;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogType;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.UserDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A log opened from the cache page: ROT13 decrypt/encrypt and paging through the cache's logs. */
@RunWith(RobolectricTestRunner.class)
public class LogViewDialogTest {

    /**
     * Reads the current text of the dialog's log text view, which changes in place as the buttons
     * are pressed.
     */
    private static String shownText(LogViewDialog view) {
        return ((TextView) view.getView().findViewById(R.id.text_logtext)).getText().toString();
    }

    @Test
    public void decryptsRot13AndPagesThroughTheCacheLogs() throws Exception {
        AppDriver.importAndSignIn();
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        LogEntry hint = new LogEntry();
        hint.setCacheId(tower.getCacheId());
        hint.setGsId(9000004);
        hint.setType(LogType.Note);
        hint.setDate(1500000000000L);
        hint.setText("Hint (Rot13): Haqre gur orapu");
        hint.save(db);

        AppDriver.openCachePage(activity, tower);
        AppDriver.tapLink(activity, "velnefen://log?id=" + hint.getLogId(), "log view opens",
                () -> dialog(activity, LogViewDialog.class) != null);
        LogViewDialog view = dialog(activity, LogViewDialog.class);
        View decrypt = view.getView().findViewById(R.id.button_decrypt);
        View encrypt = view.getView().findViewById(R.id.button_encrypt);
        assertTrue("encrypted text shown", waitFor(() -> shownText(view).contains("Hint (Rot13): Haqre gur orapu")));
        // For the encrypted text only the decrypt button is visible, and each press swaps which of
        // the two buttons is shown.
        assertEquals(View.VISIBLE, decrypt.getVisibility());
        assertEquals(View.GONE, encrypt.getVisibility());
        decrypt.performClick();
        // Decrypting rotates every letter of the whole text, including the leading label, as the
        // expected string shows. Encrypting rotates it back.
        assertTrue("decrypted text shown", waitFor(() -> shownText(view).contains("Uvag (Ebg13): Under the bench")));
        assertEquals(View.GONE, decrypt.getVisibility());
        assertEquals(View.VISIBLE, encrypt.getVisibility());
        encrypt.performClick();
        assertTrue("encrypted again", waitFor(() -> shownText(view).contains("Hint (Rot13): Haqre gur orapu")));
        assertEquals(View.VISIBLE, decrypt.getVisibility());

        // Previous goes to older logs, next back to newer ones
        view.getView().findViewById(R.id.button_previous).performClick();
        // Previous shows the next older log of the cache, and on that log the decrypt button is
        // gone.
        assertTrue("older log shown", waitFor(() -> shownText(view).contains("Quick find, thanks!")));
        assertEquals(View.GONE, view.getView().findViewById(R.id.button_decrypt).getVisibility());
        view.getView().findViewById(R.id.button_previous).performClick();
        assertTrue("oldest log shown", waitFor(() -> shownText(view).contains("Too many people around.")));
        // Next steps back to the newer log, so the dialog keeps its place in the cache's log
        // order.
        view.getView().findViewById(R.id.button_next).performClick();
        assertTrue("newer log shown", waitFor(() -> shownText(view).contains("Quick find, thanks!")));

        // The finder's row opens the finder's profile
        view.getView().findViewById(R.id.row_user).performClick();
        // Tapping the finder's row closes the dialog and shows UserDetailFragment in the details
        // tab.
        assertTrue("finder's profile shown", waitFor(() -> dialog(activity, LogViewDialog.class) == null
                && AppDriver.tabFragment(activity, R.id.tab_details) instanceof UserDetailFragment));
    }

    @Test
    public void compassLogButtonOffersTheDraftsOfTheTarget() throws Exception {
        AppDriver.importAndSignIn();
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        // Two note drafts for the same cache, both with gsId -1 and the current time as their
        // date.
        for (String text : new String[]{"First visit", "Second visit"}) {
            LogEntry draft = new LogEntry();
            draft.setCacheId(tower.getCacheId());
            draft.setGsId(-1);
            draft.setType(LogType.Note);
            draft.setDate(System.currentTimeMillis());
            draft.setText(text);
            draft.save(db);
        }
        activity.getMainController().confirmNavigateCache(tower);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        // Navigation counts as started once the service has query text, and the compass tab is
        // selected only after that.
        assertTrue("navigation starts", waitFor(() -> activity.getDatabase() != null && HostApplication.service.get().hasQueryText()));
        tabs.setSelectedItemId(R.id.tab_compass);
        // The compass log button is looked up on each poll, because it may be missing or hidden
        // right after the tab switch.
        assertTrue("compass offers the log buttons", waitFor(() -> {
            View button = activity.findViewById(R.id.button_log1);
            return button != null && button.getVisibility() == View.VISIBLE;
        }));
        activity.findViewById(R.id.button_log1).performClick();
        assertTrue("drafts offered", waitFor(() -> dialog(activity, LogSelectDialog.class) != null));
        ListView drafts = dialog(activity, LogSelectDialog.class).getView().findViewById(R.id.list_log);
        // Both drafts of the target are listed. Clicking item 1 must open the draft at index 1 of
        // loadDraftsForCache, so the list follows that order.
        assertEquals(2, drafts.getAdapter().getCount());
        shadowOf(drafts).performItemClick(1);
        assertTrue("picked draft opens in the editor", waitFor(() -> dialog(activity, LogEditDialog.class) != null));
        EditText text = dialog(activity, LogEditDialog.class).getView().findViewById(R.id.edit_text);
        assertEquals(LogEntry.loadDraftsForCache(db, tower.getCacheId()).get(1).getText(), text.getText().toString());
    }
}
