/*
 * Sizes dialog windows from the default display's metrics and classifies screens by dp and
 * physical inches. setDialogSize derives the width from the shorter screen side through
 * computeScaledWidth and the height from the longer side through clampDimension. It then caps both
 * by the real pixel size before calling Window.setLayout. isTablet stands apart and reads the
 * activity's own WindowManager.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class DialogSizes {

	protected static void setDialogSize(Context context, Window window) {
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);

		int x = displaymetrics.widthPixels;
		int y = displaymetrics.heightPixels;
		if (x >= y) {
		    x = y;
		}

		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		if (width < height) {
			width = height;
		}

		// Example at density 2 on a 1080x1920 screen: the height is clamped from 960dp to 512dp,
		// that is 1024px. The width from the 1080px short side is 540dp, scaled by 0.90625 to
		// 978px, and neither cap changes the two values.
		height = clampDimension(width, displaymetrics.density, 512);
		width = computeScaledWidth(x, displaymetrics.density, 480, 800);

		width = Math.min(width, displaymetrics.widthPixels);
		height = Math.min(height, displaymetrics.heightPixels);

		window.setLayout(width, height);
	}

	private static int computeScaledWidth(int basePixels, float density, int minDp, int maxDp) {
        // Lower scaling from full to about 0.5 within limits
        int dps = (int) (basePixels / density);
        double widthScale;
        if (dps <= minDp) {
            widthScale = 1;
        } else if (dps >= maxDp) {
            widthScale = 0.5;
        } else {
             // The scale falls linearly from 1 at minDp to 0.5 at maxDp; for 640dp with limits 480
             // and 800 it is 0.5 + 0.5*160/320 = 0.75.
             widthScale = 0.5 + ((0.5 * ((double)(maxDp - dps))) / ((double)(maxDp - minDp)));
        }
        return (int)(widthScale * ((double) basePixels));
    }

	public static boolean isTablet(Activity context) {
		WindowManager wm = context.getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int hpx = metrics.heightPixels;
		float density  = metrics.density;
		int hdp = (int) (hpx / density);

		float screenWidth  = metrics.widthPixels / metrics.xdpi;
        float screenHeight = metrics.heightPixels / metrics.ydpi;

		int wdp = (int) (metrics.widthPixels / density);

		int min = 440;
		int height = 850;
		// True for a width up to 440dp with a height from 480 to 850dp, or, failing that, for a
		// screen under 3.4 inches wide and from 4.0 to under 6.5 inches tall; for example,
		// 411x731dp passes the first test.
		if (wdp <= min && hdp <= height && hdp >= 480) {
			return true;
		} else if (screenWidth < 3.4f && screenHeight < 6.5f && screenHeight >= 4.0f) {
			return true;
		} else {
			return false;
		}
	}

	private static int clampDimension(int basePixels, float density, int maxDp) {
        // If this is higher than the max allowable size, use the
        // max requested size with the density of the screen
        int dps = (int) (basePixels / density);
        if (dps <= maxDp) {
            return basePixels;
        }
        return (int) (density * maxDp);
    }
}
