/*
 * Parses server JSON with the given Gson, then runs an ObjectValidator over the result and rejects
 * it if any violation is reported.
 */
package com.sollavex.filemanager.license.components;

import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.validation.ObjectValidator;
import com.google.gson.Gson;

import java.util.Set;

public class LicenseResponseParser extends LicenseApiBase {
    private final Gson gson;
    private final ObjectValidator errorChecker = new ObjectValidator();

    public LicenseResponseParser(Gson gson) {
        this.gson = gson;
    }

    @Override
    protected <T> T parseResponse(String jsonString, Class<T> aClass) throws LicenseParseException {
        try {
            T result = gson.fromJson(jsonString, aClass);

            Set<String> errors = errorChecker.validate(result);
            if (errors.size() > 0) {
                // The whole violation set goes to formatViolations to build the single exception
                // message.
                String errorMessage = errorChecker.formatViolations(errors);
                throw new LicenseParseException(errorMessage);
            }
            return result;
        } catch (RuntimeException e) {
            throw new LicenseParseException(e);
        }
    }
}
