package com.sollavex.filemanager.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.intents.StorageRoot;

import java.io.File;

/**
 * What kind of device this is, where that changes how storage is found or used (ChromeOS, desktop
 * and virtual devices, devices without USB host, low-RAM devices).
 */
public final class DeviceCapabilities {
    private static final String FEATURE_ARC = "org.chromium.arc";
    private static final String FEATURE_ARC_DEVICE_MANAGEMENT = "org.chromium.arc.device_management";

    private DeviceCapabilities() {
    }

    private static Context appContext() {
        ApplicationHolder holder = ApplicationHolder.getInstance();
        return holder == null ? null : holder.getAppContext();
    }

    private static boolean hasFeature(String feature) {
        Context context = appContext();
        return context != null && context.getPackageManager().hasSystemFeature(feature);
    }

    /** Android apps running on ChromeOS (ARC). */
    public static boolean isChromeOs() {
        return hasFeature(FEATURE_ARC) || hasFeature(FEATURE_ARC_DEVICE_MANAGEMENT);
    }

    /** A desktop (PC) form factor: its storage is laid out by the host. */
    public static boolean hasDesktopStorage() {
        return hasFeature(PackageManager.FEATURE_PC);
    }

    /** A car: its storage is managed by the system. */
    public static boolean hasManagedStorage() {
        return hasFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    /** An emulator or other virtual device. */
    public static boolean hasVirtualStorage() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || hardware.equals("goldfish") || hardware.equals("ranchu");
    }

    /** No USB host: attached USB devices cannot be used. */
    public static boolean isUsbDisabled() {
        return !hasFeature(PackageManager.FEATURE_USB_HOST);
    }

    /** A low-RAM device: no image caching. */
    public static boolean isRestricted() {
        Context context = appContext();
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** Launchers before API 26 take shortcut icons as bitmaps only. */
    public static boolean requiresBitmapShortcutIcon() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * On ChromeOS removable storage is reached by its path directly, not through a document tree.
     */
    public static boolean needsSafWorkaround() {
        return isChromeOs();
    }

    /** A root that the file API can write to directly. */
    public static boolean isWorkaroundRoot(StorageRoot root) {
        if (root == null || root.getRootPath() == null) {
            return false;
        }
        File dir = new File(root.getRootPath());
        return dir.isDirectory() && dir.canWrite();
    }

    /** Before API 30 a file written through a document is not scanned by the system. */
    public static boolean needsRescanAfterWrite() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }
}
