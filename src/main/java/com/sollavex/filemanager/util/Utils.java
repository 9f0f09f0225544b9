package com.sollavex.filemanager.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Small helpers: name comparison and turning a component of the app on or off. */
public final class Utils {
    private Utils() {
    }

    /** Compares two names ignoring case, then exactly; null sorts first. */
    public static int compareNames(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        int result = a.compareToIgnoreCase(b);
        return result != 0 ? result : a.compareTo(b);
    }

    /** Enables or disables one of the app's own components (e.g. an activity alias). */
    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
