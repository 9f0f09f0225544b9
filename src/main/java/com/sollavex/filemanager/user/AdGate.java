/*
 * Decides, for each ad placement, whether an ad may show, by putting local checks in front of the
 * values read from the AdsConfig singleton. Several placement methods return false first for a
 * licensed user (TrialManager) and then for an active reward cooldown (isInCooldown). Only after
 * that do they ask AdsConfig. The exit-app check also needs a non-null Context and the back-key
 * finish setting. Desktop and exit ads use a type code where 2 means never and 3 means a random
 * chance. The desktop ads-to-all answer is cached in a static field after its first evaluation.
 */
package com.sollavex.filemanager.user;

import android.content.Context;

import java.util.Random;

/**
 * <b>Main interface</b> for all ads related methods.
 */
public class AdGate {

    /**
     * Whether exit ads should be shown, based on the configured exit ads type
     * (2: never, 3: at random, otherwise always).
     */
    public static boolean shouldShowExitAds() {
        // Any type other than 2 or 3 means always show. That includes 1, which AdsConfig returns
        // before remote config is ready.
        int type = AdsConfig.getInstance().getExitAppType();
        if (type == 2) {
            return false;
        } else if (type == 3) {
            return new Random().nextBoolean();
        }
        return true;
    }

    public static boolean isInCooldown() {
        // 23 hours in milliseconds: 23*60*60*1000 = 82,800,000, which still fits in an int before
        // it is widened to long.
        long cooldown = 23 * 60 * 60 * 1000;
        long rewardedTime = AppSession.getRewardedTime();
        long now = System.currentTimeMillis();
        // A rewarded time later than now counts as no cooldown, instead of giving a negative
        // difference that would fall inside the window.
        if (rewardedTime > now) {
            return false;
        }
        long diff = System.currentTimeMillis() - AppSession.getRewardedTime();
        // Example: a reward 10 hours ago gives 36,000,000 ms, which is at most 82,800,000, so the
        // cooldown holds; 24 hours later the difference is 86,400,000 and the cooldown has ended.
        return diff <= cooldown;

    }

    public static boolean shouldShowRecycleBinAds() {
        if (TrialManager.isLicensed()) {
            // Not showing
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        return AdsConfig.getInstance().showRecycleBinAds();
    }

    public static boolean shouldShowAnalysisAds() {
        if (TrialManager.isLicensed()) {
            // Not showing
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        return AdsConfig.getInstance().showAnalysisAds();
    }

    /**
     * Null until the first call of shouldShowDesktopAdsToAll. The value cached then stays for the
     * life of the process, even if it came from the defaults before remote config was ready.
     */
    private static Boolean desktopAdsToAllCache;

    // Evaluated once, then cached
    public static boolean shouldShowDesktopAdsToAll() {
        if (desktopAdsToAllCache == null) {
            desktopAdsToAllCache = AdsConfig.getInstance().showDesktopAdsToAll();
        }
        return desktopAdsToAllCache;
    }

    public static boolean shouldShowDesktopAds() {
        int desktopAdsType = AdsConfig.getInstance().getDesktopType();
        if (desktopAdsType ==2) {
            return false;
        } else if (desktopAdsType == 3) {
            // The chance is a percentage: nextInt(100) yields 0 to 99, so with 30 exactly the
            // thirty values 0 to 29 return true.
            int percentChance = AdsConfig.getInstance().getDesktopRandom();
            Random r = new Random();
            Integer foo = r.nextInt(100);
            return foo < percentChance;
        }
        return true;
    }


    /**
     * Ads can show at all only for users without a licence.
     */
    public static boolean isEnabled() {
        return !TrialManager.isLicensed();
    }

    public static boolean shouldShowDesktopNativeAds() {
        if (TrialManager.isLicensed()) {
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        return AdsConfig.getInstance().showDesktopNativeAds();
    }

    public static void initSession(Context context) {
        // Only records the rewarded time through AppSession, and isInCooldown reads that time to
        // decide the cooldown window.
        AppSession.recordRewardedTime();
    }

    public static long getDesktopRefreshInterval() {
        if (TrialManager.isLicensed()) {
            // Licensed users get the largest long instead of the configured refresh interval.
            return Long.MAX_VALUE;
        }
        return AdsConfig.getInstance().getDesktopNativeRefresh();
    }

    public static int getVideoPlayerType() {
        if (TrialManager.isLicensed()) {
            return 0;
        }
        if (isInCooldown()){
            return 0;
        }
        return AdsConfig.getInstance().getVideoPlayerType();

    }

    public static boolean shouldShowExitAppAds(Context context) {
        if (TrialManager.isLicensed()) {
            // Not showing
            return false;
        }
        // Licence and cooldown are checked before the Context, so a null Context matters only for
        // unlicensed users outside the cooldown.
        if (isInCooldown()) {
            return false;
        }
        // Show full screen ads if "back" is ON
        if (context == null) {
            return false; // dont show
        } else if (!SettingsStore.isFinishUsingBackKey(context)) {
            return false; //don't show
        }
        return AdsConfig.getInstance().showExitAppAds();

    }
}
