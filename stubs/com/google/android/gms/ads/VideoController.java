/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads 17-19 API; not served by Maven
 * Central). No ad network here: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL = 3),
 * posted to the main looper, so the code's no-fill path runs. Called members only.
 */
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;
    private final boolean hasVideo;

    public VideoController(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
