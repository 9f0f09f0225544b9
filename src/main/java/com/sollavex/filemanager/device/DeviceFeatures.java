package com.sollavex.filemanager.device;

import android.os.Build;
import android.util.Log;

/**
 * The device work-around the custom video codec needs before it is extracted: on API 28 and later
 * it is applied once per process.
 */
public final class DeviceFeatures {
    private static final String TAG = "DeviceFeatures";
    private static volatile int appliedLevel;

    private DeviceFeatures() {
    }

    public static boolean needsCodecWorkaround() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && appliedLevel == 0;
    }

    /** Marks the work-around as applied for devices from that API level. */
    public static void applyCodecWorkaround(int level) {
        if (Build.VERSION.SDK_INT >= level) {
            appliedLevel = level;
            Log.i(TAG, "codec work-around applied for API " + level);
        }
    }
}
