/*
 * Stand-in for the maker's licence/IAP client library (not served by any registry; the code names it
 * under com.common.purchase, com.socialnmobile.commons.inapppurchase and shared.purchase.client,
 * joined here under the first two names). Called members only.
 */
package com.common.purchase.validation;

import java.util.LinkedHashSet;
import java.util.Set;

/** Checks a parsed object before it is handed out: an absent object is a violation. */
public class ObjectValidator {
    public ObjectValidator() {
    }

    public Set<String> validate(Object object) {
        Set<String> violations = new LinkedHashSet<>();
        if (object == null) {
            violations.add("object is null");
        }
        return violations;
    }

    public String formatViolations(Set<String> violations) {
        StringBuilder sb = new StringBuilder();
        for (String v : violations) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(v);
        }
        return sb.toString();
    }
}
