package com.sollavex.filemanager.license.datatypes;

import com.common.purchase.license.core.api.LicensePurchased;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

/**
 * A licence the server issued for a store purchase ("@type" LicensePurchased), with the purchase
 * data it verified.
 */
public class LicensePurchasedImpl extends LicenseBase implements LicensePurchased {
    private InAppPurchaseData purchaseData;

    @Override
    public InAppPurchaseData getVerifiedPurchaseData() {
        return purchaseData;
    }
}
