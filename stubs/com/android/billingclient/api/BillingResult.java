/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served by Maven
 * Central). There is no store here: setup succeeds, nothing is owned, no product is offered and a
 * purchase flow answers BILLING_UNAVAILABLE ("unpaid"). Only a test's own call to
 * BillingClient.setStoreState may put purchases or products in the store. Called members only.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int responseCode;
        private String debugMessage = "";

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            BillingResult r = new BillingResult();
            r.responseCode = responseCode;
            r.debugMessage = debugMessage;
            return r;
        }
    }
}
