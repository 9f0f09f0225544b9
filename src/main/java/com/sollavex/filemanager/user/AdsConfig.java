/*
 * Serves one process-wide set of ad, billing and UI switches. Each switch is read from Firebase
 * Remote Config once that is set up, and otherwise from a local defaults map or a hard-coded
 * fallback. initRemoteConfig must run first: it fills the defaults, checks Play services and the
 * device model, registers the defaults with Firebase, starts a fetch that is activated
 * asynchronously, and marks the config ready. Ad getters also pass through isAdsPeriodActive, and
 * the heavier formats through isIntensiveAdsAllowed. Both compare the time since first launch,
 * taken from AppSession, with day counts from the config. When FeatureFlags is enabled, several
 * getters skip all of this and return fixed or random values.
 */
package com.sollavex.filemanager.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.FeatureFlags;
import com.sollavex.filemanager.dialog.ExitAdsDialogFragment;
import com.sollavex.filemanager.util.DisplayUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

public class AdsConfig {

    /**
     * Filled only by putDefaults inside initRemoteConfig, so the getters that fall back to this
     * map need that call to have run.
     */
    HashMap<String, Object> defaults = new HashMap<>();
    private FirebaseRemoteConfig remoteConfig;
    private static final Logger LOG = AppLogger.getClassLogger(AdsConfig.class);
    private static AdsConfig instance;
    /**
     * Set to true as soon as the fetch is started, not when it completes. Until fetched values are
     * activated, Remote Config answers with the values registered through setDefaults.
     */
    private boolean remoteConfigReady;
    private Context context;
    private boolean playServicesAvailable;
    /**
     * Result of the first-launch age test in isAdsPeriodActive, kept for the life of the
     * singleton.
     */
    private Boolean adsEnabledCache;

    /**
     * Numbers are stored as Long because the getters unbox them with (long) casts; an Integer here
     * would fail that cast with ClassCastException. Day counts are in days and the refresh
     * interval is in ms: 5*60*1000 = 300,000.
     */
    private void putDefaults() {
        defaults.put("enable_ads_screen_height", 590L);
        defaults.put("enable_ads_after", 2L); // 2 days
        defaults.put("enable_ads_to_all_after", 5L); // 5 days
        defaults.put("show_intensive_ads_after", 10L); // 10 days
        defaults.put("show_desktop_ads_to_all_v2", true);
        defaults.put("ads_to_all_screen_height", 590L);
        defaults.put("desktop_native_refresh", 5 * 60 * 1000L); // 5min
        // Exit ads
        defaults.put("show_exit_app_ads", false);
        defaults.put("show_rewarded_ads", false);
        defaults.put("desktop_ads_prevent_surprise", false);
        // Widened to long so it unboxes like the other numeric defaults.
        defaults.put("exit_app_ads_style", (long) ExitAdsDialogFragment.adTypeFullScreenA);
        defaults.put("enable_in_app_billing", true);
        defaults.put("enable_free_trial_v2", false);
        defaults.put("enable_onetime_purchase", true);
        defaults.put("show_premium_discount", false);
        defaults.put("ads_cta_button_color", 0L);
        defaults.put("ads_config", 0L);
        defaults.put("ads_random", 50L);
        defaults.put("fb_native_banner", false);
        defaults.put("ads_desktop_config", 0L);
        defaults.put("ads_analysis_config", 0L);
        defaults.put("ads_video_player_config", 0L);
        defaults.put("ads_analysis_show_progress", false);
        defaults.put("ads_show_when_bottom_menu_height", 2000L);
        defaults.put("ads_limit_clickable_assets", true);
        defaults.put("ads_rewarded_toolbar_after", 10000L);
        defaults.put("ads_rewarded_style", 0L);
        defaults.put("ads_video_player_type", 0L);
        defaults.put("exit_app_ads_type", 1L);
        defaults.put("exit_app_ads_min_time", 1000L);
        defaults.put("ads_desktop_type", 1L);
        defaults.put("ads_desktop_random", 50L);
        defaults.put("show_gdpr_consent", false);
        defaults.put("show_ads_settings", false);
        defaults.put("show_diagnostics_settings", false);
        defaults.put("ui_upgrade_button", 0L);
        defaults.put("ui_analysis_menu", 0L);
        // Show ads
        defaults.put("show_desktop_native_ads", true);
        defaults.put("show_recyclebin_ads", true);
        defaults.put("show_analysis_ads", true);
    }

    private long getFetchIntervalSeconds() {
        // 60*60*24 = 86,400 seconds, passed to fetch as the age up to which a previously fetched
        // result may be reused instead of fetching again.
        return 60 * 60 * 24; // 1 day
    }

    // Check for usage period for ads display
    private boolean isAdsPeriodActive() {
        // A config that is not ready always means no ads from this gate.
        if (!remoteConfigReady) {
            return false;
        }
        // BUG
        if (SettingsStore.getNightMode(context) != 1) {
            // Disable ads
            LOG.severe("Ads are disabled by night mode bug!!!!!!!!");
            return false;
        }
        // The night-mode test above runs before this cache and is re-read on every call. The
        // first-launch age test below runs only once, so later calls keep the cached answer even
        // after enough days have passed.
        if (adsEnabledCache == null) {
            adsEnabledCache = true;
            long firstLaunch = AppSession.getFirstLaunchTime();
            // With the default of 2 days the threshold is 2*24*60*60*1000 = 172,800,000 ms. The
            // 24L factor makes the product a long after the int cast.
            if ((System.currentTimeMillis() - firstLaunch) < ((int) remoteConfig.getLong("enable_ads_after")) * 24L * 60L * 60L * 1000L) {
                adsEnabledCache = false;
            }
        }
        return adsEnabledCache;
    }

    /**
     * Lazily creates the single shared instance on first use; AdGate and every other caller go
     * through it.
     */
    public static AdsConfig getInstance() {
        if (instance == null) {
            instance = new AdsConfig();
        }
        return instance;
    }

    public int getAdsBottomMenuHeight() {
        if (!remoteConfigReady) {
            // (int)(long) first unboxes the stored Long, then narrows it to int.
            return (int) (long) defaults.get("ads_show_when_bottom_menu_height");
        }
        return (int) remoteConfig.getLong("ads_show_when_bottom_menu_height");
    }

    public int getUpgradeButtonStyle() {
        if (!remoteConfigReady) {
            return (int) (long) defaults.get("ui_upgrade_button");
        }
        return (int) remoteConfig.getLong("ui_upgrade_button");
    }

    public int getVideoPlayerConfig() {
        // With FeatureFlags enabled, each call picks 0 or 3 with equal odds, ignoring any remote
        // value. getAdsConfig, getAnalysisConfig and getDesktopConfig do the same.
        if (FeatureFlags.isEnabled()) {
            Random r = new Random();
            boolean isEven = r.nextBoolean();
            return isEven ? 0 : 3;
        }
        if (!remoteConfigReady) {
            return (int) (long) defaults.get("ads_video_player_config");
        }
        return (int) remoteConfig.getLong("ads_video_player_config");
    }

    public int getVideoPlayerType() {
        if (!remoteConfigReady) {
            return 0;
        }
        if (!isAdsPeriodActive()) {
            return 0;
        }
        // isIntensiveAdsAllowed reads remoteConfig directly, so it is called only after readiness
        // and the ads period are confirmed.
        if (!isIntensiveAdsAllowed()) {
            return 0;
        }
        return (int) remoteConfig.getLong("ads_video_player_type");
    }

    // Init dynamic config
    public void initRemoteConfig(Context context) {
        this.context = context;
        try {

            // A non-null remoteConfig means an earlier call got through setup, so a repeat call
            // only updates the stored context.
            if (remoteConfig == null) {
                putDefaults();
                // 0 is ConnectionResult.SUCCESS, meaning Play services are usable on this device.
                playServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0);
                if (playServicesAvailable) {
                    // Enable only when specific devices are not used
                    if (!isDeviceSupported()) {
                        // Disable ads
                        remoteConfigReady = false;
                        // Returning here leaves remoteConfig null and readiness false, so every
                        // getter serves defaults or fallbacks.
                        return;
                    }
                    // Initialize Firebase
                    FirebaseApp.initializeApp(context);
                    // Get remote config object
                    remoteConfig = FirebaseRemoteConfig.getInstance();
                    // Configure remote config
                    FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
                    configBuilder.setDeveloperModeEnabled(false);
                    FirebaseRemoteConfigSettings configSettings = configBuilder.build();
                    remoteConfig.setConfigSettings(configSettings);
                    // Registers the local defaults so Remote Config answers with them for any key
                    // it has not yet fetched.
                    remoteConfig.setDefaults(defaults);
                    remoteConfig.fetch(getFetchIntervalSeconds())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        LOG.fine("Dynamic config fetch succeeded");
                                        // Makes the fetched values visible to the getters. If the
                                        // fetch fails, the earlier or default values stay in use.
                                        remoteConfig.activateFetched();
                                    } else {
                                        LOG.fine("Dynamic config fetch failed");
                                    }
                                    return;
                                }
                            });
                    if (DisplayUtils.isThreadGuardEnabled("GoogleApiHandler")) {
                        LOG.fine("ThreadGuard : GoogleApiHandler");
                    }
                    // Marked ready at once, without waiting for the fetch listener.
                    remoteConfigReady = true;
                }  else {
                    remoteConfigReady = false;
                }
            }
        } catch (RuntimeException | VerifyError e) {
            // Setup failures, including VerifyError, are reported instead of rethrown. Readiness
            // keeps the value it had before the failing step.
            e.printStackTrace();
            // Log reporting
            String sigTitle = null;
            try {
                Set<String> signs = DisplayUtils.signaturesOf(context
                        .getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures);
                // Builds a title such as "sign:A:::B:::" from each string
                // DisplayUtils.signaturesOf returns. If reading the package signatures fails, the
                // title stays null and the report is still sent.
                sigTitle = "sign:";
                for (String s : signs) {
                    sigTitle += s + ":::";
                }
            } catch (Exception ee) {
                ;
            }
            ErrorReport reporter = CrashReporter.getInstance();
            // Empties the shared reporter before this report is filled in.
            reporter.clear();
            reporter.setTitle("FIREBASE INIT ERROR");
            reporter.setException(e);
            reporter.setSignatures(sigTitle);
            reporter.send();
        }
    }

    public boolean isDeviceSupported() {
        // These models are not compatible with dynamic config
        if ("LG-E615f".equals(Build.MODEL)) {
            // Only this one model string is rejected; every other device counts as supported.
            return false;
        }
        return true;
    }

    public boolean showAdsSettings() {
        // FeatureFlags forces this settings entry on. Otherwise it comes from the defaults map
        // until ready, then from Remote Config.
        if (FeatureFlags.isEnabled()) {
            return true;
        }
        if (!remoteConfigReady) {
            return (boolean) defaults.get("show_ads_settings");
        }
        return remoteConfig.getBoolean("show_ads_settings");
    }

    public boolean showAnalysisAds() {
        // Unlike the settings getters, the ad flags answer false when the config is not ready,
        // instead of using their defaults-map values.
        if (!remoteConfigReady) {
            return false;
        }
        if (!isAdsPeriodActive()) {
            return false;
        }
        return remoteConfig.getBoolean("show_analysis_ads");
    }

    public boolean showDesktopNativeAds() {
        if (!remoteConfigReady) {
            return false;
        }
        if (!isAdsPeriodActive()) {
            return false;
        }

        return remoteConfig.getBoolean("show_desktop_native_ads");
    }

    public boolean showDesktopAdsToAll() {
        // FeatureFlags forces true, and before readiness the default is also true.
        if (FeatureFlags.isEnabled()) {
            return true;
        }
        if (!remoteConfigReady) {
            return (boolean) defaults.get("show_desktop_ads_to_all_v2");
        }
        long firstLaunch = AppSession.getFirstLaunchTime();
        // With the default of 5 days the threshold is 5*24*60*60*1000 = 432,000,000 ms. Younger
        // installs get false whatever the remote flag says.
        if ((System.currentTimeMillis() - firstLaunch) < remoteConfig.getLong("enable_ads_to_all_after") * 24 * 60 * 60 * 1000) {
            return false;
        }
        return remoteConfig.getBoolean("show_desktop_ads_to_all_v2");
    }

    public boolean showDiagnosticsSettings() {
        if (FeatureFlags.isEnabled()) {
            return true;
        }
        if (!remoteConfigReady) {
            return (boolean) defaults.get("show_diagnostics_settings");
        }
        return remoteConfig.getBoolean("show_diagnostics_settings");
    }

    public boolean showExitAppAds() {
        if (!remoteConfigReady) {
            return false;
        }
        if (!isAdsPeriodActive()) {
            return false;
        }
        if (!isIntensiveAdsAllowed()) {
            return false;
        }
        return remoteConfig.getBoolean("show_exit_app_ads");
    }

    public boolean showGdprConsent() {
        if (FeatureFlags.isEnabled()) {
            return true;
        }
        if (!remoteConfigReady) {
            return (boolean) defaults.get("show_gdpr_consent");
        }
        return remoteConfig.getBoolean("show_gdpr_consent");
    }

    public boolean isIntensiveAdsAllowed() {
        long firstLaunch = AppSession.getFirstLaunchTime();
        // With the default of 10 days the threshold is 864,000,000 ms. remoteConfig is read
        // without a readiness check, so callers check readiness first.
        return (System.currentTimeMillis() - firstLaunch) >=
                remoteConfig.getLong("show_intensive_ads_after") * 24 * 60 * 60 * 1000;
    }

    public boolean showPremiumDiscount() {
        if (!remoteConfigReady) {
            return (boolean) defaults.get("show_premium_discount");
        }
        return remoteConfig.getBoolean("show_premium_discount");
    }

    public boolean showRecycleBinAds() {
        if (!remoteConfigReady) {
            return false;
        }
        if (!isAdsPeriodActive()) {
            return false;
        }
        return remoteConfig.getBoolean("show_recyclebin_ads");
    }

    public boolean showRewardedAds() {
        if (!remoteConfigReady) {
            return false;
        }
        if (!isAdsPeriodActive()) {
            return false;
        }
        return remoteConfig.getBoolean("show_rewarded_ads");
    }

    public boolean showRewardedToolbar() {
        if (FeatureFlags.isEnabled()) {
            return true;
        }
        if (!isAdsPeriodActive()) {
            return false;
        }
        long toolbarAfter;
        if (!remoteConfigReady) {
            toolbarAfter = (long) defaults.get("ads_rewarded_toolbar_after");
        } else {
            toolbarAfter = remoteConfig.getLong("ads_rewarded_toolbar_after");
        }
        long firstLaunch = AppSession.getFirstLaunchTime();
        // The default of 10000 days keeps this false unless the remote value is set lower.
        return (System.currentTimeMillis() - firstLaunch) >=
                toolbarAfter * 24 * 60 * 60 * 1000;
    }

    public boolean showFbNativeBanner() {
        if (!remoteConfigReady) {
            return false;
        }
        return remoteConfig.getBoolean("fb_native_banner");
    }

    public int getCtaButtonColor() {
        if (!remoteConfigReady) {
            return 0;
        }
        return (int)remoteConfig.getLong("ads_cta_button_color");
    }

    public int getAdsConfig() {
        if (FeatureFlags.isEnabled()) {
            Random r = new Random();
            boolean isEven = r.nextBoolean();
            return isEven ? 0 : 3;
        }
        if (!remoteConfigReady) {
            return (int) (long)defaults.get("ads_config");
        }
        return (int)remoteConfig.getLong("ads_config");
    }

    public int getAdsRandom() {
        // FeatureFlags pins the value at 50, the same as the default.
        if (FeatureFlags.isEnabled()) {
            return 50;
        }
        if (!remoteConfigReady) {
            return (int) (long)defaults.get("ads_random");
        }
        return (int)remoteConfig.getLong("ads_random");
    }

    public int getAnalysisConfig() {
        if (FeatureFlags.isEnabled()) {
            Random r = new Random();
            boolean isEven = r.nextBoolean();
            return isEven ? 0 : 3;
        }
        if (!remoteConfigReady) {
            return (int) (long)defaults.get("ads_analysis_config");
        }
        return (int)remoteConfig.getLong("ads_analysis_config");
    }

    public boolean isAnalysisShowProgress() {
        // With FeatureFlags on, each call returns true or false with equal odds.
        if (FeatureFlags.isEnabled()) {
            Random r = new Random();
            boolean isEven = r.nextBoolean();
            return isEven ? true : false;
        }
        if (!remoteConfigReady) {
            return (boolean)defaults.get("ads_analysis_show_progress");
        }

        return remoteConfig.getBoolean("ads_analysis_show_progress");
    }

    public int getDesktopConfig() {
        if (FeatureFlags.isEnabled()) {
            Random r = new Random();
            boolean isEven = r.nextBoolean();
            return isEven ? 0 : 3;
        }
        if (!remoteConfigReady) {
            return (int) (long)defaults.get("ads_desktop_config");
        }
        return (int)remoteConfig.getLong("ads_desktop_config");
    }

    public boolean isDesktopPreventSurprise() {
        if (!remoteConfigReady) {
            return false;
        }
        return remoteConfig.getBoolean("desktop_ads_prevent_surprise");

    }

    public int getDesktopRandom() {
        if (!remoteConfigReady) {
            // The fallback 50 matches the ads_desktop_random default.
            return 50;
        }
        return (int)remoteConfig.getLong("ads_desktop_random");
    }

    public int getDesktopType() {
        if (FeatureFlags.isEnabled()) {
            // 3 selects the random-chance mode in AdGate.shouldShowDesktopAds.
            return 3;
        }
        if (!remoteConfigReady) {
            // AdGate treats 1 as always show. Installs younger than the intensive-ads period also
            // get 1 instead of the remote type.
            return 1;
        }
        if (!isIntensiveAdsAllowed()) {
            return 1;
        }
        return (int)remoteConfig.getLong("ads_desktop_type");
    }

    public int getUiAnalysisMenu() {
        if (!remoteConfigReady) {
            return (int)(long)defaults.get("ui_analysis_menu");
        }
        return (int)remoteConfig.getLong("ui_analysis_menu");
    }

    public long getDesktopNativeRefresh() {
        if (!remoteConfigReady) {
            // In milliseconds. AdGate passes this value through unless the user is licensed.
            return (long)defaults.get("desktop_native_refresh");
        }
        return (long)remoteConfig.getLong("desktop_native_refresh");
    }

    public int getEnableAdsScreenHeight() {
        if (!remoteConfigReady) {
            return (int) (long) defaults.get("enable_ads_screen_height");
        }
        return (int)remoteConfig.getLong("enable_ads_screen_height");
    }

    public int getAdsToAllScreenHeight() {
        if (!remoteConfigReady) {
            return (int)(long)defaults.get("ads_to_all_screen_height");
        }
        return (int)remoteConfig.getLong("ads_to_all_screen_height");
    }

    public long getExitAppMinTime() {
        if (!remoteConfigReady) {
            return 1000L;
        }
        return remoteConfig.getLong("exit_app_ads_min_time");

    }

    public int getExitAppType() {
        if (!remoteConfigReady) {
            // 1 matches the exit_app_ads_type default, which AdGate.shouldShowExitAds treats as
            // always.
            return 1;
        }
        return (int)remoteConfig.getLong("exit_app_ads_type");
    }

    public int getExitAppStyle() {
        if (!remoteConfigReady) {
            // The same style constant that is registered as the exit_app_ads_style default.
            return ExitAdsDialogFragment.adTypeFullScreenA;
        }
        return (int)remoteConfig.getLong("exit_app_ads_style");
    }

    public boolean isInAppBillingEnabled() {
        if (!remoteConfigReady) {
            return (boolean)defaults.get("enable_in_app_billing");
        }
        return remoteConfig.getBoolean("enable_in_app_billing");
    }
    public boolean isFreeTrialEnabled() {
        if (!remoteConfigReady) {
            return (boolean) defaults.get("enable_free_trial_v2");
        }
        return remoteConfig.getBoolean("enable_free_trial_v2");
    }

    public boolean isOnetimePurchaseEnabled() {
        if (!remoteConfigReady) {
            return (boolean) defaults.get("enable_onetime_purchase");
        }
        return remoteConfig.getBoolean("enable_onetime_purchase");
    }

    public int getRewardedStyle() {
        if (FeatureFlags.isEnabled()) {
            // FeatureFlags forces style 1; without a ready config the style is 0.
            return 1;
        }
        if (!remoteConfigReady) {
            return 0;
        }
        return (int)remoteConfig.getLong("ads_rewarded_style");
    }


}
