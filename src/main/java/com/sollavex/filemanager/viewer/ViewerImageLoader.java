package com.sollavex.filemanager.viewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.android.ex.photo.e_2;
import com.android.ex.photo.i.c_2;
import com.android.ex.photo.i.d_2.a;
import com.android.ex.photo.k.b_2;
import com.android.ex.photo.k.b_2.d_2;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.SafUtils;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.DeviceCapabilities;
import com.sollavex.filemanager.storage.LocalFileResolver;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.ExecutorFactory;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Loads the image, GIF or video frame for one viewer page from a local path or a URI, and holds
 * the storage lock while doing it.
 */
public class ViewerImageLoader extends c_2 {
    private static final Logger LOG = AppLogger.getClassLogger(ViewerImageLoader.class);

    private String sourcePath;
    private boolean isLocalPath;
    private FileObject fileInfo;
    private boolean cacheEnabled;
    private FileStorage fileOperator;

    public ViewerImageLoader(Context context, FileStorage fileOperator, FileObject item, String sourcePath,
            boolean isLocalPath, boolean cacheEnabled) {
        super(context, ExecutorFactory.forPriority(BackgroundTask.TaskPriority.HIGH), sourcePath);
        this.sourcePath = sourcePath;
        this.isLocalPath = isLocalPath;
        this.fileInfo = item;
        this.fileOperator = fileOperator;
        this.cacheEnabled = cacheEnabled;
        // Restricted devices never cache, whatever the caller passed.
        if (DeviceCapabilities.isRestricted()) {
            this.cacheEnabled = false;
        }
    }

    @Override
    public a G() throws IOException {
        a imageResult = new a();
        final Context context = j();
        // Every path below, including the early returns, reaches the release in the finally block,
        // so acquire and release stay paired.
        fileOperator.acquire();
        try {
            // With no context or path, an empty result is returned rather than throwing.
            if (context == null || sourcePath == null) {
                return imageResult;
            }
            try {
                final Uri imageUri;
                if (isLocalPath) {
                    File file = LocalFileResolver.resolveFile(j(), sourcePath);
                    if (file == null) {
                        // A local path that no longer resolves gets a 1x1 fully transparent
                        // bitmap, with e set to 0, instead of an error.
                        imageResult.c = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        imageResult.c.eraseColor(0);
                        imageResult.e = 0;
                        return imageResult;
                    }
                    imageUri = FileIntent.getDirectFileUri(file);
                } else {
                    imageUri = Uri.parse(sourcePath);
                }

                final Category type = FileTypes.getFileType(
                        PathUtils.getLowerCaseExtensionQuiet(imageUri.getPath()));
                if (Category.IMAGE == type) {
                    String scheme = imageUri.getScheme();
                    boolean localOnly = StorageLocation.isLocalOnly(StorageLocation.findByKeySynchronized(scheme));
                    boolean animatedImage = isAnimatedImage(sourcePath);
                    // Animated images on local-only locations skip this shortcut. They go through
                    // the item's file URI so that loadImage sees the "file" scheme, which its GIF
                    // branch needs.
                    if ("file".equals(scheme) || (localOnly && !animatedImage)) {
                        return loadImage(imageUri, isLocalPath);
                    }

                    final FileObject item = fileInfo;
                    if (item == null) {
                        return loadImage(imageUri, isLocalPath);
                    }

                    if (FileUtils.isProviderBacked(item)) {
                        Uri uri = FileIntent.getDirectFileUri(((LocalFileInfo) item).getFileObject());
                        return loadImage(uri, isLocalPath);
                    }

                    File file = item.toFile();
                    boolean isAccessible = FileUtils.isDirectlyAccessible(file, item);
                    // Load from the file URI even if this check fails. A storage mismatch is only
                    // reported, and a sync failure is ignored.
                    if (!isAccessible) {
                        if (fileOperator.getFileSystem() != item.getStorage()) {
                            ErrorReport r = CrashReporter.getInstance();
                            String msg = "IMAGE VIEWER LOCATION ERROR";
                            r.setTitle(msg);
                            msg = fileOperator.getFileSystem().getId() + ":" + item.getStorage().getId();
                            r.addDetail(msg);
                            r.send();
                        } else {
                            try {
                                fileOperator.syncFileInfo(item, file, null, null);
                            } catch (FileSystemException | PlainException e) {
                            }
                        }
                    }

                    Uri uri = FileIntent.getDirectFileUri(file);
                    return loadImage(uri, isLocalPath);

                } else if (Category.VIDEO == type) {
                    imageResult = loadVideoFrame(imageUri);
                    imageResult.g = true;
                } else {
                    imageResult = loadImage(imageUri, isLocalPath);
                }
            } catch (UnsupportedOperationException e) {
                imageResult.e = 1;
                imageResult.h = e;
            }
        } finally {
            fileOperator.release();
        }
        return imageResult;
    }

    @Override
    protected void N(Drawable drawable) {
        // Only AnimatedGifDrawable is recycled here. Other drawables are left alone.
        if (drawable != null) {
            if (drawable instanceof AnimatedGifDrawable) {
                ((AnimatedGifDrawable) drawable).recycle();
            }
        }
    }

    /**
     * This goes by extension alone, so a static WebP counts as animated too.
     */
    boolean isAnimatedImage(String uri) {
        String ext = PathUtils.getLowerCaseExtensionQuiet(uri);
        return "gif".equals(ext) || "webp".equals(ext);
    }

    a loadImage(Uri imageURI, boolean isLocalPath) {
        a imageResult;
        ContentResolver resolver = j().getContentResolver();
        boolean cache = false;
        StorageLocation location;
        d_2 is;
        String scheme = imageURI.getScheme();
        String ext = PathUtils.getLowerCaseExtensionQuiet(imageURI.getPath());

        // A scheme that names a known storage location is read through the file operator and needs
        // fileInfo. Other URIs are opened through the content resolver.
        if ((location = StorageLocation.findByKey(scheme)) != null) {
            if (fileInfo == null) {
                Logger2.logError("FILE INO == null in load image uri :" + imageURI);
                imageResult = new a();
                imageResult.e = 1;
                imageResult.h = new Exception("FILE INO == null in load image");
                return imageResult;
            }
            is = new FileInputStreamSource(fileOperator, fileInfo);
            // Caching applies only to remote paths on local-only locations while caching is
            // enabled.
            if (!isLocalPath && StorageLocation.isLocalOnly(location) && cacheEnabled) {
                cache = true;
            }
        } else {
            is = b_2.b(resolver, imageURI);
            if (!isLocalPath && cacheEnabled) {
                cache = true;
            }
        }

        imageResult = b_2.c(is, e_2.x0, !cache);

        // The stream source is kept on the result only when caching.
        if (cache) {
            imageResult.f = is;
        } else if (cacheEnabled) {
        }

        if ("file".equals(scheme)) {
            // GIFs are decoded only from plain file paths, and this blocks on get() until decoding
            // ends. Any failure keeps the static result already loaded.
            if ((cache || imageResult.c != null) && "gif".equalsIgnoreCase(ext)) {
                try {
                    d.c.a.r.f_2 options = new d.c.a.r.f_2()
                            .g(d.c.a.n.o.h_2.a_4)
                            .U(true);
                    d.c.a.i_2<d.c.a.n.q.g.c_2> drawable = d.c.a.c_2.r(j()).k();
                    drawable.i(new File(imageURI.getPath()));
                    drawable.b(options);
                    d.c.a.n.q.g.c_2 gifDrawable = drawable.o().get();
                    gifDrawable.l(-1);
                    imageResult.b = new AnimatedGifDrawable(j(), gifDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (imageResult.c != null) {
            // Marking the bitmap as mdpi (160 dpi) makes Android scale it to the screen density
            // when drawing.
            imageResult.c.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } else if (imageResult.e == 2) {
            LOG.severe("Error loading bitmap : It could be OutOfMemoryError");
            // There is one retry with 80% of the usual limit, using integer math. For example,
            // 1000 gives 800 and 1001 gives 800.
            int scale = e_2.x0 * 8 / 10;
            imageResult = b_2.c(is, scale, !cache);
            if (cache) {
                imageResult.f = is;
            }
            if (imageResult.c != null) {
                LOG.severe("Bitmap reloaded : " + imageResult.c.getWidth() + "/" + imageResult.c.getHeight());
                imageResult.c.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            }
        }
        return imageResult;
    }

    a loadVideoFrame(final Uri imageUri) throws IOException {
        final a result = new a();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            final FileObject file = fileInfo;
            final StorageLocation location = StorageLocation.findByKeySynchronized(imageUri.getScheme());
            // Sources are tried in order: provider URI, direct path, then a SAF descriptor. If
            // none apply, an error result is returned.
            if (FileUtils.isProviderBacked(file)) {
                Uri itemUri = FileIntent.getItemUri(file);
                retriever.setDataSource(j(), itemUri);

            } else if ("file".equals(imageUri.getScheme()) || StorageLocation.isBrowsable(location)) {
                retriever.setDataSource(imageUri.getPath());

            } else if (AppSettings.isSafEnabled() && FileUtils.isSafAccessible(file)) {
                Uri docUri = SafUtils.getDocumentUri(file);
                pfd = SafUtils.openDescriptor(j(), docUri, "r");
                retriever.setDataSource(pfd.getFileDescriptor());

            } else {
                Logger2.logInvalidInfo();
                result.e = 1;
                result.h = new Exception("Invalid fileinfo : isNull=" + (file == null));
                return result;
            }
            // Get thumbnail
            Bitmap frame = retriever.getFrameAtTime(-1);
            result.a = new Point(frame.getWidth(), frame.getHeight());
            result.c = frame;
            result.e = 0;
            // Set video frames to mdpi density
            frame.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } catch (FileSystemException e) {
            result.e = 1;
            result.h = e;
        } catch (IllegalArgumentException e) {
            result.e = 1;
            result.h = e;
        } catch (RuntimeException e) {
            result.e = 1;
            result.h = e;
        } finally {
            // The retriever and descriptor are always released. Errors while closing are ignored
            // so that they don't replace the result.
            try {
                retriever.release();
            } catch (RuntimeException e) {
                // Do nothing.
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
        return result;
    }

    /**
     * Wraps a GIF drawable and reports its size scaled from mdpi to the screen density, matching
     * the density of static bitmaps.
     */
    public static class AnimatedGifDrawable extends c.a.l.a.c_2 implements Animatable {

        d.c.a.n.q.g.c_2 frameLoader;

        boolean recycled = false;

        int width;

        int height;

        public AnimatedGifDrawable(Context context, d.c.a.n.q.g.c_2 frameLoader) {
            super(frameLoader);
            this.frameLoader = frameLoader;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            width = scaleDimension(this.frameLoader.getIntrinsicWidth(), DisplayMetrics.DENSITY_DEFAULT,
                    dm.densityDpi);
            height = scaleDimension(this.frameLoader.getIntrinsicHeight(), DisplayMetrics.DENSITY_DEFAULT,
                    dm.densityDpi);
        }

        /**
         * Rounds to the nearest pixel. For example, 33 at 160→240 gives (7920 + 80) / 160 = 50.
         * Zero or equal densities return dim unchanged.
         */
        private static int scaleDimension(final int dim, final int oldDensity, final int newDensity) {
            if ((oldDensity != 0) && (newDensity != 0) && (oldDensity != newDensity)) {
                return (dim * newDensity + (oldDensity >> 1)) / oldDensity;
            }
            return dim;
        }

        /**
         * Once recycled, draw becomes a no-op so that released frames are never drawn.
         */
        public void recycle() {
            recycled = true;
            frameLoader.i();
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public void draw(Canvas canvas) {
            if (recycled) {
                return;
            }
            try {
                super.draw(canvas);
            } catch (NullPointerException e) {
                ErrorReport report = CrashReporter.getInstance();
                String msg = "GifDrawable FrameLoader Null";
                report.setMessage(msg);
                report.setCause(e);
                report.send();
            }
        }

        @Override
        public boolean isRunning() {
            return frameLoader.isRunning();
        }

        @Override
        public void start() {
            // A NullPointerException from start or stop is ignored, so these calls never throw.
            try {
                frameLoader.start();
            } catch (NullPointerException e) {
            }
        }

        @Override
        public void stop() {
            try {
                frameLoader.stop();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Opens the item through the file operator and exposes failures only as IOException.
     */
    private static class FileInputStreamSource implements d_2 {

        protected final FileObject fileInfo;

        protected final FileStorage fileOperator;

        public FileInputStreamSource(FileStorage fileOperator, FileObject fileInfo) {
            this.fileInfo = fileInfo;
            this.fileOperator = fileOperator;
        }

        @Override
        public InputStream createInputStream() throws IOException {
            // Fails fast with the file system id when the operator is disconnected.
            if (!fileOperator.isConnected()) {
                throw new IOException("File operator is not connected : " + fileOperator.getFileSystem().getId());
            }
            try {
                return fileOperator.openStream(fileInfo, 0);
            } catch (FileSystemException e) {
                throw new IOException(e);
            }
        }

    }

}
