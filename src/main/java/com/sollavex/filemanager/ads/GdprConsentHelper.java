/*
 * Wraps the consent SDK's ConsentInformation in a lazily created single instance that keeps the
 * Context given to init. Every other method passes that stored context to
 * ConsentInformation.getInstance, so init must run first. Callers read the consent status and
 * region, write the status from the user's choice, request an update under a fixed publisher id,
 * and list ad providers for the partners screen.
 */
package com.sollavex.filemanager.ads;

import android.content.Context;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.sollavex.filemanager.FeatureFlags;
import com.sollavex.filemanager.util.DisplayUtils;

import java.util.List;
import java.util.logging.Logger;

public class GdprConsentHelper {

    private static Logger logger = Logger.getLogger("FileManager.GDPRConsentHelper");

    private static GdprConsentHelper instance;
    /**
     * Set only by init and null until then.
     */
    Context context;
    public static GdprConsentHelper getInstance() {
        if (instance == null) {
            instance = new GdprConsentHelper();
        }
        return instance;
    }

    public List<AdProvider> getAdProviders() {
        return ConsentInformation.getInstance(context).getAdProviders();
    }

    public void init(Context context) {

        this.context = context;

        // Only when the flag is on: the device id is added as a test device and the consent geography is
        // forced to EEA.
        if (FeatureFlags.isEnabled()) {

            // The id from DisplayUtils is registered as a test device so that the forced EEA
            // geography applies to this device.
            String advertiserId = DisplayUtils.getDeviceId(context);
            ConsentInformation.getInstance(context).addTestDevice(advertiserId);
            ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

        }

    }

    public boolean isConsentUnknown() {
        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN;
    }

    public boolean isInEea() {
        // Also true when the SDK cannot tell the location, so an unknown region counts as EEA.
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    public boolean isNonPersonalized() {
        // True only for an EEA-or-unknown location with a stored non-personalized status; outside
        // the EEA this is false even after a disagree.
        return isInEea() && (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED);
    }

    public void setPersonalizedAds(boolean value) {
        if (value) {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        } else {
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
    }

    public void requestConsentUpdate(ConsentInfoUpdateListener updateListener) {

        String[] publisherIds = {"pub-0000000000000000"};
        // The result arrives later on updateListener, not as a return value.
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, updateListener);

    }

}
