/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.exceptions;

/** Thrown by BillingResponse.fromCode for a code it does not map. */
public class InvalidResponseCodeException extends Exception {
    public InvalidResponseCodeException(int code) {
        super("Invalid billing response code " + code);
    }
}
