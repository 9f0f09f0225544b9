/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads 17-19 API; not served by Maven
 * Central). No ad network here: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL = 3),
 * posted to the main looper, so the code's no-fill path runs. Called members only.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width, height by screen size. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
