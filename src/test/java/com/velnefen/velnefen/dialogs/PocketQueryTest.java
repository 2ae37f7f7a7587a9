/*
 * Checks the pocket-query import against the server started by RemoteSyncTest.serve, first without
 * and then with an owned purchase. Without a purchase, the import menu's first choice starts a
 * "purchase" intent titled Import. After BillingClient is given an owned "import" purchase and the
 * session manager restores purchases, the same choice shows ImportPqDialog. The dialog's list is
 * filled from the server, so the test waits for queries, reads the single row, selects it and
 * confirms, then waits again for the import. The @After hook stops the server and clears owned
 * purchases, so the next test starts unpaid.
 */
package com.velnefen.velnefen.dialogs;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.QueryTest;

import app.cache.model.Geocache;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Pocket queries: the import menu's choice is gated; paid, ImportPqDialog lists them and imports one's caches. */
@RunWith(RobolectricTestRunner.class)
public class PocketQueryTest {

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
        BillingClient.setOwnedPurchases(null);
    }

    @Test
    public void importsAPocketQueryOncePaid() throws Exception {
        MainApplication app = RemoteSyncTest.serve();
        ActivityController<MainActivity> controller = QueryTest.launchSignedIn();
        MainActivity activity = controller.get();

        // Unpaid: the purchase screen opens
        AppDriver.selectMenuItem(activity, R.id.menu_more_import);
        AppDriver.chooseDialogItem(0);
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("purchase", gate.getAction());
        assertEquals("Import", gate.getStringExtra("title"));

        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("import", "token", Purchase.PurchaseState.PURCHASED, 1L, true)));
        // Makes the session manager read the purchase set just above before the import menu is
        // used again.
        app.getSessionManager().restorePurchases();
        AppDriver.selectMenuItem(activity, R.id.menu_more_import);
        AppDriver.chooseDialogItem(0);
        ImportPqDialog dialog = (ImportPqDialog) activity.getSupportFragmentManager().findFragmentByTag("ImportPqDialog");
        assertNotNull(dialog);
        // Runs the query the dialog started to list the pocket queries, so the list can fill.
        SignInTest.waitForQueries();
        ListView list = dialog.getView().findViewById(R.id.list_pq);
        // The adapter is checked for null first, to cover the time before the list has one.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        // Its name, and the size of its data: the GPX of three caches of the server's data set
        assertEquals("Mitte 3 km", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("7 KB", ((TextView) row.findViewById(R.id.text_size)).getText().toString());
        // Clicking the row selects that pocket query. The positive button then starts its import,
        // which the second waitForQueries runs to the end.
        list.performItemClick(row, 0, 0);
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        SignInTest.waitForQueries();
        // Mitte 3 km: the active caches within 3 km of the centre
        assertNotNull(SignInTest.events(), Geocache.findByGcCode(app.getDatabase(), "GC1A001"));
    }
}
