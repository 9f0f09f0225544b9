/*
 * Reads and writes user settings in the default shared preferences provided by androidx
 * PreferenceManager. Each getter supplies its own default for a missing key, and numeric choices
 * stored as strings are parsed with a fixed fallback on bad input. Two getters write on first
 * read: isShowSystem seeds its value from LocalManager, and getDrawerMode seeds its value from
 * AppSession's navigation policy. AppSettings feature checks take precedence over stored values
 * for the video player and the file size unit, and turn setNightModeAuto into a no-op. On the
 * first launch, AppSession.init calls saveStorageFullThreshold, setUseRecycleBin and setDrawerMode
 * here.
 */
package com.sollavex.filemanager.user;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.storage.AppSettings;

// Persists and returns user settings
public class SettingsStore {

    public static boolean isRecycleBinConfirmation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recycle_bin_confirmation_2", true);
    }

    public static boolean isShowSystem(Context context) {
        boolean showSystem = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // When the key is absent, it is seeded from the LocalManager feature flag. Because apply
        // updates memory at once, the read below already sees the seeded value.
        if (!settings.contains("show_system")) {
            setShowSystem(context, LocalManager.getInstance().isFeatureEnabled());
        }
        showSystem = settings.getBoolean("show_system", false);
        return showSystem;
    }

    public static boolean isUseInternalImageViewer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_image_viewer", true);
    }

    public static boolean isUseInternalMusicPlayer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_music_player", true);
    }

    public static boolean isUseInternalTextEditor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_text_editor", true);
    }

    public static boolean isUseInternalVideoPlayer(Context context) {
        // When the build lacks video player support, this returns false whatever the stored value
        // is.
        if (!AppSettings.isVideoPlayerSupported()) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_internal_video_player", true);
    }

    public static boolean isUseRecycleBin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_recycle_bin", true);
    }

    public static boolean isStorageBelowMaxThreshold(Context context) {
        // With the default threshold of 97 this returns true; only a stored value of 100 or more
        // makes it false.
        return getStorageFullThreshold(context) < 100;
    }

    public static void setNightModeAuto(Context context) {
        if (!AppSettings.isNightModeSupported()) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = getNightMode(context);
        // Only the value 1, which is also the default when unset, is rewritten as "-1", which
        // isNightModeAutomatic counts as automatic; other values are left as they are.
        if (mode == 1) {
            settings.edit().putString("night_mode", String.valueOf(-1)).apply();
        }
    }

    public static boolean isNightModeAutomatic(Context context) {
        int nightMode = getNightMode(context);
        // The values 2, 0 and -1 count as automatic, while 1 and any other value do not.
        return nightMode == 2 ||
                nightMode == 0 ||
                nightMode == -1;
    }

    public static void clearNightMode(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Once the key is removed, getNightMode falls back to 1.
        settings.edit().remove("night_mode").apply();
    }

    public static boolean isDetectUsbAttached(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("detect_usb_attached", true);
    }

    public static AppSession.NavigationDrawerMode getDrawerMode(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Only a boolean is stored. When it is missing, the mode is derived from AppSession's
        // navigation policy and persisted, so DRAWER_NONE is never returned.
        if (!settings.contains("show_drawer_always")) {
            AppSession.NavigationDrawerMode mode = AppSession.getDrawerPolicy();
            setDrawerMode(context, mode);
            return mode;
        }

        if (settings.getBoolean("show_drawer_always", false)) {
            return AppSession.NavigationDrawerMode.DRAWER_ALWAYS;
        }
        return AppSession.NavigationDrawerMode.DRAWER_ONLY_HOME;
    }

    public static int getFileSizeUnit(Context context) {
        if (!AppSettings.isFileSizeUnitSupported()) {
            // An unsupported build always gets unit 0.
            return 0;
        }
        int unit = 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The unit is stored as a string, so "1" gives 1; unparseable text gives 0.
            unit = Integer.valueOf(settings.getString("file_size_unit", String.valueOf(0)));
        } catch (NumberFormatException e) {
            unit = 0;
        }
        return unit;
    }

    public static boolean isFinishUsingBackKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("finish_using_back_key", false);
    }

    public static long getFreeTrialEnd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("free_trial_activation_end", 0L);
    }

    public static int getNightMode(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = 1;
        try {
            // The mode is stored as a string with default "1", so "2" gives 2; unparseable text
            // gives 1.
            mode = Integer.valueOf(settings.getString("night_mode", String.valueOf(1)));
        } catch (NumberFormatException e) {
            mode = 1;
        }
        return mode;
    }

    public static boolean isPersonalizedAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("personalized_ads", true);
    }

    public static boolean isRootAccessMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("root_access_mode", false);
    }

    public static int getStorageFullThreshold(Context context) {
        int threshold = 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The default is "97" and unparseable text also gives 97; AppSession.init overwrites
            // this key on the first launch.
            threshold = Integer.valueOf(settings.getString("storage_full_threshold", String.valueOf(97)));
        } catch (NumberFormatException e) {
            threshold = 97;
        }
        return threshold;
    }

    public static boolean isUsageDiagnostics(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usage_diagnostics", true);
        } catch (NullPointerException e) {
            return true;
        }
    }

    public static boolean isUserDebugMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_debug_mode", false);
    }

    public static void setDrawerMode(Context context, AppSession.NavigationDrawerMode mode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Only DRAWER_ALWAYS stores true; DRAWER_ONLY_HOME and DRAWER_NONE both store false.
        if (mode == AppSession.NavigationDrawerMode.DRAWER_ALWAYS) {
            editor.putBoolean("show_drawer_always", true);
        } else {
            editor.putBoolean("show_drawer_always", false);
        }
        editor.apply();
    }

    public static void enableFinishUsingBackKey(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // This only ever sets the flag on; nothing in this class turns it off.
        editor.putBoolean("finish_using_back_key", true);
        editor.apply();
    }

    public static void setFreeTrialEnd(Context context, long expires) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("free_trial_activation_end", expires);
        editor.apply();
    }

    public static void setPersonalizedAds(Context context, boolean personalized) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("personalized_ads", personalized);
        editor.apply();
    }

    public static void setShowSystem(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("show_system", show);
        editor.apply();
    }

    public static void saveStorageFullThreshold(Context context) {
        // The storage size class from VolumeManager is stored as a string under the threshold key,
        // which getStorageFullThreshold later parses back.
        int storageSizeClass = VolumeManager.getStorageSizeClass();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("storage_full_threshold", String.valueOf(storageSizeClass));
        editor.apply();
    }

    public static void setUseRecycleBin(Context context, boolean useRecycleBin) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("use_recycle_bin", useRecycleBin);
        editor.apply();
    }

    public static boolean alwaysShowRecycleBin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_show_recycle_bin", false);
    }

    public static boolean isShowHistory(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_history", true);
    }

    public static boolean isShowAddToFavorite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_add_to_favorite", true);
    }

    public static boolean isShowAddToHomeScreen(Context context) {
        // The default comes from a boolean resource, so it can differ per resource configuration.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_add_to_home_screen", context.getResources().getBoolean(R.bool.default_show_add_to_home_screen));
    }

    public static boolean isShowHideUnhide(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_hide_unhide", false);
    }

    public static boolean isShowOpenAs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_open_as", false);
    }
}
