// Stand-in for the Google Play Billing Library class of the same name (com.android.billingclient:billing),
// with only the members BillingManager calls, under the one-letter names it calls them by. There is
// no store here: the client connects, lists the products asked for and answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    /** getProductId */
    public String a() {
        return sku;
    }

    /** getOriginalPrice: no price here */
    public String c() {
        return null;
    }

    /** getPrice: no price here */
    public String d() {
        return null;
    }

    /** getSku */
    public String e() {
        return sku;
    }

    /** getTitle: the product id in words, "offline_maps" as "Offline maps" */
    public String f() {
        return Character.toUpperCase(sku.charAt(0)) + sku.substring(1).replace('_', ' ');
    }
}
