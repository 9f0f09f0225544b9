/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.exceptions;

/** A product id the app's catalogue does not know. */
public class UnknownProductIdException extends BillingException {
    public UnknownProductIdException(String productId) {
        super("Unknown product id " + productId);
    }
}
