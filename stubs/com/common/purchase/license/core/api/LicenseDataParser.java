/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.api;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

/** Turns the JSON payloads of the licence server and the store into objects. */
public interface LicenseDataParser {
    License parseLicense(String jsonString) throws LicenseParseException;

    InAppPurchaseData parseInAppPurchaseData(String jsonString) throws LicenseParseException;

    LicensePurchased parseLicensePurchased(String jsonString) throws LicenseParseException;
}
