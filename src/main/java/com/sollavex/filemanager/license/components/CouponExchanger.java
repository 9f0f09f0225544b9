/*
 * Turns a signed coupon token into a typed license. The inherited decoder, built from the
 * verification key and the same LicenseApiBase, yields the token's JSON payload, and parseCoupon
 * maps that payload to a LicenseByCoupon.
 */
package com.sollavex.filemanager.license.components;

import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.TokenVerificationException;
import com.common.purchase.license.core.token.SignedTokenDecoder;
import com.common.purchase.license.crypto.keys.VerificationKey;
import com.sollavex.filemanager.license.datatypes.LicenseByCoupon;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;

public class CouponExchanger extends SignedTokenDecoder {
    private final LicenseApiBase api;

    public CouponExchanger(VerificationKey signKey, LicenseApiBase apiBase) {
        super(signKey, apiBase);
        api = apiBase;
    }

    public LicenseToken<LicenseByCoupon> exchangeCoupon(String token) throws TokenVerificationException, LicenseParseException {
        String jsonString = decodePayload(token);
        // The parsed object goes through the inherited requireType check against LicenseByCoupon,
        // and the result is paired with the untouched signed token string.
        LicenseByCoupon licenseByCoupon = requireType(api.parseCoupon(jsonString), LicenseByCoupon.class);
        return new LicenseToken<LicenseByCoupon>(token, licenseByCoupon);
    }
}
