// Stand-in for the Google Play Billing Library class of the same name (com.android.billingclient:billing),
// with only the members BillingManager calls, under the one-letter names it calls them by. There is
// no store here: the client connects, lists the products asked for and answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
