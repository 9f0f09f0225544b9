/*
 * Stand-in for the Google consent SDK (com.google.ads.consent, consent-library 1.0.x; not served by
 * Maven Central). The device is not in the EEA (unless a debug geography says so); the consent
 * status is kept in SharedPreferences, and an update answers with the stored status. Called
 * members only.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
