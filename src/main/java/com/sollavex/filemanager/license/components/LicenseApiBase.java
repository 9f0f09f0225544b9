/*
 * Maps each kind of license-server JSON to its target class and sends every parse through one
 * abstract parseResponse, so a subclass decides how JSON becomes objects and what counts as
 * invalid. The same instance is handed to the token decoder as its parser and is also used to
 * parse server error bodies.
 */
package com.sollavex.filemanager.license.components;

import com.common.purchase.license.core.api.License;
import com.common.purchase.license.core.api.LicenseDataParser;
import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.LicensePurchased;
import com.sollavex.filemanager.license.datatypes.LicenseByCoupon;
import com.sollavex.filemanager.license.datatypes.LicensePurchasedImpl;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseAPIError;

public abstract class LicenseApiBase implements LicenseDataParser {

    @Override
    public License parseLicense(String jsonString) throws LicenseParseException {
        // Requests the abstract License type, so which concrete class comes back is left to the
        // subclass's parseResponse.
        return parseResponse(jsonString, License.class);
    }

    @Override
    public InAppPurchaseData parseInAppPurchaseData(String jsonString) throws LicenseParseException {
        return parseResponse(jsonString, InAppPurchaseData.class);
    }

    @Override
    public LicensePurchased parseLicensePurchased(String jsonString) throws LicenseParseException {
        // Asks for the implementation class directly while still returning the interface type.
        return parseResponse(jsonString, LicensePurchasedImpl.class);
    }

    public LicenseAPIError parseError(String jsonString) throws LicenseParseException {
        return parseResponse(jsonString, LicenseAPIError.class);
    }

    /**
     * Package-private: reached by CouponExchanger in this package, not through the
     * LicenseDataParser interface.
     */
    LicenseByCoupon parseCoupon(String jsonString) throws LicenseParseException {
        return parseResponse(jsonString, LicenseByCoupon.class);
    }

    /**
     * @param jsonString JSON String representing the response.
     * @param aClass     class of the object to parse.
     * @param <T>        type of the parsed object.
     * @return the parsed object
     * @throws LicenseParseException if the string can't be parsed.
     */
    protected abstract <T> T parseResponse(String jsonString, Class<T> aClass) throws LicenseParseException;
}
