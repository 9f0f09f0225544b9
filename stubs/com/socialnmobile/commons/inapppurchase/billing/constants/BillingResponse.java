/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.socialnmobile.commons.inapppurchase.billing.constants;

import com.socialnmobile.commons.inapppurchase.billing.exceptions.InvalidResponseCodeException;

/** The billing service's response codes 0..8. */
public enum BillingResponse {
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8);

    public final int code;

    BillingResponse(int code) {
        this.code = code;
    }

    public static BillingResponse fromCode(int code) throws InvalidResponseCodeException {
        for (BillingResponse r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        throw new InvalidResponseCodeException(code);
    }
}
