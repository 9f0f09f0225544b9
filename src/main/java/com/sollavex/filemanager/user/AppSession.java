/*
 * Keeps process-wide session state in static fields and reads and writes the private
 * "USER_SETTINGS" preferences file through the context that init stores. init must run before any
 * other accessor: it saves that context, reads and advances the stored launch counter, and on the
 * first launch writes the default navigation type, install info and several SettingsStore
 * defaults. The navigation type is parsed from a string preference once and then served from
 * cachedNavigationType. getDrawerPolicy, isWindowNavigation and getNavigationTypeName all build on
 * that cached value, and resetNavigationCache forces the next read to go back to storage.
 */
package com.sollavex.filemanager.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sollavex.filemanager.R;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.Locale;

// AppSession stores user's preferences and context data in a memory
public class AppSession {

    /**
     * Drawer visibility choices; SettingsStore persists only whether the mode is DRAWER_ALWAYS, so
     * any other value reads back from there as DRAWER_ONLY_HOME.
     */
    public enum NavigationDrawerMode {
        DRAWER_ONLY_HOME,
        DRAWER_ALWAYS,
        DRAWER_NONE
    }

    // cached value
    static int cachedNavigationType = -1;
    /**
     * Launch number of the current run, as read in init before the stored counter is advanced; it
     * is 1 only on the first run.
     */
    static long launchCount;
    /**
     * Set by init and used by every preference accessor here, so calling them before init
     * dereferences null and throws NullPointerException.
     */
    static Context appContext;

    public static void setStoragePermissionResult(Context context, int result) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("storage_permission_result", result);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new value.
        editor.apply();
    }

    public static boolean isModernMode() {
        return true;
    }

    public static boolean isLegacyMode() {
        return false;
    }

    /**
     * Window navigation is type 2; the call may load and cache the type on first use.
     */
    public static boolean isWindowNavigation() {
        return getNavigationType() == 2;
    }

    /**
     * A negative value makes the next getNavigationType call re-read the stored string, which is
     * needed whenever the preference changes by any path other than setDefaultNavigation.
     */
    public static void resetNavigationCache() {
        cachedNavigationType = -1;
    }

    public static int getAccountPermissionResult(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getInt("account_permission_result", 0);
    }

    public static int getFixedNavigationType(int navigationType) {
        return 2;
    }

    public static int getInstallVersionCode() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getInt("install_version_code", 0);
    }

    public static boolean isBookmarkAdded() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getBoolean("bookmark_added", false);
    }

    /**
     * Types 3, 4 and 5 keep the drawer on the home screen only; every other type, including the
     * fallback 1, shows it always. For example, a stored "4" yields DRAWER_ONLY_HOME.
     */
    public static NavigationDrawerMode getDrawerPolicy() {
        switch (AppSession.getNavigationType()) {
            case 3:
            case 4:
            case 5:
                return NavigationDrawerMode.DRAWER_ONLY_HOME;
            default:
                return NavigationDrawerMode.DRAWER_ALWAYS;
        }
    }

    public static long getFirstLaunchTime() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getLong("first_launch_time", 0L);
    }

    public static long getLaunchCount() {
        return launchCount;
    }

    public static int getNavigationType() {
        // Any non-negative value counts as loaded, so a stored "0" is cached and returned as well.
        if (cachedNavigationType >= 0) {
            return cachedNavigationType;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        // The type is stored as a string; a missing key falls back to the string resource default
        // before parsing.
        String value = prefs.getString("navigation_type",
                appContext.getString(R.string.dev_settings_navigation_default));
        try {
            cachedNavigationType = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // Unparseable text such as "abc" becomes type 1 and stays cached until the cache is
            // reset.
            cachedNavigationType = 1;
        }
        return cachedNavigationType;
    }

    public static String getNavigationTypeName() {
        String[] strings = null;
        try {
            strings = appContext.getResources().getStringArray(
                    R.array.dev_settings_navigation_type_string);
        } catch (RuntimeException e) {
            // Fallback names are used when the resource lookup throws.
            strings = new String[]{"WINDOW", "WINDOW_UP_BUTTON_TO_HOME", "NO_DRAWER", "DRAWER_ONLY_HOME", "NO_UP_BUTTON", "ALTERNATIVE"};
        }
        // The type is a 1-based index, so type 1 maps to the first name; a type of 0 or one above
        // the array length throws ArrayIndexOutOfBoundsException.
        return strings[AppSession.getNavigationType() - 1];
    }

    public static long getRewardedTime() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getLong("rewarded_time", 0L);
    }

    public static int getSdcardCancelCount(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getInt("sdcard_cancel_count", 0);
    }

    public static int getStoragePermissionResult(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getInt("storage_permission_result", 0);
    }

    public static void incrementSdcardCancelCount(Context context) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        // Read-then-write: a missing count reads as 0, so the first call stores 1, and a count of
        // 2 becomes 3.
        int count = prefs.getInt("sdcard_cancel_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdcard_cancel_count", count + 1);
        editor.apply();
    }

    public static void init(Context context) {
        appContext = context;

        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        // A missing counter defaults to 1, so the first run reads 1 and stores 2; this is what
        // lets isFirstLaunch test for 1.
        launchCount = prefs.getLong("launch_count", 1L);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("launch_count", launchCount + 1);
        editor.apply();

        // initialize settings if the app is first launched.
        if (isFirstLaunch()) {
            // Order matters because setDefaultNavigation caches type 1 before the later calls read
            // it. Type 1 is neither 5 nor 6, so the recycle bin is set off, and getDrawerPolicy
            // maps 1 to DRAWER_ALWAYS.
            setDefaultNavigation(prefs);
            recordInstallInfo(context, prefs);
            SettingsStore.saveStorageFullThreshold(context);
            SettingsStore.setUseRecycleBin(context, isAlternativeNavigation());
            SettingsStore.setDrawerMode(context, AppSession.getDrawerPolicy());
        }
    }

    public static boolean isAdminMode() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getBoolean("admin_mode", false);
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * True while the storage permission is still to be asked for: the desktop then runs its
     * consent check after the permission result, otherwise at once.
     */
    public static boolean isReady() {
        // Returns true exactly when PermissionUtils reports that the storage permission is not
        // held.
        return !com.sollavex.filemanager.util.PermissionUtils.hasStoragePermission(appContext);
    }

    public static boolean isFirstLaunch() {
        return launchCount == 1;
    }

    /**
     * Compares the default locale's language code case-insensitively: "en" gives false, and "fr"
     * gives true.
     */
    public static boolean isNonEnglishLocale() {
        String language = Locale.getDefault().getLanguage();
        return ! "en".equalsIgnoreCase(language);
    }

    /**
     * The parameter shadows the static appContext field. The method returns false before the 30th
     * launch, when the package name is null, or when it starts with "com.alpha"; otherwise it
     * queues a message on the crash reporter, sends it, and returns true.
     */
    public static boolean reportPiracy(Context appContext) {
        if (AppSession.getLaunchCount() < 30) return false;
        String packageName = appContext.getPackageName();
        if (packageName == null) return false;
        if (packageName.startsWith("com.alpha")) return false;
        ErrorReport reporter = CrashReporter.getInstance();
        reporter.addMessage("piracy detected");
        reporter.send();
        return true;
    }

    /**
     * Types 5 and 6 are the ones init treats as wanting the recycle bin on.
     */
    private static boolean isAlternativeNavigation() {
        return AppSession.getNavigationType() == 5 ||
                AppSession.getNavigationType() == 6;
    }

    public static void setAccountPermissionResult(Context context, int result) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("account_permission_result", result);
        editor.apply();
    }

    /**
     * This sets a one-way flag; nothing here ever writes it back to false.
     */
    public static void markBookmarkAdded() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bookmark_added", true);
        editor.apply();
    }

    private static void recordInstallInfo(Context context, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // The first launch time is recorded as wall-clock milliseconds.
        editor.putLong("first_launch_time", System.currentTimeMillis());
        PackageManager pacMan = context.getPackageManager();
        String packageName = context.getPackageName();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pacMan.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        editor.putInt("install_version_code", versionCode);
        editor.apply();
    }

    private static void setDefaultNavigation(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        // The value is written as the string "1" to match the string parsing in getNavigationType.
        editor.putString("navigation_type",
                String.valueOf(1));
        editor.apply();
        // we cache values, so update it
        cachedNavigationType = 1;
    }

    public static void recordRewardedTime() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This overwrites any earlier reward time with the current wall-clock milliseconds.
        editor.putLong("rewarded_time", System.currentTimeMillis());
        editor.apply();
    }
}
