/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.exceptions;

import com.socialnmobile.commons.inapppurchase.billing.constants.BillingResponse;

/** The billing service answered with a known non-OK response. */
public class BillingResponseException extends BillingException {
    public final BillingResponse response;

    public BillingResponseException(BillingResponse response) {
        super("Billing response " + response);
        this.response = response;
    }
}
