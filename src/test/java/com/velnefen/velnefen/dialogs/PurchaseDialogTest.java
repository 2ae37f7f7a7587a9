/*
 * Walks the purchase screen through an unpaid and a paid state on one MainActivity, launched as
 * from the launcher. Unpaid, choosing file import starts a "purchase" intent. That intent is fed
 * back into the activity to show PurchaseDialog with its product cards in unpaid order. Tapping a
 * card starts a purchase flow that fails here and shows an ErrorDialog. Once BillingClient reports
 * an owned "import" purchase, opening the purchase screen restores it and the cards reorder, with
 * Import after Bought. The same file choice then starts a chooser. idle and the bounded polling
 * loops wait for billing and session work, and @After clears the purchases.
 */
package com.velnefen.velnefen.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Purchases: the product list, a purchase attempt, and the import gate closed and opened. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    @After
    public void clearPurchases() {
        BillingClient.setOwnedPurchases(null);
    }

    /**
     * Ten passes of running the main looper's queued tasks, with a 20 ms sleep after each (about
     * 200 ms in all). Work posted from other threads during a sleep is run by a later pass.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Import menu, "files": the gate either starts the file picker or asks for the purchase. */
    private static Intent chooseImportFiles(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_more_import);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 3, 3);
        idle();
        // The gate's intent may be started through the application or through the activity, so
        // both are read. The activity's is preferred, and the result is null if neither started
        // one.
        Intent started = shadowOf((MainApplication) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent own = shadowOf(activity).getNextStartedActivity();
        return own != null ? own : started;
    }

    private static PurchaseDialog dialog(MainActivity activity) {
        return (PurchaseDialog) activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog");
    }

    /**
     * Titles are read in child order, so the list comparisons below also check the order of the
     * products.
     */
    private static ArrayList<String> cards(MainActivity activity) {
        ViewGroup container = dialog(activity).getView().findViewById(R.id.layout_cards);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            titles.add(((TextView) container.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void productsAreUnpaidUntilAPurchaseIsSet() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The session manager may still be null right after setup. Up to 50 idle rounds (about 10
        // s) wait for it before any menu is used.
        for (int i = 0; i < 50 && app.getSessionManager() == null; i++) {
            idle();
        }

        // Unpaid: the import gate stays closed and opens the purchase screen
        Intent purchase = chooseImportFiles(activity);
        assertEquals("purchase", purchase.getAction());
        assertEquals("Import", purchase.getStringExtra("title"));
        // Robolectric only records started activities, so the intent is handed back to the
        // activity by hand, which makes it show PurchaseDialog.
        controller.newIntent(purchase);
        idle();
        assertEquals(Arrays.asList("Buy", "Import", "Offline maps", "Trackables", "Routes",
                "Tracks", "Queries", "Satellites"), cards(activity));

        // Tapping a product starts the purchase flow, which fails here and says so
        ((ViewGroup) dialog(activity).getView().findViewById(R.id.layout_cards)).getChildAt(3).performClick();
        idle();
        ErrorDialog failed = (ErrorDialog) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        assertEquals(activity.getString(R.string.label_purchase_failed),
                ((TextView) failed.getView().findViewById(R.id.label_errortext)).getText().toString());
        // The failed dialog is dismissed, so the later menu click opens a fresh one.
        dialog(activity).dismiss();
        idle();

        // A purchase set by the test is restored when the screen opens, and opens the gate
        BillingClient.setOwnedPurchases(Collections.singletonList(
                new Purchase("import", "token", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true)));
        shadowOf(activity).clickMenuItem(R.id.menu_more_purchase);
        // Polls, bounded at 50 idle rounds, until the product at sorted position 6 reports
        // Purchased. The card order checked below depends on that state.
        for (int i = 0; i < 50 && app.getSessionManager().getSortedProducts().get(6).getState()
                != BillingManager.Product.PurchaseState.Purchased; i++) {
            idle();
        }
        // The screen is closed and opened again, so its cards are built from the restored purchase
        // state.
        dialog(activity).dismiss();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_more_purchase);
        idle();
        assertEquals(Arrays.asList("Buy", "Offline maps", "Trackables", "Routes", "Tracks", "Queries",
                "Satellites", "Bought", "Import"), cards(activity));
        // A chooser in place of the "purchase" intent shows that the gate now lets the file choice
        // through.
        assertEquals(Intent.ACTION_CHOOSER, chooseImportFiles(activity).getAction());
    }
}
