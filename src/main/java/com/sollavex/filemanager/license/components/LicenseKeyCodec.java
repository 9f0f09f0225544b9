/*
 * Builds and splits dotted license keys of the form prefix.category.variation.seq. Parsing checks
 * the fixed prefix, cuts the next two dot-delimited fields, and keeps the rest as the sequence,
 * returned in a map under category, variation and seqNo.
 */
package com.sollavex.filemanager.license.components;

import com.common.purchase.license.core.key.InvalidLicenseKeyException;

import java.util.HashMap;
import java.util.Map;

public class LicenseKeyCodec {
    private final String prefix;

    public LicenseKeyCodec(String prefix) {
        this.prefix = prefix;
    }

    public String buildKey(String category, String variation, String seq) {
        return prefix + "." + category + "." + variation + "." + seq;
    }

    public Map<String, String> parseKey(String licenseKey) throws InvalidLicenseKeyException {
        int prefixLen = prefix.length();
        // Guards the substring call below, which would otherwise throw
        // StringIndexOutOfBoundsException for a key shorter than the prefix.
        if (prefixLen > licenseKey.length())
            throw new InvalidLicenseKeyException(licenseKey);

        String keyPrefix = licenseKey.substring(0, prefixLen);
        if (!keyPrefix.equals(prefix))
            throw new InvalidLicenseKeyException(licenseKey);

        // Skip the separator following the prefix.
        int startIndex = prefixLen + 1;

        // If the key is exactly the prefix, startIndex lies past the end and indexOf returns -1,
        // so the key is rejected.
        int dotIndex1 = licenseKey.indexOf('.', startIndex);
        if (dotIndex1 == -1)
            throw new InvalidLicenseKeyException(licenseKey);
        String category = licenseKey.substring(startIndex, dotIndex1);
        startIndex = dotIndex1 + 1;

        int dotIndex2 = licenseKey.indexOf('.', startIndex);
        if (dotIndex2 == -1)
            throw new InvalidLicenseKeyException(licenseKey);
        String variation = licenseKey.substring(startIndex, dotIndex2);
        startIndex = dotIndex2 + 1;

        // Everything after the second dot is kept. With prefix fm, the key fm.pro.yearly.4.2 gives
        // category pro, variation yearly and seqNo 4.2, and empty fields as in fm..x.1 are
        // accepted.
        String seqNo = licenseKey.substring(startIndex);

        Map<String, String> result = new HashMap<String, String>();
        result.put("category", category);
        result.put("variation", variation);
        result.put("seqNo", seqNo);
        return result;
    }
}
