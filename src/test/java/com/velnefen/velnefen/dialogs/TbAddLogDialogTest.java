/*
 * Checks grabbing a trackable from within a cache log, on an imported, signed-in app with an owned
 * "trackables" purchase. The purchase is set on BillingClient before import and restored through
 * the session manager before launch. The flow goes from the cache page's new-log menu to
 * LogEditDialog, then through its grab button to TbAddLogDialog, which must offer one trackable.
 * OK on that dialog opens a second LogEditDialog tagged "LogEditDialogTB". Saving it must leave
 * one unsynced RetrieveItFromACache log for this cache, listed in the cache log, which stays open.
 * @After removes the purchase.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.fragments.AppDriver.dialog;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogType;
import app.cache.model.TravelbugLog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.fragments.AppDriver;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Grabbing a trackable while writing a cache log: TbAddLogDialog, then its own LogEditDialog. */
@RunWith(RobolectricTestRunner.class)
public class TbAddLogDialogTest {

    @After
    public void unpaid() {
        BillingClient.setOwnedPurchases(null);
    }

    @Test
    public void grabFromTheCacheLogStoresAnUnsyncedTrackableLog() throws Exception {
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("trackables", "token-1", Purchase.PurchaseState.PURCHASED, 1700000000000L, true)));
        AppDriver.importAndSignIn();
        // The session manager must read the purchase before launch, for the log editor to offer
        // the grab.
        AppDriver.app().getSessionManager().restorePurchases();
        MainActivity activity = AppDriver.launch().get();
        DatabaseWrapper db = activity.getDatabase();
        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        activity.getMainController().showCacheDetail(tower.getCacheId());
        // The menu click sits inside the waited condition, so each check clicks again until a
        // LogEditDialog exists.
        assertTrue("log editor opens", waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_log_manage_new);
            return dialog(activity, LogEditDialog.class) != null;
        }));
        LogEditDialog cacheLog = dialog(activity, LogEditDialog.class);
        View grab = cacheLog.getView().findViewById(R.id.button_grab);
        // Waits for the grab button to become enabled, and fails if it never does.
        assertTrue("grab offered", waitFor(grab::isEnabled));
        grab.performClick();
        assertTrue("trackable choice opens", waitFor(() -> dialog(activity, TbAddLogDialog.class) != null));
        Spinner bugs = dialog(activity, TbAddLogDialog.class).getView().findViewById(R.id.spinner_tb);
        // Exactly one trackable must be offered before OK, so the choice is unambiguous.
        assertTrue("trackable offered", waitFor(() -> bugs.getAdapter() != null && bugs.getAdapter().getCount() == 1));
        dialog(activity, TbAddLogDialog.class).getView().findViewById(R.id.button_ok).performClick();
        assertTrue("trackable log editor opens", waitFor(
                () -> activity.getSupportFragmentManager().findFragmentByTag("LogEditDialogTB") != null));
        // Both editors are LogEditDialog. The "LogEditDialogTB" tag tells the trackable log apart
        // from the cache log still shown.
        LogEditDialog bugLog = (LogEditDialog) activity.getSupportFragmentManager().findFragmentByTag("LogEditDialogTB");
        // Runs pending main-looper work, so the editor's setup has finished before its fields are
        // filled in.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) bugLog.getView().findViewById(R.id.edit_tb_trackingnumber)).setText("XK41AB");
        ((EditText) bugLog.getView().findViewById(R.id.edit_text)).setText("Taking the bear along");
        bugLog.getView().findViewById(R.id.button_save).performClick();
        // Saving runs off the test's path, so the test waits until an unsynced trackable log
        // appears.
        assertTrue("trackable log saved", waitFor(() -> !TravelbugLog.findUnsynced(db, 10).isEmpty()));

        ArrayList<TravelbugLog> unsynced = TravelbugLog.findUnsynced(db, 10);
        assertEquals(1, unsynced.size());
        assertEquals(LogType.RetrieveItFromACache, unsynced.get(0).getLogType());
        assertEquals(tower.getCacheId(), unsynced.get(0).getCacheId());
        assertEquals("Taking the bear along", unsynced.get(0).getText());
        // The cache log stays open and lists the trackable log
        ViewGroup trackables = cacheLog.getView().findViewById(R.id.layout_trackables);
        assertTrue("trackable log shown in the cache log", waitFor(() -> trackables.getChildCount() == 1));
        // The LogEditDialog found now must be the same cache log instance as before the grab.
        assertEquals(cacheLog, dialog(activity, LogEditDialog.class));
    }
}
