/*
 * Reports root support when a file named su exists in any PATH directory or in a fixed list of
 * common locations; only existence is checked, not whether it runs.
 */
package com.sollavex.filemanager.util;

import java.io.File;

/** Whether the device has a su binary, i.e. root access can be asked for. */
public final class RootHelper {
    private static final String[] SU_DIRS = {
            "/system/bin", "/system/xbin", "/sbin", "/su/bin", "/system/sbin", "/vendor/bin",
            "/data/local/bin", "/data/local/xbin"
    };

    private RootHelper() {
    }

    public static boolean isRootSupported() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(":")) {
                // Empty PATH entries are skipped, because File("", "su") resolves to "/su".
                if (!dir.isEmpty() && new File(dir, "su").exists()) {
                    return true;
                }
            }
        }
        // Fallback for when PATH is unset or leaves these directories out.
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
