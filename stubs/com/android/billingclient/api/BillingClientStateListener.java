/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served by Maven
 * Central). There is no store here: setup succeeds, nothing is owned, no product is offered and a
 * purchase flow answers BILLING_UNAVAILABLE ("unpaid"). Only a test's own call to
 * BillingClient.setStoreState may put purchases or products in the store. Called members only.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
