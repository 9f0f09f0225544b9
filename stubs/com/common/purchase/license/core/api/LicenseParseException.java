/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.api;

/** A payload that could not be parsed or failed validation. */
public class LicenseParseException extends Exception {
    public LicenseParseException(String message) {
        super(message);
    }

    public LicenseParseException(Throwable cause) {
        super(cause);
    }
}
