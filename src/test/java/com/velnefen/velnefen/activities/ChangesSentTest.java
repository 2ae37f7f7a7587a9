/*
 * Sends user changes through the app's UI to a stub API server and checks that they reached it.
 * RemoteSyncTest.serve starts the server before each test and returns the application, and the
 * server is stopped afterwards. The test signs in, opens a cache from a link, and then sends a
 * note, a favourite point, a user waypoint and a photo draft, waiting for the service's queries
 * after each. Finally it removes the local copies and refreshes the cache, so the values it checks
 * can only have come back from the server.
 */
package com.velnefen.velnefen.activities;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Waypoint;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.NoteEditDialog;
import com.velnefen.velnefen.dialogs.SignInTest;
import com.velnefen.velnefen.dialogs.WayPointEditDialog;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.CacheDetailFragment;
import com.velnefen.velnefen.fragments.QueryTest;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Changes sent to the web API from the app: a note, a favourite point, a user waypoint, and drafts uploaded from the logs menu. */
@RunWith(RobolectricTestRunner.class)
// Images are decoded as on a device (as in the start command): the draft's photo is read to be sent
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangesSentTest {

    /**
     * The test reaches both the database and the service through this application.
     */
    private MainApplication app;

    @Before
    public void startServer() throws Exception {
        app = RemoteSyncTest.serve();
    }

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
    }

    /**
     * Starts a RefreshCache query for one cache code with at most 10 logs, then blocks until the
     * queries have run.
     */
    private void refresh(String code) throws InterruptedException {
        Query query = new Query(QueryType.RefreshCache);
        query.setCacheCodes(code);
        query.setMaxLogs(10);
        app.getService().startQuery(query);
        SignInTest.waitForQueries();
    }

    @Test
    public void sendsNoteFavouriteAndDraftUpload() throws Exception {
        ActivityController<MainActivity> controller = QueryTest.launchSignedIn();
        MainActivity activity = controller.get();
        DatabaseWrapper db = app.getDatabase();
        // The link goes to ImportActivity, which looks the cache up through queries. The activity
        // it then starts is passed to MainActivity through newIntent, which brings up the details
        // tab.
        Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://coord.info/GC1A003"))).setup();
        SignInTest.waitForQueries();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        CacheDetailFragment details = (CacheDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);
        Geocache cache = Geocache.findByGcCode(db, "GC1A003");
        // This is the starting state: not yet a favourite, so the later check shows the change.
        assertFalse(cache.isFavorited());

        // The note, from the details menu
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_editnote));
        AppDriver.idle();
        NoteEditDialog note = (NoteEditDialog) activity.getSupportFragmentManager().findFragmentByTag("NoteEditDialog");
        ((EditText) note.getView().findViewById(R.id.edit_text)).setText("Behind the third stone");
        note.getView().findViewById(R.id.button_save).performClick();
        // Waiting for a queued service start first means the wait for queries covers the upload
        // that saving the note sets off.
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        SignInTest.waitForQueries();

        // A favourite point
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_add_point));
        // Confirms the dialog shown for the favourite point.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        SignInTest.waitForQueries();

        // A user waypoint, added from the details menu
        details.onOptionsItemSelected(AppDriver.optionsMenu(activity).findItem(R.id.menu_details_add_waypoint));
        AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("WayPointEditDialog") != null);
        WayPointEditDialog waypointDialog = (WayPointEditDialog) activity.getSupportFragmentManager().findFragmentByTag("WayPointEditDialog");
        ((EditText) waypointDialog.getView().findViewById(R.id.edit_name)).setText("Parking");
        waypointDialog.getView().findViewById(R.id.button_ok).performClick();
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        SignInTest.waitForQueries();
        // After the upload, Waypoint.listUserCodes returns nothing; SignInTest.events() serves as
        // the failure message.
        assertTrue(SignInTest.events(), Waypoint.listUserCodes(db, 0L, 10).isEmpty());
        Waypoint parking = null;
        // The last waypoint described "Parking" is kept. If none matches, parking stays null and
        // the check below throws.
        for (Waypoint waypoint : cache.getWaypoints(db)) {
            parking = "Parking".equals(waypoint.getDescription()) ? waypoint : parking;
        }
        // The waypoint now carries a code starting with "UW".
        assertTrue(parking.getCode(), parking.getCode().startsWith("UW"));

        // A draft with a photo, uploaded from the logs menu
        LogEntry draft = RemoteSyncTest.saveDraftWithPhoto(app, db, cache, "Found it after the rain");
        // Upload is chosen from the logs menu, and the dialog is answered with its neutral button.
        shadowOf(activity).clickMenuItem(R.id.menu_log_manage_upload);
        AppDriver.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        SignInTest.waitForQueries();
        // No drafts remain once the upload has finished.
        assertEquals(SignInTest.events(), 0, LogEntry.loadDrafts(db, 0L, 10).size());

        // The server returns all three: local copies are dropped and the cache refreshed
        cache.setNoteRaw("");
        cache.saveNote(db, "");
        LogEntry.deleteLogsForCache(db, cache.getCacheId());
        refresh("GC1A003");
        Geocache fresh = Geocache.findByGcCode(db, "GC1A003");
        assertEquals("Behind the third stone", fresh.getNote());
        assertTrue(fresh.isFavorited());
        // The first log returned must be the uploaded draft, with the photo as its only image.
        LogEntry newest = LogEntry.loadForCache(db, 0L, fresh.getCacheId(), 10).get(0);
        assertEquals("Found it after the rain", newest.getText());
        assertEquals(1, newest.loadImages(db, 10).size());
    }
}
