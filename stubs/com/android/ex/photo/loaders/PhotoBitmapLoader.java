/*
 * Stand-in for the (app-modified) AOSP photo viewer library com.android.ex.photo (not served by
 * Maven Central): the bitmap loader base, its result type and the image helpers the viewer uses.
 * Called members only.
 */
package com.android.ex.photo.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Loads one photo on the given executor and delivers it on the main thread. Subclasses do the
 * loading in loadInBackground and free what a result holds in onReleaseResources.
 */
public abstract class PhotoBitmapLoader extends Loader<PhotoBitmapLoaderInterface.BitmapResult>
        implements PhotoBitmapLoaderInterface {
    private final Executor executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final String photoUri;
    private BitmapResult result;
    private int generation;

    public PhotoBitmapLoader(Context context, Executor executor, String photoUri) {
        super(context);
        this.executor = executor;
        this.photoUri = photoUri;
    }

    public abstract BitmapResult loadInBackground() throws IOException;

    protected void onReleaseResources(Drawable drawable) {
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        final int gen = ++generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapResult r;
                try {
                    r = loadInBackground();
                } catch (IOException | RuntimeException e) {
                    r = new BitmapResult();
                    r.status = BitmapResult.STATUS_EXCEPTION;
                    r.error = e;
                }
                final BitmapResult loaded = r;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation || isReset()) {
                            release(loaded);
                            return;
                        }
                        deliverResult(loaded);
                    }
                });
            }
        });
    }

    @Override
    public void deliverResult(BitmapResult data) {
        if (isReset()) {
            release(data);
            return;
        }
        BitmapResult old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            release(old);
        }
    }

    @Override
    protected void onReset() {
        generation++;
        if (result != null) {
            release(result);
            result = null;
        }
    }

    private void release(BitmapResult r) {
        if (r != null && r.drawable != null) {
            onReleaseResources(r.drawable);
        }
    }
}
