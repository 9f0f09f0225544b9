package com.sollavex.filemanager.license.datatypes;

/**
 * A licence the server issued for a promo code ("@type" com.sollavex.filemanager.LicenseByCoupon).
 */
public class LicenseByCoupon extends LicenseBase {
}
