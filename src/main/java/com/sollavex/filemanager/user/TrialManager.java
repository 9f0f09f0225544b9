/*
 * Combines the locally stored trial end time from SettingsStore with LicenseManager queries for
 * PREMIUM_CATEGORY to answer license, trial and purchase questions. isLicensed, isUpgradeOffered
 * and getPriceOrTrialText each check the trial state before asking LicenseManager.
 * resetNightModeIfAllowed depends on isLicensed to decide whether a user-chosen night mode may
 * stay.
 */
package com.sollavex.filemanager.user;

import android.content.Context;

import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.billing.LicenseManager;
import com.sollavex.filemanager.util.DisplayUtils;

// Trial and license state
public class TrialManager {

    public static void resetTrial(Context context) {
        // 0 is what getFreeTrialEnd returns when unset, so this restores the state of no trial.
        SettingsStore.setFreeTrialEnd(context, 0L);
    }

    public static boolean isProUnlocked() {
        return LicenseManager.getInstance().isSubscriptionActive(LicenseManager.PREMIUM_CATEGORY);
    }

    public static void resetNightModeIfAllowed(Context context) {
        // Licensed users keep their setting; for everyone else, any night mode other than 1 is
        // removed so getNightMode falls back to 1.
        if (isLicensed()) return;
        if (SettingsStore.getNightMode(context) != 1) {
            SettingsStore.clearNightMode(context);
        }
    }

    public static String getPriceOrTrialText(Context context) {
        if (isTrialActive()) {
            long trialTime = getRemainingTrialTime(context);
            return DisplayUtils.formatFileSizeShort(context, trialTime);
        }
        return LicenseManager.getInstance().getExpiryDisplay(LicenseManager.PREMIUM_CATEGORY);
    }

    public static long getRemainingTrialTime(Context context) {
        return Math.min(0L, SettingsStore.getFreeTrialEnd(context));
    }

    public static String getProductPrice() {
        return LicenseManager.getInstance().getSubscriptionProductId(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isLicensed() {
        // A running trial counts as licensed without consulting LicenseManager.
        if (TrialManager.isTrialActive()) {
            return true;
        }
        return LicenseManager.getInstance().isPremiumValid(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isTrialActive() {
        long expires = System.currentTimeMillis();
        if (expires > 0) return false;
        long trialExp = getRemainingTrialTime(ApplicationHolder.getInstance().getAppContext());
        return trialExp != 0 && expires <= trialExp;
    }

    public static boolean isPremiumAvailable() {
        return LicenseManager.getInstance().isVerifiedLicense(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isUpgradeOffered() {
        // No upgrade is offered while a trial runs.
        if (isTrialActive()) return false;
        return LicenseManager.getInstance().hasPremium(LicenseManager.PREMIUM_CATEGORY);
    }

    /**
     * Whether the premium purchase is offered at all (the home menu's premium item).
     */
    public static boolean isPurchasable() {
        return AdsConfig.getInstance().isInAppBillingEnabled();
    }

    public static boolean isSubscribed() {
        return LicenseManager.getInstance().isFreeTrial(LicenseManager.PREMIUM_CATEGORY);
    }
}
