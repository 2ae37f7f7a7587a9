/*
 * Sells one-time in-app unlocks through the Android billing client and answers whether each
 * feature is unlocked. The constructor connects and queries SKU details, which fill each Product's
 * price and title. Owned purchases are then reloaded and mapped onto Product states. This object
 * is also the client's listener, so purchase-flow results arrive in onPurchasesUpdated. Every
 * client call goes through executeWhenConnected, which runs the task at once or after connection
 * setup, using a one-permit semaphore so only one connection attempt is in flight at a time. The
 * has* checks read cached Product states and can open the purchase screen for a missing unlock.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.BillingManager.Product.PurchaseState;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.state.OutcomeState;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Fixed catalogue. The first argument is the rank getSortedProducts uses when two products
     * share a state, and the sku is the key findProduct matches purchases and details against.
     * Arrays.asList gives a fixed-size list, so it can be sorted in place but never grown.
     */
    private final List<Product> products = Arrays.asList(
            new Product(1, BillingClient.SkuType.INAPP, "import", R.drawable.icon_import),
            new Product(2, BillingClient.SkuType.INAPP, "offline_maps", R.drawable.icon_offlinemap),
            new Product(3, BillingClient.SkuType.INAPP, "trackables", R.drawable.icon_travelbug),
            new Product(4, BillingClient.SkuType.INAPP, "routes", R.drawable.icon_route),
            new Product(5, BillingClient.SkuType.INAPP, "tracks", R.drawable.icon_track_start),
            new Product(6, BillingClient.SkuType.INAPP, "queries", R.drawable.icon_query),
            new Product(7, BillingClient.SkuType.INAPP, "satellites", R.drawable.icon_satellite));
    /**
     * One permit: the thread that starts a connection takes it and the setup callback returns it,
     * so a second caller that also finds the client not ready blocks until the first setup reports
     * back.
     */
    private final Semaphore connectionSemaphore = new Semaphore(1);
    private final MainApplication app;
    private final DatabaseWrapper settings;
    private final BillingClient billingClient;

    public BillingManager(MainApplication app, DatabaseWrapper settings) {
        this.app = app;
        this.settings = settings;

        BillingClient.Builder builder = BillingClient.newBuilder(app.getApplicationContext());
        builder.b();
        // Registers this object so onPurchasesUpdated receives the results of launched purchase
        // flows.
        builder.setListener(this);
        billingClient = builder.a();

        // The first call starts a connection with no task. The second then either queries details
        // at once, or waits on the semaphore until that setup callback fires and starts its own
        // connection carrying the SKU query.
        executeWhenConnected(null);
        connectAndQuerySkus();
    }

    /**
     * Each has* method delegates to checkEntitlement; passing true means a missing unlock also
     * opens the purchase screen.
     */
    public boolean hasImport() {
        return checkEntitlement("import", true);
    }

    public boolean hasOfflineMaps() {
        // Unlike the others this passes false, so a missing offline-maps unlock just returns false
        // without opening the purchase screen.
        return checkEntitlement("offline_maps", false);
    }

    public boolean hasQueries() {
        return checkEntitlement("queries", true);
    }

    public boolean hasRoutes() {
        return checkEntitlement("routes", true);
    }

    public boolean hasSatellites() {
        return checkEntitlement("satellites", true);
    }

    public boolean hasTrackables() {
        return checkEntitlement("trackables", true);
    }

    public boolean hasTracks() {
        return checkEntitlement("tracks", true);
    }

    public void endConnection() {
        billingClient.b();
    }

    /**
     * Sorts the shared list in place, first by PurchaseState ordinal and then by catalogue rank.
     * With the enum order, a still-Available 'routes' (ordinal 1, rank 4) lists before a Purchased
     * 'import' (ordinal 5, rank 1). The returned list is the manager's own list, not a copy.
     */
    public List<Product> getSortedProducts() {
        Collections.sort(products, (product1, product2) -> {
            int order1;
            int order2;
            if (product1.getState() != product2.getState()) {
                order1 = product1.getState().ordinal();
                order2 = product2.getState().ordinal();
            } else {
                order1 = product1.getSortOrder();
                order2 = product2.getSortOrder();
            }
            return order1 - order2;
        });
        return products;
    }

    /**
     * Takes the INAPP result from f. When its code is OK, each purchase goes to processPurchase.
     * Otherwise the result is only logged and Product states stay as they were.
     */
    private void loadOwnedPurchases() {
        Purchase.PurchasesResult result = billingClient.f(BillingClient.SkuType.INAPP);
        BillingResult billingResult = result.a();
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = result.b();
            if (purchases != null) {
                purchases.forEach(purchase -> processPurchase(purchase));
            }
        } else {
            logBillingError("queryPurchases", billingResult);
        }
    }

    /**
     * Collects the skus of INAPP products (all seven in the catalogue) and queries their details;
     * the answer arrives in onSkuDetailsResponse, which also triggers the purchase reload.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        products.forEach(product -> {
            if (product.type.equals(BillingClient.SkuType.INAPP)) {
                skuList.add(product.sku);
            }
        });
        SkuDetailsParams.Builder builder = SkuDetailsParams.c();
        builder.setSkusList(skuList);
        builder.setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams params = builder.a();
        billingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) -> onSkuDetailsResponse(responseCode, skuDetailsList));
    }

    /**
     * Starts the purchase UI from the product's cached SkuDetails loaded by querySkuDetails. An OK
     * launch result re-queries details and purchases; the purchase outcome itself arrives later
     * through onPurchasesUpdated.
     */
    private void launchPurchaseFlow(Product product, Activity activity) {
        BillingFlowParams.Builder builder = BillingFlowParams.e();
        builder.setSkuDetails(product.skuDetails);
        BillingFlowParams flowParams = builder.a();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            connectAndQuerySkus();
        } else {
            logBillingError("startPurchaseFlow", billingResult);
        }
    }

    private void connectAndQuerySkus() {
        executeWhenConnected(() -> querySkuDetails());
    }

    /**
     * Opens MainActivity with the 'purchase' action and the product title. NEW_TASK is required
     * because the start comes from the application context rather than an Activity.
     */
    private void openPurchaseActivity(Product product) {
        Intent intent = new Intent(app.getApplicationContext(), MainActivity.class);
        intent.setAction("purchase");
        intent.putExtra("title", product.getTitle());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * Runs task immediately when c() is true. Otherwise it takes the semaphore permit and starts a
     * connection, running task only if setup reports OK. A null task just establishes the
     * connection. A failed setup logs the error and drops the task, and a disconnect is only
     * logged: nothing retries on its own.
     */
    private void executeWhenConnected(Runnable task) {
        if (billingClient.c()) {
            if (task != null) {
                task.run();
            }
        } else {
            connectionSemaphore.acquireUninterruptibly();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    DebugLog.log(this, "onBillingSetupFinished");
                    // Released before the result is checked, so a failed setup does not leave
                    // later callers blocked on the permit.
                    connectionSemaphore.release();
                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                        DebugLog.logMessage("onBillingSetupFinished() response: " + billingResult.b());
                        if (task != null) {
                            task.run();
                        }
                    } else {
                        logBillingError("startConnection", billingResult);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    DebugLog.log(this, "onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Sends the purchase's d() value in the acknowledgement. The product is carried along to
     * onAcknowledged only so the log line can name its sku.
     */
    private void acknowledgePurchase(Purchase purchase, Product product) {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.b();
        builder.b(purchase.d());
        AcknowledgePurchaseParams ackParams = builder.a();
        billingClient.acknowledgePurchase(ackParams, result -> onAcknowledged(product, result));
    }

    /**
     * Linear lookup by exact sku. Skus outside the catalogue return null, and every caller checks
     * for that.
     */
    private Product findProduct(String sku) {
        for (Product product : products) {
            if (sku.equals(product.sku)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Maps a response code to an outcome and a readable name, then records both in the download
     * store and the event log, joined with the element name and spaces. The outcome stays Failed
     * except for USER_CANCELED (Cancelled) and OK (Ok).
     */
    private void logBillingError(String element, BillingResult billingResult) {
        OutcomeState.Outcome outcome = OutcomeState.Outcome.Failed;
        String message;
        switch (billingResult.b()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                outcome = OutcomeState.Outcome.Cancelled;
                message = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.OK:
                outcome = OutcomeState.Outcome.Ok;
                message = "OK";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                message = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                message = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "SERVICE_TIMEOUT";
                break;
            default:
                message = "Unknown error";
                break;
        }
        app.getDownloadStore().update("", outcome, message);
        Event.log(app, settings, EventType.Purchase, element + " " + outcome.toString() + " " + message);
    }

    /**
     * True only for Purchased or Gifted. Available, Pending and Unknown all count as not owned,
     * and with pay set they also open the purchase screen. An sku not in the catalogue returns
     * false with no screen.
     */
    private boolean checkEntitlement(String sku, boolean pay) {
        Product product = findProduct(sku);
        if (product != null) {
            if (product.getState() == Product.PurchaseState.Purchased || product.getState() == PurchaseState.Gifted) {
                return true;
            }
            if (pay) {
                openPurchaseActivity(product);
            }
        }
        return false;
    }

    /**
     * Only logs the outcome: the Product state was already set by the caller, whatever the
     * acknowledgement result.
     */
    private void onAcknowledged(Product product, BillingResult billingResult) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            Event.log(app, settings, EventType.Purchase, "Purchase acknowledged " + product.sku);
        } else {
            logBillingError("acknowledgePurchase", billingResult);
        }
    }

    /**
     * Handles purchases reloaded from the client. PENDING and unlisted states set the Product
     * state; PURCHASED marks the product bought and keeps the Purchase, acknowledging first when
     * g() returns false. Unlike onPurchasesUpdated, nothing is written to the download store or
     * the event log here.
     */
    private void processPurchase(Purchase purchase) {
        Product product = findProduct(purchase.f());
        if (product != null) {
            int state = purchase.b();
            switch (state) {
                case Purchase.PurchaseState.PENDING:
                    product.setState(PurchaseState.Pending);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    if (!purchase.g()) {
                        acknowledgePurchase(purchase, product);
                    }
                    product.onPurchased(purchase);
                    break;
                default:
                    product.setState(PurchaseState.Unknown);
                    break;
            }
        }
    }

    private void applySkuDetails(SkuDetails skuDetails) {
        // Stores the details on the product whose sku equals e(); details for skus outside the
        // catalogue are dropped.
        Product product = findProduct(skuDetails.e());
        if (product != null) {
            product.skuDetails = skuDetails;
        }
    }

    /**
     * The result code is not checked. Whatever details arrived are applied, and purchases are
     * reloaded in every case, so ownership is refreshed even when the details query fails.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            skuDetailsList.forEach(skuDetails -> applySkuDetails(skuDetails));
        }
        restorePurchases();
    }

    public void restorePurchases() {
        executeWhenConnected(() -> loadOwnedPurchases());
    }

    public void purchase(Activity activity, Product product) {
        // Defers the flow until connected; the product should come from this manager's list so
        // that its SkuDetails are the ones loaded here.
        executeWhenConnected(() -> launchPurchaseFlow(product, activity));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        DebugLog.logMessage("onPurchasesUpdated response: " + billingResult.b());
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    String sku = purchase.f();
                    Product product = findProduct(sku);
                    if (product != null) {
                        int state = purchase.b();
                        switch (state) {
                            case Purchase.PurchaseState.PENDING:
                                product.setState(PurchaseState.Pending);
                                app.getDownloadStore().update(sku, OutcomeState.Outcome.Pending, billingResult.a());
                                Event.log(app, settings, EventType.Purchase, "Purchase in pending state " + sku);
                                break;
                            case Purchase.PurchaseState.PURCHASED:
                                product.onPurchased(purchase);
                                if (!purchase.g()) {
                                    acknowledgePurchase(purchase, product);
                                }
                                app.getDownloadStore().update(sku, OutcomeState.Outcome.Ok, billingResult.a());
                                Event.log(app, settings, EventType.Purchase, "Purchase done " + purchase.f());
                                break;
                            default:
                                product.setState(PurchaseState.Unknown);
                                app.getDownloadStore().update(sku, OutcomeState.Outcome.Failed, billingResult.a());
                                Event.log(app, settings, EventType.Purchase, "Purchase in unspecified state " + sku);
                                break;
                        }
                    }
                }
            }
        } else {
            logBillingError("onPurchasesUpdated", billingResult);
        }
    }

    /**
     * Catalogue entry with fixed identity and mutable billing data. state starts as Available and
     * is changed only by the manager through setState and onPurchased. skuDetails stays null until
     * the details query answers.
     */
    public static class Product {
        private final int sortOrder;
        private final String type;
        private final String sku;
        private final int iconRes;
        private PurchaseState state = PurchaseState.Available;
        private SkuDetails skuDetails;
        private Purchase purchase;

        Product(int sortOrder, String type, String sku, int iconRes) {
            this.sortOrder = sortOrder;
            this.type = type;
            this.sku = sku;
            this.iconRes = iconRes;
        }

        public String getProductId() {
            // Falls back to the catalogue sku until details arrive.
            return skuDetails == null ? sku : skuDetails.a();
        }

        public String getSku() {
            return sku;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * Prefers d() and shows c() in brackets when both exist and differ: '1.99' and '2.99' give
         * '1.99 (2.99)'. If one is missing the other is shown; with both missing, or no details,
         * the result is an empty string.
         */
        public String getPrice() {
            if (skuDetails == null) {
                return "";
            }
            String price = skuDetails.d();
            String originalPrice = skuDetails.c();
            if (price == null && originalPrice == null) {
                return "";
            } else if (price == null) {
                return originalPrice;
            } else if (originalPrice == null || price.equals(originalPrice)) {
                return price;
            } else {
                return price + " (" + originalPrice + ")";
            }
        }

        /**
         * Empty until a purchase is recorded; after that it formats the purchase's c() value with
         * DateUtils.formatDate.
         */
        public String getPurchaseToken() {
            if (purchase == null) {
                return "";
            }
            return DateUtils.formatDate(purchase.c());
        }

        int getSortOrder() {
            return sortOrder;
        }

        public PurchaseState getState() {
            return state;
        }

        public String getTitle() {
            // Falls back to the sku until details arrive, so openPurchaseActivity may pass the raw
            // sku as the title.
            return skuDetails == null ? sku : skuDetails.f();
        }

        void onPurchased(Purchase purchase) {
            state = PurchaseState.Purchased;
            this.purchase = purchase;
        }

        void setState(PurchaseState state) {
            this.state = state;
        }

        /**
         * The declaration order matters: getSortedProducts sorts by ordinal, so reordering these
         * constants changes the order of the product list.
         */
        public enum PurchaseState {
            NotSet,
            Available,
            Pending,
            Unknown,
            Gifted,
            Purchased
        }
    }
}
