/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.license.crypto.keys;

/** Checks a signature made by the licence server over some data. */
public interface VerificationKey {
    boolean verify(byte[] data, byte[] signature);
}
