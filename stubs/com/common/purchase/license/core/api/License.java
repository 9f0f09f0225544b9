/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.api;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseState;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;

import java.util.Date;

/** A licence as the licence server signs it. */
public interface License {
    LicenseState getLicenseState();

    ProductType getProductType();

    Date getExpiryTime();

    ProductId getProductId();

    String getLicenseeId();

    String getProductCategory();
}
