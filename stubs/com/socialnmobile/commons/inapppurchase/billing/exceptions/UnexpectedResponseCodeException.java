/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.exceptions;

/** The billing service answered with a code BillingResponse does not know. */
public class UnexpectedResponseCodeException extends BillingException {
    public final int code;

    public UnexpectedResponseCodeException(int code) {
        super("Unexpected billing response code " + code);
        this.code = code;
    }
}
