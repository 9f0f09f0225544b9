/*
 * Stand-in for the (app-modified) AOSP photo viewer library com.android.ex.photo (not served by
 * Maven Central): the bitmap loader base, its result type and the image helpers the viewer uses.
 * Called members only.
 */
package com.android.ex.photo.loaders;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.android.ex.photo.util.ImageUtils;

public interface PhotoBitmapLoaderInterface {

    class BitmapResult {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_EXCEPTION = 1;
        public static final int STATUS_OUT_OF_MEMORY = 2;

        /** Size of the source image, before any sampling. */
        public Point size;
        /** Animated or otherwise special content, drawn instead of bitmap when set. */
        public Drawable drawable;
        public Bitmap bitmap;
        public int status;
        /** Where the image came from, kept when the caller wants to read it again. */
        public ImageUtils.InputStreamFactory source;
        public boolean isVideo;
        public Throwable error;
    }
}
