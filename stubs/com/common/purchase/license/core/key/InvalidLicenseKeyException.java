/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.key;

/** A licence key string of the wrong form. */
public class InvalidLicenseKeyException extends Exception {
    public InvalidLicenseKeyException(String licenseKey) {
        super("Invalid license key: " + licenseKey);
    }
}
