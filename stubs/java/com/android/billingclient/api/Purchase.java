// Stand-in for the Google Play Billing Library class of the same name (com.android.billingclient:billing),
// with only the members BillingManager calls, under the one-letter names it calls them by. There is
// no store here: the client connects, lists the products asked for and answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        /** getBillingResult */
        public BillingResult a() {
            return billingResult;
        }

        /** getPurchasesList */
        public List<Purchase> b() {
            return purchases;
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean acknowledged;

    /** For tests that hand the client an owned purchase. */
    public Purchase(String sku, String purchaseToken, int purchaseState, long purchaseTime, boolean acknowledged) {
        // The library builds a Purchase from the store's JSON and signature; here the fields are
        // given directly and are not checked.
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    /** getPurchaseState */
    public int b() {
        return purchaseState;
    }

    /** getPurchaseTime */
    public long c() {
        return purchaseTime;
    }

    /** getPurchaseToken */
    public String d() {
        return purchaseToken;
    }

    /** getSku */
    public String f() {
        return sku;
    }

    /** isAcknowledged */
    public boolean g() {
        return acknowledged;
    }
}
