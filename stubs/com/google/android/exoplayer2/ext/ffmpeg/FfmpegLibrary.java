/*
 * Stand-in for the app's modified ExoPlayer FFmpeg extension (extension-ffmpeg with its native
 * libraries is not served by Maven Central). It only records which native codec set the app has
 * loaded with System.load; no decoder is provided. Called members only.
 */
package com.google.android.exoplayer2.ext.ffmpeg;

public final class FfmpegLibrary {
    private static volatile boolean customLoaded;
    private static volatile boolean defaultLoaded;

    private FfmpegLibrary() {
    }

    public static boolean isCustomLoaded() {
        return customLoaded;
    }

    public static boolean isDefaultLoaded() {
        return defaultLoaded;
    }

    public static void setCustomLoaded(boolean loaded) {
        customLoaded = loaded;
    }

    public static void setDefaultLoaded(boolean loaded) {
        defaultLoaded = loaded;
    }
}
