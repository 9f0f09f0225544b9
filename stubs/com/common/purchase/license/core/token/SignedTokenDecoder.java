/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.core.token;

import android.util.Base64;

import com.common.purchase.license.core.api.LicenseDataParser;
import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.LicensePurchased;
import com.common.purchase.license.core.api.TokenVerificationException;
import com.common.purchase.license.crypto.keys.VerificationKey;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;

import java.nio.charset.StandardCharsets;

/**
 * Reads signed tokens of the form {@code base64url(payload) "." base64url(signature)}, where the
 * signature is the server's SHA256withRSA signature over the payload bytes (UTF-8 JSON).
 */
public class SignedTokenDecoder {
    private final VerificationKey verificationKey;
    private final LicenseDataParser parser;

    public SignedTokenDecoder(VerificationKey verificationKey, LicenseDataParser parser) {
        this.verificationKey = verificationKey;
        this.parser = parser;
    }

    /** Checks the signature and returns the payload JSON. */
    protected String decodePayload(String token) throws TokenVerificationException {
        return decode(verificationKey, token);
    }

    /** Casts a parsed payload to the type the caller expects. */
    protected <T> T requireType(Object value, Class<T> type) throws LicenseParseException {
        if (!type.isInstance(value)) {
            throw new LicenseParseException("Expected " + type.getSimpleName() + " but got "
                    + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        return type.cast(value);
    }

    public LicenseToken<LicensePurchased> decodeLicensePurchased(String token)
            throws TokenVerificationException, LicenseParseException {
        String json = decodePayload(token);
        LicensePurchased license = requireType(parser.parseLicensePurchased(json), LicensePurchased.class);
        return new LicenseToken<LicensePurchased>(token, license);
    }

    /** The signature check shared by the decoder and LicenseToken.parse. */
    public static String decode(VerificationKey key, String token) throws TokenVerificationException {
        if (key == null) {
            throw new TokenVerificationException("No verification key");
        }
        if (token == null) {
            throw new TokenVerificationException("No token");
        }
        int dot = token.indexOf('.');
        if (dot <= 0 || dot == token.length() - 1 || token.indexOf('.', dot + 1) >= 0) {
            throw new TokenVerificationException("Malformed token");
        }
        byte[] payload;
        byte[] signature;
        try {
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            payload = Base64.decode(token.substring(0, dot), flags);
            signature = Base64.decode(token.substring(dot + 1), flags);
        } catch (IllegalArgumentException e) {
            throw new TokenVerificationException("Malformed token", e);
        }
        if (!key.verify(payload, signature)) {
            throw new TokenVerificationException("Bad token signature");
        }
        return new String(payload, StandardCharsets.UTF_8);
    }
}
