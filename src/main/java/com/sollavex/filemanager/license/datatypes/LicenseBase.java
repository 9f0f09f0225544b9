/*
 * Exposes the fields every licence payload shares through the License getters. No code here
 * assigns the fields, so each getter returns null or zero-based values until something outside
 * this class fills them. The product type is read from the product id, and the expiry is handed
 * out as a new Date on each call.
 */
package com.sollavex.filemanager.license.datatypes;

import com.common.purchase.license.core.api.License;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseState;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;

import java.util.Date;

/**
 * Fields every licence payload carries. expiryTime is in epoch milliseconds (0 = none, as for
 * managed products).
 */
abstract class LicenseBase implements License {
    private String licenseeId;
    private ProductId productId;
    private String productCategory;
    private LicenseState licenseState;
    private long expiryTime;

    @Override
    public LicenseState getLicenseState() {
        return licenseState;
    }

    @Override
    public ProductType getProductType() {
        // A licence without a product id reports no type instead of throwing.
        return productId == null ? null : productId.type;
    }

    @Override
    public Date getExpiryTime() {
        // A fresh Date per call, so a caller that changes it leaves this licence untouched; an
        // expiryTime of 0 gives the Date at the epoch, not null.
        return new Date(expiryTime);
    }

    @Override
    public ProductId getProductId() {
        return productId;
    }

    @Override
    public String getLicenseeId() {
        return licenseeId;
    }

    @Override
    public String getProductCategory() {
        return productCategory;
    }
}
