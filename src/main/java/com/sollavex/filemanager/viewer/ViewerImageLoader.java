/*
 * Loads the picture for one viewer item on a high-priority background executor, extending the
 * photo library's bitmap loader. loadInBackground keeps the file storage acquired for the whole
 * load, turns the source path into a URI and picks a route by the extension's category: images go
 * to loadImage and videos to loadVideoFrame. loadImage reads bytes through FileInputStreamSource,
 * which opens the item via the shared storage, or through a content resolver stream. It retries
 * once at a smaller size after a status-2 result and wraps local GIFs in AnimatedGifDrawable.
 * Status 0 marks a usable result and status 1 an error whose cause is stored in the result.
 */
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

import androidx.appcompat.graphics.drawable.DrawableWrapper;

import com.android.ex.photo.PhotoViewController;
import com.android.ex.photo.loaders.PhotoBitmapLoader;
import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.android.ex.photo.util.ImageUtils;
import com.android.ex.photo.util.ImageUtils.InputStreamFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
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

public class ViewerImageLoader extends PhotoBitmapLoader {
    private static final Logger LOG = AppLogger.getClassLogger(ViewerImageLoader.class);

    private String sourcePath;
    private boolean isLocalPath;
    private FileObject fileInfo;
    private boolean cacheEnabled;
    private FileStorage fileOperator;

    /**
     * The caller's cacheEnabled flag decides whether non-local image streams are kept as the
     * result's source, but it is forced off whenever DeviceCapabilities.isRestricted() reports
     * true.
     */
    public ViewerImageLoader(Context context, FileStorage fileOperator, FileObject item, String sourcePath,
            boolean isLocalPath, boolean cacheEnabled) {
        super(context, ExecutorFactory.forPriority(BackgroundTask.TaskPriority.HIGH), sourcePath);
        this.sourcePath = sourcePath;
        this.isLocalPath = isLocalPath;
        this.fileInfo = item;
        this.fileOperator = fileOperator;
        this.cacheEnabled = cacheEnabled;
        if (DeviceCapabilities.isRestricted()) {
            this.cacheEnabled = false;
        }
    }

    /**
     * Every return, the early ones included, passes through the finally that releases
     * fileOperator, so acquire and release stay paired. A null context or source path gives an
     * empty result with no bitmap.
     */
    @Override
    public BitmapResult loadInBackground() throws IOException {
        BitmapResult imageResult = new BitmapResult();
        final Context context = getContext();
        fileOperator.acquire();
        try {
            if (context == null || sourcePath == null) {
                return imageResult;
            }
            try {
                final Uri imageUri;
                if (isLocalPath) {
                    File file = LocalFileResolver.resolveFile(getContext(), sourcePath);
                    // A local path that resolves to no file gives a 1x1 fully transparent bitmap
                    // with status 0 rather than an error result.
                    if (file == null) {
                        imageResult.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        imageResult.bitmap.eraseColor(0);
                        imageResult.status = 0;
                        return imageResult;
                    }
                    // Local paths become a direct file URI; any other path is parsed as given, so
                    // its scheme later selects the storage location.
                    imageUri = FileIntent.getDirectFileUri(file);
                } else {
                    imageUri = Uri.parse(sourcePath);
                }

                // The category comes only from the lowercased extension of the URI path; an
                // extension FileTypes does not class as image or video falls through to the
                // generic loadImage branch.
                final Category type = FileTypes.getFileType(
                        PathUtils.getLowerCaseExtensionQuiet(imageUri.getPath()));
                if (Category.IMAGE == type) {
                    String scheme = imageUri.getScheme();
                    boolean localOnly = StorageLocation.isLocalOnly(StorageLocation.findByKeySynchronized(scheme));
                    boolean animatedImage = isAnimatedImage(sourcePath);
                    // File URIs, and local-only locations when the name is not .gif or .webp, are
                    // read straight from the URI; animated formats on other schemes go on to get a
                    // direct file URI from the item.
                    if ("file".equals(scheme) || (localOnly && !animatedImage)) {
                        return loadImage(imageUri, isLocalPath);
                    }

                    final FileObject item = fileInfo;
                    if (item == null) {
                        return loadImage(imageUri, isLocalPath);
                    }

                    // Provider-backed items are cast to LocalFileInfo and loaded from the direct
                    // URI of their underlying file.
                    if (FileUtils.isProviderBacked(item)) {
                        Uri uri = FileIntent.getDirectFileUri(((LocalFileInfo) item).getFileObject());
                        return loadImage(uri, isLocalPath);
                    }

                    // Other items are read from item.toFile(); when that file is not directly
                    // accessible, it is first downloaded to that same path if the storage and item
                    // share a file system.
                    File file = item.toFile();
                    boolean isAccessible = FileUtils.isDirectlyAccessible(file, item);
                    if (!isAccessible) {
                        if (fileOperator.getFileSystem() != item.getFileSystem()) {
                            ErrorReport r = CrashReporter.getInstance();
                            String msg = "IMAGE VIEWER LOCATION ERROR";
                            r.setTitle(msg);
                            // The report detail holds both file system indexes as "storage:item",
                            // and loading still goes on from the same path.
                            msg = fileOperator.getFileSystem().getIndex() + ":" + item.getFileSystem().getIndex();
                            r.addDetail(msg);
                            r.send();
                        } else {
                            try {
                                // Download failures are swallowed, so loadImage below runs whether
                                // or not the file arrived.
                                fileOperator.download(item, file, null, null);
                            } catch (FileSystemException | PlainException e) {
                            }
                        }
                    }

                    Uri uri = FileIntent.getDirectFileUri(file);
                    return loadImage(uri, isLocalPath);

                } else if (Category.VIDEO == type) {
                    // isVideo is set after loadVideoFrame returns, error results included.
                    imageResult = loadVideoFrame(imageUri);
                    imageResult.isVideo = true;
                } else {
                    imageResult = loadImage(imageUri, isLocalPath);
                }
            } catch (UnsupportedOperationException e) {
                imageResult.status = 1;
                imageResult.error = e;
            }
        } finally {
            fileOperator.release();
        }
        return imageResult;
    }

    @Override
    protected void onReleaseResources(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof AnimatedGifDrawable) {
                ((AnimatedGifDrawable) drawable).recycle();
            }
        }
    }

    /**
     * Judges by extension alone, so a still WebP is treated the same as an animated one.
     */
    boolean isAnimatedImage(String uri) {
        String ext = PathUtils.getLowerCaseExtensionQuiet(uri);
        return "gif".equals(ext) || "webp".equals(ext);
    }

    /**
     * A scheme that names a StorageLocation is read through the storage and needs fileInfo; any
     * other scheme uses a content resolver stream. cache is true only for non-local paths with
     * caching enabled, and for storage schemes also only on local-only locations.
     */
    BitmapResult loadImage(Uri imageURI, boolean isLocalPath) {
        BitmapResult imageResult;
        ContentResolver resolver = getContext().getContentResolver();
        boolean cache = false;
        StorageLocation location;
        InputStreamFactory is;
        String scheme = imageURI.getScheme();
        String ext = PathUtils.getLowerCaseExtensionQuiet(imageURI.getPath());

        if ((location = StorageLocation.findByKey(scheme)) != null) {
            // A storage-scheme URI cannot be opened without fileInfo, so a null item becomes a
            // status 1 result here instead of a failing stream later.
            if (fileInfo == null) {
                Logger2.logError("FILE INO == null in load image uri :" + imageURI);
                imageResult = new BitmapResult();
                imageResult.status = 1;
                imageResult.error = new Exception("FILE INO == null in load image");
                return imageResult;
            }
            is = new FileInputStreamSource(fileOperator, fileInfo);
            if (!isLocalPath && StorageLocation.isLocalOnly(location) && cacheEnabled) {
                cache = true;
            }
        } else {
            is = ImageUtils.createInputStreamFactory(resolver, imageURI);
            if (!isLocalPath && cacheEnabled) {
                cache = true;
            }
        }

        // cache is passed negated as the third argument; when cache is true the stream factory is
        // kept as the result's source so the same item can be reopened.
        imageResult = ImageUtils.createLocalBitmap(is, PhotoViewController.sMaxPhotoSize, !cache);

        if (cache) {
            imageResult.source = is;
        } else if (cacheEnabled) {
        }

        // Animation is built only for file-scheme URIs ending in .gif, and only when caching was
        // chosen or a still bitmap decoded. submit().get() blocks this background thread until
        // Glide finishes. On any failure the still bitmap result is returned unchanged.
        if ("file".equals(scheme)) {
            if ((cache || imageResult.bitmap != null) && "gif".equalsIgnoreCase(ext)) {
                try {
                    // Glide caches every form on disk but skips its memory cache, and the decoded
                    // GIF is set to loop forever.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true);
                    RequestBuilder<GifDrawable> drawable = Glide.with(getContext()).asGif();
                    drawable.load(new File(imageURI.getPath()));
                    drawable.apply(options);
                    GifDrawable gifDrawable = drawable.submit().get();
                    gifDrawable.setLoopCount(GifDrawable.LOOP_FOREVER);
                    imageResult.drawable = new AnimatedGifDrawable(getContext(), gifDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Decoded bitmaps are tagged with the default mdpi density. Status 2 with no bitmap is
        // logged as a likely out-of-memory case and retried once with a smaller limit.
        if (imageResult.bitmap != null) {
            imageResult.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } else if (imageResult.status == 2) {
            LOG.severe("Error loading bitmap : It could be OutOfMemoryError");
            // Integer math gives 80% of the limit; for example, a limit of 2048 gives 2048 * 8 /
            // 10 = 1638.
            int scale = PhotoViewController.sMaxPhotoSize * 8 / 10;
            imageResult = ImageUtils.createLocalBitmap(is, scale, !cache);
            if (cache) {
                imageResult.source = is;
            }
            if (imageResult.bitmap != null) {
                LOG.severe("Bitmap reloaded : " + imageResult.bitmap.getWidth() + "/" + imageResult.bitmap.getHeight());
                imageResult.bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            }
        }
        return imageResult;
    }

    /**
     * Picks the retriever's data source in this order: the item URI for provider-backed items, the
     * raw path for file URIs or browsable locations, then a read-only SAF descriptor when document
     * trees are supported. If none fits, status 1 is returned with an error noting whether
     * fileInfo was null.
     */
    BitmapResult loadVideoFrame(final Uri imageUri) throws IOException {
        final BitmapResult result = new BitmapResult();
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            final FileObject file = fileInfo;
            final StorageLocation location = StorageLocation.findByKeySynchronized(imageUri.getScheme());
            if (FileUtils.isProviderBacked(file)) {
                Uri itemUri = FileIntent.getItemUri(file);
                retriever.setDataSource(getContext(), itemUri);

            } else if ("file".equals(imageUri.getScheme()) || StorageLocation.isBrowsable(location)) {
                retriever.setDataSource(imageUri.getPath());

            } else if (AppSettings.isDocumentTreeSupported() && FileUtils.isSafAccessible(file)) {
                Uri docUri = SafUtils.getDocumentUri(file);
                pfd = SafUtils.openDescriptor(getContext(), docUri, "r");
                retriever.setDataSource(pfd.getFileDescriptor());

            } else {
                Logger2.logInvalidInfo();
                result.status = 1;
                result.error = new Exception("Invalid fileinfo : isNull=" + (file == null));
                return result;
            }
            // Get thumbnail
            Bitmap frame = retriever.getFrameAtTime(-1);
            result.size = new Point(frame.getWidth(), frame.getHeight());
            result.bitmap = frame;
            result.status = 0;
            // Set video frames to mdpi density
            frame.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } catch (FileSystemException e) {
            result.status = 1;
            result.error = e;
        } catch (IllegalArgumentException e) {
            result.status = 1;
            result.error = e;
        } catch (RuntimeException e) {
            result.status = 1;
            result.error = e;
        } finally {
            // The retriever and any SAF descriptor are freed on every path, and failures while
            // freeing them are ignored.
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
     * Wraps a Glide GifDrawable and reports its intrinsic size scaled from mdpi to the screen
     * density. After recycle() it draws nothing. Null pointer failures in draw are sent to the
     * crash reporter, while those in start and stop are dropped.
     */
    public static class AnimatedGifDrawable extends DrawableWrapper implements Animatable {

        GifDrawable frameLoader;

        /**
         * Set by recycle(); from then on draw returns without touching the wrapped drawable.
         */
        boolean recycled = false;

        /**
         * width and height are computed once in the constructor and do not follow later density
         * changes.
         */
        int width;

        int height;

        public AnimatedGifDrawable(Context context, GifDrawable frameLoader) {
            super(frameLoader);
            this.frameLoader = frameLoader;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            width = scaleDimension(this.frameLoader.getIntrinsicWidth(), DisplayMetrics.DENSITY_DEFAULT,
                    dm.densityDpi);
            height = scaleDimension(this.frameLoader.getIntrinsicHeight(), DisplayMetrics.DENSITY_DEFAULT,
                    dm.densityDpi);
        }

        private static int scaleDimension(final int dim, final int oldDensity, final int newDensity) {
            if ((oldDensity != 0) && (newDensity != 0) && (oldDensity != newDensity)) {
                // Rounds to the nearest pixel by adding half the old density before dividing; for
                // example, a 100-pixel GIF going from density 160 to 480 dpi gives (100 * 480 +
                // 80) / 160 = 48080 / 160 = 300. Equal or zero densities return dim unchanged.
                return (dim * newDensity + (oldDensity >> 1)) / oldDensity;
            }
            return dim;
        }

        public void recycle() {
            recycled = true;
            frameLoader.recycle();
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
     * Opens a new stream from the item through the shared storage on each call, so the
     * smaller-size retry in loadImage gets a fresh stream. A disconnected storage or a
     * FileSystemException surfaces as IOException, which carries the storage's file system index
     * or the original cause.
     */
    private static class FileInputStreamSource implements InputStreamFactory {

        protected final FileObject fileInfo;

        protected final FileStorage fileOperator;

        public FileInputStreamSource(FileStorage fileOperator, FileObject fileInfo) {
            this.fileInfo = fileInfo;
            this.fileOperator = fileOperator;
        }

        @Override
        public InputStream createInputStream() throws IOException {
            if (!fileOperator.isConnected()) {
                throw new IOException("File operator is not connected : " + fileOperator.getFileSystem().getIndex());
            }
            try {
                return fileOperator.openInputStream(fileInfo, 0);
            } catch (FileSystemException e) {
                throw new IOException(e);
            }
        }

    }

}
