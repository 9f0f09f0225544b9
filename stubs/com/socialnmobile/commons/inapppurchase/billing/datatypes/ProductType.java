/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** Kind of store product; code is what the licence server takes as "type". */
public enum ProductType {
    MANAGED(1),
    SUBSCRIPTION(2);

    public final int code;

    ProductType(int code) {
        this.code = code;
    }
}
