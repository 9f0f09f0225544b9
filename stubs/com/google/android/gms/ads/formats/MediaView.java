/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads 17-19 API; not served by Maven
 * Central). No ad network here: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL = 3),
 * posted to the main looper, so the code's no-fill path runs. Called members only.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
