package com.sollavex.filemanager.premium.catalog;

import com.common.purchase.license.core.api.ProductCatalog;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;

/**
 * The premium products the licence server lists: yearly subscription and one-time purchase, each
 * with a discounted variant. An entry the server leaves out is null.
 */
public interface PremiumCatalog extends ProductCatalog {
    ProductId getPremiumBasicYearly();

    ProductId getPremiumBasicYearlyDiscount();

    ProductId getPremiumBasicOnetime();

    ProductId getPremiumBasicOnetimeDiscount();
}
