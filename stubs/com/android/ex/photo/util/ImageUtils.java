/*
 * Stand-in for the (app-modified) AOSP photo viewer library com.android.ex.photo (not served by
 * Maven Central): the bitmap loader base, its result type and the image helpers the viewer uses.
 * Called members only.
 */
package com.android.ex.photo.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /** Opens a fresh stream of the same image on every call. */
    public interface InputStreamFactory {
        InputStream createInputStream() throws IOException;
    }

    public static InputStreamFactory createInputStreamFactory(final ContentResolver resolver, final Uri uri) {
        return new InputStreamFactory() {
            @Override
            public InputStream createInputStream() throws IOException {
                InputStream in = resolver.openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                return in;
            }
        };
    }

    /**
     * Reads the image size, then decodes it; with downsample the bitmap is sampled down by powers
     * of two until its longer edge fits maxSize. Status 2 means the decoder ran out of memory.
     */
    public static BitmapResult createLocalBitmap(InputStreamFactory factory, int maxSize, boolean downsample) {
        BitmapResult result = new BitmapResult();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = factory.createInputStream();
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                result.size = new Point(bounds.outWidth, bounds.outHeight);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (downsample && maxSize > 0 && result.size != null) {
                int longer = Math.max(result.size.x, result.size.y);
                int sample = 1;
                while (longer / sample > maxSize) {
                    sample *= 2;
                }
                opts.inSampleSize = sample;
            }
            in = factory.createInputStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                result.status = BitmapResult.STATUS_EXCEPTION;
                result.error = new IOException("Cannot decode image");
            } else {
                result.bitmap = bitmap;
                result.status = BitmapResult.STATUS_SUCCESS;
            }
        } catch (OutOfMemoryError e) {
            result.status = BitmapResult.STATUS_OUT_OF_MEMORY;
            result.error = e;
        } catch (IOException | RuntimeException e) {
            result.status = BitmapResult.STATUS_EXCEPTION;
            result.error = e;
        }
        return result;
    }
}
