/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** The store's purchase JSON (INAPP_PURCHASE_DATA), read with Gson by field name. */
public class InAppPurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String purchaseToken;
}
