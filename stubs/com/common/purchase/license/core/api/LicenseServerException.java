/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.api;

/** The licence server refused a request; errorCode is its error code (e.g. 40401, 50300). */
public class LicenseServerException extends Exception {
    public final int errorCode;

    public LicenseServerException(int errorCode) {
        super("License server error " + errorCode);
        this.errorCode = errorCode;
    }
}
