/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.api;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

/** A licence obtained for a store purchase; carries the purchase data the server verified. */
public interface LicensePurchased extends License {
    InAppPurchaseData getVerifiedPurchaseData();
}
