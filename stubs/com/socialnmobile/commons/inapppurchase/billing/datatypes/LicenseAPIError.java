/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** Error body of the licence server: {"code": 40401}. */
public class LicenseAPIError {
    public int code;
}
