/*
 * Applies colours to the status bar and to progress bars; each call does nothing below API 21,
 * where these window and tint methods are not available.
 */
package com.sollavex.filemanager.storage;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/** Colours of the status bar and of progress bars (storage usage bars). */
public final class ProgressTints {
    private ProgressTints() {
    }

    public static void setStatusBarColor(Window window, int color) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The status bar colour only shows when the window draws the system bar backgrounds
        // itself, so the flag is set before the colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setProgressTint(ProgressBar bar, ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.setProgressTintList(tint);
        }
    }

    public static void setProgressBackgroundTint(ProgressBar bar, ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.setProgressBackgroundTintList(tint);
        }
    }
}
