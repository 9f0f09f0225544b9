/*
 * Maps the product ids the app sells to their billing type and category, and holds the four
 * catalog ids behind the PremiumCatalog getters. Both static lookups compare the id with the four
 * string constants: the two yearly ids are subscriptions, the two one-time ids are managed
 * products, and all four share one category. The two lookups fail differently on an id that is not
 * one of the four. The type lookup throws the unchecked IllegalStateException, while the category
 * lookup throws the checked UnknownProductIdException, which callers must handle.
 */
package com.sollavex.filemanager.license.datatypes;

import com.sollavex.filemanager.premium.catalog.PremiumCatalog;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.UnknownProductIdException;

/**
 * Gson target of the licence server's listProducts reply, and the app's fixed table of the
 * product ids it sells (every one in the premium basic category).
 */
public class ProductCatalogImpl implements PremiumCatalog {

    public static final String CATEGORY_PREMIUM_BASIC = "premium_basic";

    public static final String PREMIUM_BASIC_YEARLY = "premium_basic_yearly";
    public static final String PREMIUM_BASIC_YEARLY_DISCOUNT = "premium_basic_yearly_discount";
    public static final String PREMIUM_BASIC_ONETIME = "premium_basic_onetime";
    public static final String PREMIUM_BASIC_ONETIME_DISCOUNT = "premium_basic_onetime_discount";

    /**
     * No code in this class assigns these four ids, so each getter returns null until they are set
     * from outside.
     */
    private ProductId premiumBasicYearly;
    private ProductId premiumBasicYearlyDiscount;
    private ProductId premiumBasicOnetime;
    private ProductId premiumBasicOnetimeDiscount;

    @Override
    public ProductId getPremiumBasicYearly() {
        return premiumBasicYearly;
    }

    @Override
    public ProductId getPremiumBasicYearlyDiscount() {
        return premiumBasicYearlyDiscount;
    }

    @Override
    public ProductId getPremiumBasicOnetime() {
        return premiumBasicOnetime;
    }

    @Override
    public ProductId getPremiumBasicOnetimeDiscount() {
        return premiumBasicOnetimeDiscount;
    }

    /**
     * Subscriptions for the yearly ids, managed products for the one-time ids. An id the app does
     * not sell throws IllegalStateException.
     */
    public static ProductType getProductTypeStatic(String productId) {
        // equals is called on the constant, so a null id falls through to the throw instead of
        // raising a NullPointerException.
        if (PREMIUM_BASIC_YEARLY.equals(productId) || PREMIUM_BASIC_YEARLY_DISCOUNT.equals(productId)) {
            return ProductType.SUBSCRIPTION;
        }
        if (PREMIUM_BASIC_ONETIME.equals(productId) || PREMIUM_BASIC_ONETIME_DISCOUNT.equals(productId)) {
            return ProductType.MANAGED;
        }
        throw new IllegalStateException("Unknown product id: " + productId);
    }

    /**
     * Accepts the same four ids as getProductTypeStatic; for example
     * "premium_basic_onetime_discount" gives "premium_basic", while null or any other string
     * throws UnknownProductIdException.
     */
    public static String getProductCategoryStatic(String productId) throws UnknownProductIdException {
        if (PREMIUM_BASIC_YEARLY.equals(productId) || PREMIUM_BASIC_YEARLY_DISCOUNT.equals(productId)
                || PREMIUM_BASIC_ONETIME.equals(productId) || PREMIUM_BASIC_ONETIME_DISCOUNT.equals(productId)) {
            return CATEGORY_PREMIUM_BASIC;
        }
        throw new UnknownProductIdException(productId);
    }
}
