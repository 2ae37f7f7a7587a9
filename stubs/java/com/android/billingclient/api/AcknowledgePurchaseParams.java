// Stand-in for the Google Play Billing Library class of the same name (com.android.billingclient:billing),
// with only the members BillingManager calls, under the one-letter names it calls them by. There is
// no store here: the client connects, lists the products asked for and answers unpaid.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** setPurchaseToken */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** build */
        public AcknowledgePurchaseParams a() {
            // Builds even when no token was set; the Play Billing Library's build throws when the
            // purchase token is missing.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
