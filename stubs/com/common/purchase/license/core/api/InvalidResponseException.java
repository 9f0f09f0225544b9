/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.api;

/** The licence server answered with something the client cannot use. */
public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(Throwable cause) {
        super(cause);
    }
}
