/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import com.common.purchase.license.core.api.LicenseDataParser;
import com.common.purchase.license.core.api.LicenseParseException;

/** A store purchase as sent to the licence server: the purchase JSON and the store's signature. */
public class InAppPurchaseDataSigned {
    /** The product id (SKU) as the store listed it, when the store gave one. */
    public String item;
    public String purchaseData;
    public String signature;

    public InAppPurchaseDataSigned() {
    }

    /** Parses purchaseData without checking the store signature (the licence server checks it). */
    public InAppPurchaseData getUnverifiedPurchaseData(LicenseDataParser parser) throws LicenseParseException {
        return parser.parseInAppPurchaseData(purchaseData);
    }
}
