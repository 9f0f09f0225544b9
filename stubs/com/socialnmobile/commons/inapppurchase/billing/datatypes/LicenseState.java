/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** State of a licence: paid and running, in a free period, or cancelled. */
public enum LicenseState {
    NORMAL,
    FREE,
    CANCEL
}
