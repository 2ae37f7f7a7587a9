// Stand-in for the Google Play Billing Library class of the same name (com.android.billingclient:billing),
// with only the members BillingManager calls, under the one-letter names it calls them by. There is
// no store here: the client connects, lists the products asked for and answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** newBuilder */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /** build */
        public SkuDetailsParams a() {
            // Builds with a null type and an empty list when they are unset; the library's build
            // throws instead.
            return new SkuDetailsParams(skus, type);
        }
    }
}
