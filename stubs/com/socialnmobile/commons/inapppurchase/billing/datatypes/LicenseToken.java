/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import com.common.purchase.license.core.api.License;
import com.common.purchase.license.core.api.LicenseDataParser;
import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.TokenVerificationException;
import com.common.purchase.license.core.token.SignedTokenDecoder;
import com.common.purchase.license.crypto.keys.VerificationKey;

/** A signed licence token as the server issued it, with the licence it carries. */
public class LicenseToken<L extends License> {
    private final String tokenString;
    private final L license;

    public LicenseToken(String tokenString, L license) {
        this.tokenString = tokenString;
        this.license = license;
    }

    public String getTokenString() {
        return tokenString;
    }

    public L getLicense() {
        return license;
    }

    /** Checks the signature with the key, then parses the licence payload. */
    public static LicenseToken<License> parse(VerificationKey key, LicenseDataParser parser, String tokenString)
            throws TokenVerificationException, LicenseParseException {
        String json = SignedTokenDecoder.decode(key, tokenString);
        License license = parser.parseLicense(json);
        if (license == null) {
            throw new LicenseParseException("Empty license payload");
        }
        return new LicenseToken<License>(tokenString, license);
    }
}
