/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served by Maven
 * Central). There is no store here: setup succeeds, nothing is owned, no product is offered and a
 * purchase flow answers BILLING_UNAVAILABLE ("unpaid"). Only a test's own call to
 * BillingClient.setStoreState may put purchases or products in the store. Called members only.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            BillingFlowParams p = new BillingFlowParams();
            p.skuDetails = skuDetails;
            return p;
        }
    }
}
