package com.sollavex.filemanager.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.intents.AbstractFileSystem;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads thumbnails of file entries (through their file system's thumbnail stream) and app icons
 * into views, off the main thread, with a shared memory cache. A view shows the result only if no
 * later request was made for it; the loaded entry's key is put into the view's tag.
 */
public class IconLoader {

    /** Longest side of a thumbnail, in pixels. */
    private static final int THUMBNAIL_SIZE = 256;

    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final LruCache<String, Drawable> appIcons = new LruCache<>(200);
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final Context context;
    private final FileStorage storage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Object, Future<?>> pending = new WeakHashMap<>();

    /** storage is the storage the entries come from; null when only app icons are loaded. */
    public IconLoader(Context context, FileStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    private AbstractFileSystem fileSystemOf(FileObject item) {
        return storage != null ? storage.getFileSystem() : item.getFileSystem();
    }

    private static String cacheKey(FileObject item, int size) {
        return item.getKey() + "#" + item.getLastModified() + "#" + item.getSize() + "#" + size;
    }

    /**
     * Puts a thumbnail already in memory into iconView and answers true; false when there is none
     * (the caller then shows the type icon).
     */
    public boolean loadIcon(FileObject item, ImageView iconView, View maskView) {
        Bitmap cached = memory.get(cacheKey(item, THUMBNAIL_SIZE));
        if (cached == null) {
            return false;
        }
        cancelLoad(iconView);
        iconView.setImageBitmap(cached);
        iconView.setTag(item.getKey());
        showMask(item, maskView);
        return true;
    }

    /** Loads the thumbnail of item into iconView; the view keeps what it shows until it arrives. */
    public void loadThumbnail(final FileObject item, final ImageView iconView, final View maskView) {
        if (loadIcon(item, iconView, maskView)) {
            return;
        }
        cancelLoad(iconView);
        final Object request = new Object();
        iconView.setTag(request);
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readThumbnail(item, THUMBNAIL_SIZE);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (iconView.getTag() != request) {
                            return;
                        }
                        synchronized (pending) {
                            pending.remove(iconView);
                        }
                        if (bitmap != null) {
                            iconView.setImageBitmap(bitmap);
                            showMask(item, maskView);
                        } else {
                            iconView.setImageDrawable(item.getIcon(context, false));
                        }
                        iconView.setTag(item.getKey());
                    }
                });
            }
        });
        synchronized (pending) {
            pending.put(iconView, future);
        }
    }

    /** Shows item's type icon. */
    public void loadDefaultIcon(FileObject item, ImageView iconView, View maskView) {
        cancelLoad(iconView);
        iconView.setImageDrawable(item.getIcon(context, false));
        iconView.setTag(item.getKey());
        if (maskView != null) {
            maskView.setVisibility(View.GONE);
        }
    }

    /** Loads the thumbnail of item (dimension pixels wide at most) as the dialog's icon. */
    public void loadIcon(final FileObject item, final AlertDialog dialog, final int dimension) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readThumbnail(item, Math.max(dimension, 1));
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            int height = Math.max(1, Math.round((float) bitmap.getHeight() * dimension / bitmap.getWidth()));
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dimension, height, true);
                            dialog.setIcon(new BitmapDrawable(context.getResources(), scaled));
                        }
                    }
                });
            }
        });
    }

    /** Drops the pending request of view, if any. */
    public void cancelLoad(Object view) {
        Future<?> future;
        synchronized (pending) {
            future = pending.remove(view);
        }
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Puts the app's icon into view, from memory or loaded in the background. */
    public void loadIcon(final AppItem app, final ImageView view) {
        if (tryLoadAppIcon(app, view)) {
            return;
        }
        cancelLoad(view);
        final Object request = new Object();
        view.setTag(request);
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = app.getIcon();
                if (icon != null) {
                    appIcons.put(app.getPackageName(), icon);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getTag() == request) {
                            view.setImageDrawable(icon);
                            view.setTag(app.getPackageName());
                        }
                    }
                });
            }
        });
        synchronized (pending) {
            pending.put(view, future);
        }
    }

    /** Same as loadIcon(AppItem, ImageView). */
    public void loadAppIcon(AppItem app, ImageView view) {
        loadIcon(app, view);
    }

    /** Puts the app's icon into view only when it is in memory; answers whether it was. */
    public boolean tryLoadAppIcon(AppItem app, ImageView view) {
        Drawable icon = appIcons.get(app.getPackageName());
        if (icon == null) {
            return false;
        }
        cancelLoad(view);
        view.setImageDrawable(icon);
        view.setTag(app.getPackageName());
        return true;
    }

    private static void showMask(FileObject item, View maskView) {
        if (maskView != null) {
            maskView.setVisibility(item.getCategory() == Category.VIDEO ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads and decodes the thumbnail stream of item, at most size pixels on the longer side,
     * turned as the EXIF orientation says. Null when there is none.
     */
    private Bitmap readThumbnail(FileObject item, int size) {
        String key = cacheKey(item, size);
        Bitmap cached = memory.get(key);
        if (cached != null) {
            return cached;
        }
        AbstractFileSystem fs = fileSystemOf(item);
        String thumbKey = fs.getThumbnail(item);
        if (thumbKey == null) {
            thumbKey = item.getKey();
        }
        byte[] bytes;
        InputStream in = fs.openStream(thumbKey, item.getPath());
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
        if (bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = degreesOf(fs.getOrientation(thumbKey, item.getPath()));
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        memory.put(key, bitmap);
        return bitmap;
    }

    /** EXIF orientation code to clockwise degrees. */
    private static int degreesOf(int orientation) {
        switch (orientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
