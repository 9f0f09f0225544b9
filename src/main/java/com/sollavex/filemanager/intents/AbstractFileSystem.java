/*
 * Shared base for storage backends: it holds the bound root and context, produces thumbnail
 * streams and runs a stack-driven search over listFiles. openThumbnail picks a path by file
 * extension. Images are copied into a local cache file. Videos have one frame decoded through a
 * MediaDataSource that reads via openInputStream. Two synchronized path sets keep state across
 * calls: paths whose thumbnail failed, which get null at once until clearFailedPaths runs, and
 * paths being copied, whose removal through removeInProgress stops the copy. Many capability
 * methods return fixed defaults that backends override.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.listener.ListActionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Base for storage backends. init must run before getIndex, getLocation or getRootPath, since
 * they all read root. It also keeps two per-instance path sets used by thumbnail loading.
 */
public abstract class AbstractFileSystem implements FileOperationListener {

    private StorageRoot root;
    /**
     * Set by init together with root; getContext returns null before that call.
     */
    private Context context;

    /**
     * Paths whose thumbnail attempt ended in null. The set is synchronized, so concurrent callers
     * can add, test and clear it without extra locking.
     */
    private Set<String> failedPaths = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Paths whose image copy is running. Each copy polls this set and stops once its path is gone,
     * which is how removeInProgress cancels it.
     */
    private Set<String> inProgress = Collections.synchronizedSet(new HashSet<String>());

    protected AbstractFileSystem() {
    }

    /**
     * Stream source over one file of this backend. Each openStreamAt reopens the file at the given
     * offset through openInputStream, so any offset can be read directly, matching isRandomAccess
     * returning true.
     */
    protected class FileDataSource extends StreamSource {
        FileObject file;

        FileDataSource(FileObject file) {
            this.file = file;
        }

        @Override
        public InputStream openStreamAt(long offset) throws FileSystemException {
            return openInputStream(file, offset);
        }

        public StorageRoot getRoot() {
            return AbstractFileSystem.this.getRoot();
        }

        @Override
        public boolean isRandomAccess() {
            return true;
        }
    }

    /**
     * Adapts a file to the platform MediaDataSource for frame extraction. No stream stays open
     * between calls, so close has nothing to release.
     */
    private static MediaDataSource createMediaDataSource(final AbstractFileSystem fs, final FileObject file) {
        return new MediaDataSource() {

            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                InputStream is = null;
                // Each read opens a fresh stream at position and closes it in finally. This costs
                // one open per call but keeps no state between random reads.
                try {
                    is = fs.openInputStream(file, position);
                    int readSize = 0;
                    int r;
                    // Loops because one read may return fewer bytes than asked. With size 4096 and
                    // reads of 1000 then 3096, readSize reaches 4096 and the loop ends.
                    while (true) {
                        r = is.read(buffer, offset + readSize, size - readSize);
                        // If the first read already hits end of stream, r is -1 and readSize 0, so
                        // -1 is returned as the end marker MediaDataSource expects.
                        if (r < 0)
                            break;
                        readSize += r;
                        if (readSize >= size)
                            break;
                    }
                    // nothing read: pass on the result of the last read
                    return readSize > 0 ? readSize : r;

                } catch (FileSystemException e) {
                    // The overridden readAt signature permits only IOException, so the backend
                    // error is rewrapped with its message.
                    throw new IOException(e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }

            @Override
            public long getSize() throws IOException {
                return file.getSize();
            }

            @Override
            public void close() throws IOException {
            }
        };
    }

    /**
     * Copies the image into its local cache file unless the cached copy is still valid, then opens
     * that local file. Any exception is printed and yields null, which openThumbnail then records
     * as a failure.
     */
    private InputStream openCachedImage(final String path) {
        try {
            FileObject file = getFile(path);

            File fileOnCache = file.toFile();

            // only one thread checks and copies a given path at a time
            synchronized (path.intern()) {
                if (FileUtils.isCacheValid(fileOnCache, file)) {
                    // A valid copy is reused after FileUtils.touchFile, and no data is copied.
                    FileUtils.touchFile(fileOnCache);
                } else {
                    // Registered before the copy starts, so the cancel signal below stays false
                    // until someone removes the path.
                    inProgress.add(path);
                    try {
                        StreamUtils.copyToFile(openInputStream(file, 0),
                                fileOnCache,
                                file.getSize(),
                                new CancelSignal() {
                                    public boolean isCancelled() {
                                        return !inProgress.contains(path);
                                    }
                                });
                    } finally {
                        // Removed in finally, so a failed copy leaves no entry behind and a later
                        // call for the same path starts fresh.
                        inProgress.remove(path);
                    }
                }
            }
            return new FileInputStream(fileOnCache);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns one decoded video frame into an in-memory PNG stream. A missing frame or a backend
     * error gives null.
     */
    private InputStream openVideoFrame(String path) {
        try {
            MediaDataSource ds = createMediaDataSource(this, getFile(path));
            Bitmap bitmap = DisplayUtils.loadVideoFrame(ds, 512);
            if (bitmap == null) {
                return null;
            } else {
                // 32 KiB is only the starting capacity; the stream grows as the PNG needs.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
                // PNG is lossless, so the quality argument 0 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }
        } catch (FileSystemException e) {
            return null;
        }
    }

    /**
     * Returns a thumbnail stream for path, or null. The backend must be thumbnail-capable. A path
     * that already failed is refused without any I/O until clearFailedPaths empties the set.
     */
    public InputStream openThumbnail(String type, final String path) {
        if (!isThumbnailCapable()) {
            return null;
        }

        // return quickly on cached failure
        if (failedPaths.contains(path)) {
            return null;
        }

        InputStream is = null;

        // The branch is chosen from the lower-case extension alone, not from the file content.
        Category ft = FileTypes.getFileType(PathUtils.getLowerCaseExtensionQuiet(path));
        if (ft == Category.IMAGE) {
            is = openCachedImage(path);
        } else if (ft == Category.VIDEO) {
            if (AppSettings.isVideoThumbnailEnabled())
                is = openVideoFrame(path);
            else {
                Logger2.debug("not reachable");
            }
        } else {
            Logger2.trace();
        }

        // Every null outcome is remembered, including other categories and disabled video
        // thumbnails. If video thumbnails are turned on later, clearFailedPaths must run before
        // those paths are tried again.
        if (is == null) {
            failedPaths.add(path);
        }
        return is;
    }

    public StreamSource createSource(FileObject file) {
        return new FileDataSource(file);
    }

    public int getIndex() {
        return root.getIndex();
    }

    public StorageLocation getLocation() {
        return root.getLocation();
    }

    public StorageRoot getRoot() {
        return root;
    }

    public String getRootPath() {
        return root.getRootPath();
    }

    public void init(Context context, StorageRoot root) {
        this.context = context;
        this.root = root;
    }

    public void removeInProgress(String path) {
        inProgress.remove(path);
    }

    /**
     * Writes zero bytes through writeFile. Returns false if the entry already exists or the write
     * throws either exception type.
     */
    protected boolean createEmptyFile(FileObject dest) {
        if (dest.exists())
            return false;

        try {
            writeFile(dest, StreamUtils.fromBytes(new byte[0]), dest.getMimeType(), 0, null, true, null, null);
            return true;
        } catch (FileSystemException e) {
            e.printStackTrace();
        } catch (PlainException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Background job at HIGH priority that only trims the cache, and only on thumbnail-capable
     * systems; its result is always null.
     */
    protected static class PreloadTask extends BackgroundTask<Long, Long, Long> {
        AbstractFileSystem fs;

        public PreloadTask(AbstractFileSystem fs) {
            super(BackgroundTask.TaskPriority.HIGH);
            this.fs = fs;
        }

        @Override
        protected Long doInBackground(Long... params) {
            if (fs.isThumbnailCapable()) {
                fs.trimCache();
            }
            return null;
        }
    }

    abstract void search(FileObject dir, String query, boolean showHidden, ListActionListener listener, CancelSignal c) throws FileSystemException;

    public ByteRange getStorageSpace() throws FileSystemException {
        return null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts connecting with null for connect's first two arguments and reports the outcome
     * through callback.
     */
    public void connectAsync(TaskCallback callback) {
        this.connect(null, null, callback);
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean supportsDirectoryMove() {
        return false;
    }

    public boolean isAccessible(FileObject d) {
        return true;
    }

    public boolean isRestricted() {
        return false;
    }

    public void clearFailedPaths() {
        failedPaths.clear();
    }

    //
    // Answers a backend overrides where it differs.
    //

    public boolean isLocal() {
        return false;
    }

    public boolean isRemote() {
        return false;
    }

    /** Entries are views of another store (document providers, libraries). */
    public boolean isVirtual() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    /** Whether a new folder may be made inside dir. */
    public boolean isReadable(FileObject dir) {
        return !isReadOnly();
    }

    public boolean canEditFile(FileObject file) {
        return !isReadOnly();
    }

    public boolean supportsUpload() {
        return false;
    }

    public boolean supportsDocumentTree() {
        return false;
    }

    /** Whether its work may go on while no screen shows it. */
    public boolean supportsBackground() {
        return true;
    }

    public boolean isThumbnailCapable() {
        return false;
    }

    /** Drops cached copies that are no longer needed (thumbnail-capable systems). */
    public void trimCache() {
    }

    /** Name order of this backend: case-insensitive unless a subclass knows better. */
    public int compareNames(String name1, String name2) {
        return name1.compareToIgnoreCase(name2);
    }

    public String getMimeType(FileObject file) {
        return file == null ? null : file.getMimeType();
    }

    /** EXIF orientation of the thumbnail for key/path, -1 when unknown. */
    public int getOrientation(String key, String path) {
        return -1;
    }

    /** Path or address a thumbnail is made from, or null. */
    public String getThumbnail(FileObject file) {
        return null;
    }

    /** The thumbnail stream of path; key is the entry's key. */
    public InputStream openStream(String key, String path) {
        // Delegates to openThumbnail, passing key as its type argument.
        return openThumbnail(key, path);
    }

    /** Key under which a listing of dir is cached. */
    public String getCacheKey(FileObject dir) {
        return dir == null ? null : dir.getKey();
    }

    /** Short description of an entry for the list (size or child count). */
    public String getSummary(FileObject file) {
        return file.getSizeText(false);
    }

    public FileMetadata createFileMetadata() throws FileSystemException {
        throw new FileSystemException("no metadata");
    }

    /** The home folder of the account; the default one unless the backend keeps another. */
    public String getHost() {
        // Without overrides this ends at getRootPath, which reads root, so init must have run
        // first.
        return getDefaultHost();
    }

    /** The home folder used when the account names none: the root path. */
    public String getDefaultHost() {
        return getRootPath();
    }

    public boolean isConnected() {
        return true;
    }

    public void disconnect() {
    }

    public boolean isAccessGranted() {
        return true;
    }

    public void revokeAccess() {
    }

    /** Frees what the system holds; called when no one uses its FileStorage any more. */
    public void release() {
    }


    /**
     * Depth-first search from dir using an explicit stack instead of recursion. It stops when c is
     * cancelled, which is checked once per popped directory, or when a listing is null. A
     * FileSystemException on one directory is printed, and the search goes on with the next.
     */
    void searchRecursive(FileObject dir, String id, boolean b, ListActionListener listener, CancelSignal c) {

        Stack<FileObject> stack = new Stack<FileObject>();
        stack.push(dir);

        // depth first search
        while (!stack.isEmpty()) {
            dir = stack.pop();
            if (c.isCancelled())
                return;
            try {
                // use the list cache where the location allows it
                List<FileObject> items;
                // For pinned or usable locations a cached listing is reused. On a miss the fresh
                // listing is stored, so the next search of that directory skips listFiles.
                if (StorageLocation.isPinnedOrUsable(dir.getLocation(), dir)) {
                    items = FileListCache.getInstance().getFiles(dir);
                    if (items == null) {
                        items = listFiles(dir);
                        FileListCache.getInstance().putFiles(dir, items);
                    }
                } else {
                    items = listFiles(dir);
                }
                // A null listing ends the whole search, not just this branch, and onChildren gets
                // no final call.
                if (items == null) {
                    return;
                }
                // filter and push to the stack
                Strings sortOrder = Strings.toSortOrder("Search");
                List<FileObject> sorted = FileUtils.sortItems(items, sortOrder);
                boolean hidden = FileUtils.showHidden(dir);
                // Two filters run over the same sorted list. filtered matches id and is reported.
                // all uses a null query and keeps every visible entry, so subdirectories are
                // descended even when their names don't match.
                List<FileObject> filtered = FileUtils.filterItems(sorted, id, b, hidden);
                List<FileObject> all = FileUtils.filterItems(sorted, null, b, hidden);

                // Directories are pushed in sorted order, so the last one in that order is popped
                // and searched first.
                for (FileObject child : all) {
                    if (child.isDirectory()) {
                        stack.push(child);
                    }
                }
                // The second argument is true only when no directory is left on the stack, which
                // marks the last batch of results.
                listener.onChildren(filtered, stack.isEmpty());
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }
    }

}
