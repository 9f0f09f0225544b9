package com.sollavex.filemanager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sollavex.filemanager.R;

/**
 * UI helpers: theme and night mode, icons and tints, memory, and the WebView warm-up. Creating the
 * first WebView in a process resets the app's night-mode resources, so the app creates it once
 * on purpose (warmUpWebView / warmUpUserAgent) and then re-applies its own theme (applyAppTheme).
 */
public final class UiUtils {
    private static final String TAG = "UiUtils";
    private static final Object WEBVIEW_LOCK = new Object();
    private static volatile boolean webViewInitialized;

    private UiUtils() {
    }

    // ---- night mode and theme

    /** True when the context's configuration is in night (dark) mode. */
    public static boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Applies the app's own day/night setting to the activity again. */
    public static void applyAppTheme(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        activity.getDelegate().applyDayNight();
    }

    public static float getThemeFloat(Context context, int attr, float defaultValue) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getFloat(0, defaultValue);
        } finally {
            a.recycle();
        }
    }

    /** Relative luminance of a colour, 0 (black) to 1 (white). */
    public static float getColorLuminance(int color) {
        return (float) ColorUtils.calculateLuminance(color | 0xFF000000);
    }

    // ---- icons

    /**
     * An icon drawn over a background drawable. Each is tinted with its colour resource, unless
     * that is 0 (kept as drawn).
     */
    public static Drawable createLayeredIcon(Context context, int backgroundRes, int iconRes,
            int iconColorRes, int backgroundColorRes) {
        Drawable background = tinted(context, backgroundRes, backgroundColorRes);
        Drawable icon = tinted(context, iconRes, iconColorRes);
        if (background == null) {
            return icon;
        }
        if (icon == null) {
            return background;
        }
        return new LayerDrawable(new Drawable[]{background, icon});
    }

    private static Drawable tinted(Context context, int drawableRes, int colorRes) {
        Drawable d = ContextCompat.getDrawable(context, drawableRes);
        if (d == null || colorRes == 0) {
            return d;
        }
        d = DrawableCompat.wrap(d.mutate());
        DrawableCompat.setTint(d, ContextCompat.getColor(context, colorRes));
        return d;
    }

    public static void tintMenuIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }

    /** The menu icon for a folder view type: 0 list, 1 details, 2 grid. */
    public static Drawable getViewModeIcon(Context context, int viewType) {
        int res;
        switch (viewType) {
            case 1:
                res = R.drawable.ic_view_mode_details;
                break;
            case 2:
                res = R.drawable.ic_view_mode_grid;
                break;
            case 0:
            default:
                res = R.drawable.ic_view_mode_list;
                break;
        }
        Drawable d = ContextCompat.getDrawable(context, res);
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorControlNormal});
        try {
            if (d != null && a.hasValue(0)) {
                d = DrawableCompat.wrap(d.mutate());
                DrawableCompat.setTint(d, a.getColor(0, 0));
            }
        } finally {
            a.recycle();
        }
        return d;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- memory

    /** True when the system reports low memory. */
    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.lowMemory;
    }

    // ---- WebView

    public static boolean isWebViewInitialized() {
        return webViewInitialized;
    }

    /**
     * Waits until no warm-up is running, then tells whether the device has a WebView at all (ads
     * need one).
     */
    public static boolean waitForWebViewUnlock(Context context) {
        synchronized (WEBVIEW_LOCK) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
        }
    }

    /** Loads the WebView code off the main thread by asking for the default user agent. */
    public static void warmUpUserAgent(Context context) {
        synchronized (WEBVIEW_LOCK) {
            try {
                WebSettings.getDefaultUserAgent(context);
                webViewInitialized = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "WebView not available", e);
            }
        }
    }

    /**
     * Creates the process's first WebView now (main thread), then gives the activity its theme back.
     */
    public static void warmUpWebView(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (WEBVIEW_LOCK) {
            if (!webViewInitialized) {
                try {
                    new WebView(activity).destroy();
                    webViewInitialized = true;
                } catch (RuntimeException e) {
                    Log.w(TAG, "WebView not available", e);
                }
            }
        }
        if (activity instanceof AppCompatActivity) {
            applyAppTheme((AppCompatActivity) activity);
        }
    }
}
