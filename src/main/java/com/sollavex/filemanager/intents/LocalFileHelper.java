/*
 * Provides the local-disk file system: it lists, reads, writes, moves, creates and deletes entries
 * on device storage. For each operation it picks one of three routes: plain java.io or java.nio
 * calls, Storage Access Framework calls through SafUtils when scoped storage leaves a root not
 * directly writable, or RootAccess helpers for the system location. Successful changes queue media
 * scans in a list plus a path-keyed map guarded by one lock, and flushPendingScans later drains
 * that queue into ScanService intents in size-bounded batches. Preview streams come from
 * MediaStore thumbnail and album-art lookups, with the file itself or a generated bitmap as
 * fallback. Listings mark entries named in a folder's .hidden file as hidden; markHiddenEntry and
 * removeHiddenEntry edit that file, usually through HiddenEntryTask off the main thread.
 */
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.error.FlaggedException;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.InvalidArgumentException;
import com.sollavex.filemanager.error.LookupException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.error.QuotaException;
import com.sollavex.filemanager.error.ServerException;
import com.sollavex.filemanager.io.Streams;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.service.PendingScan;
import com.sollavex.filemanager.service.ScanService;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.DeviceCapabilities;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class LocalFileHelper extends AbstractFileSystem {

    /**
     * Used only in getStorageSpace, for a location that has no space rule.
     */
    private static final Logger log = Logger.getLogger("FileManager.LocalFileHelper");
    /**
     * Top-level names that addSystemRoots probes under "/" when an API 24+ listing of the system
     * root comes back empty; only names that exist are added.
     */
    private static final List<String> ROOT_DIRS = Arrays.asList("acct", "cache", "charger", "config", "d",
        "data", "dev", "etc", "mnt", "oem", "proc", "property_contexts", "root", "sbin", "sdcard",
        "storage", "sys", "system", "vendor");

    /**
     * Records per path whether openImage served a MediaStore thumbnail (true) or the original file
     * (false); readExifOrientation reads it back. Plain HashMap with no locking.
     */
    private HashMap<String, Boolean> thumbnailFlags = new HashMap<String, Boolean>();
    /**
     * Pending scans in the order of their last change. Every entry is also in pendingScanMap under
     * its path, and both collections are changed together under lock.
     */
    private ArrayList<PendingScan> pendingScans = new ArrayList<PendingScan>();
    /**
     * Path-to-scan index over pendingScans, so updatePendingScan can find an earlier entry for the
     * same path without walking the list.
     */
    private ConcurrentHashMap<String, PendingScan> pendingScanMap = new ConcurrentHashMap<String, PendingScan>();
    /**
     * Guards pendingScans and pendingScanMap in updatePendingScan and flushPendingScans.
     */
    private final Object lock = new Object();

    /**
     * Returns column 0 of the first row, or null for a null uri, a null cursor or no rows. With
     * validate set, column 1 is read as a file path and returned instead, but only when that file
     * exists, so sel must then name at least two columns. The finally block closes the cursor even
     * if getString throws.
     */
    private String queryColumn(Uri uri, String[] sel, String where, String[] args,
            boolean validate) {
        if (uri == null) {
            return null;
        }
        String str = null;

        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, sel, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                str = cursor.getString(0);
                if (validate) {
                    String path = cursor.getString(1);
                    if (getFile(path).exists()) {
                        str = path;
                    } else {
                        str = null;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return str;
    }

    /**
     * Empty lines are skipped, so blank lines left by removeHiddenEntry disappear on the next
     * read. A failure is reported and gives null rather than an empty list, which lets callers
     * tell an unreadable file from an empty one.
     */
    private List<String> readDotHiddenLines(FileObject folder) {
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(openInputStream(folder, 0)));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.isEmpty()) {
                    list.add(line);
                }
            }
        } catch (IOException e) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("DOT_HIDDEN READ ERROR");
            report.setException(e);
            report.send();
            return null;
        } catch (FileSystemException e) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("DOT_HIDDEN READ ERROR");
            report.setException(e);
            report.send();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }
        return list;
    }

    // Rounds a raw capacity up to the nearest power-of-two multiple of the size unit
    private static long roundSize(long original) {
        // Candidates are score = u * s: u doubles through 1, 2, ..., 512, and past 512 it resets
        // to 1 while s grows by one unit (1000 or 1024). Zero or negative input returns 1.
        long u = 1;
        long s = 1;
        while (true) {
            long score = u * s;
            // The loop advances only while original is more than 1.5 times the current candidate.
            // Example with 1024 units: 60 GiB passes 32 GiB (60 > 48) and stops at 64 GiB, which
            // is returned. 45 GiB stops at 32 GiB (45 ≤ 48), and since 32 < 45 the original 45 GiB
            // is returned unchanged.
            if (score < original && (original - score > score / 2)) {
                u = u << 1;
                if (u > 512) {
                    s *= AppSettings.useSiUnits() ? 1000 : 1024;
                    u = 1;
                }
            } else {
                return score > original ? score : original;
            }
        }
    }

    /**
     * Queues a "deleted" scan. Callers pass isDir captured before deletion, because the entry may
     * already be gone and could no longer answer isDirectory. Non-local files, the system
     * location, app caches, tmp files and recycle-bin paths are skipped, and so are non-media
     * files when auto-scan is off.
     */
    private void queueRemovalScan(FileObject file, boolean isDir) {
        if (!FileUtils.isLocalFileInfo(file)) {
            return;
        }
        StorageRoot root = ((LocalFileInfo) file).getStorageRoot();
        if (root.getLocation() == StorageLocation.SYSTEM) {
            return;
        }
        if (getLocation() == StorageLocation.APP_CACHES) {
            return;
        }
        if (!AppSettings.isAutoScan()) {
            if (!isDir && !FileTypes.isMediaExtension(file.getExtension())) {
                return;
            }
        }
        if ("tmp".equals(file.getExtension())) {
            return;
        }
        if (file.getPath().contains(".$recycle_bin$")) {
            return;
        }
        updatePendingScan(file, true, isDir, false);
    }

    /**
     * Applies the same filters as queueRemovalScan but asks the live file whether it is a
     * directory. Directories are walked by queueScanRecursive. The isDir argument becomes the last
     * PendingScan flag (force), not the directory flag.
     */
    private void queueScan(FileObject file, boolean isDir) {
        if (!FileUtils.isLocalFileInfo(file)) {
            return;
        }
        StorageRoot root = ((LocalFileInfo) file).getStorageRoot();
        if (root.getLocation() == StorageLocation.SYSTEM) {
            return;
        }
        if (getLocation() == StorageLocation.APP_CACHES) {
            return;
        }
        if (!AppSettings.isAutoScan()) {
            if (!file.isDirectory() && !FileTypes.isMediaExtension(file.getExtension())) {
                return;
            }
        }
        if ("tmp".equals(file.getExtension())) {
            return;
        }
        if (file.getPath().contains(".$recycle_bin$")) {
            return;
        }
        if (file.isDirectory()) {
            queueScanRecursive(file, isDir);
        } else {
            updatePendingScan(file, false, false, isDir);
        }
    }

    /**
     * Works in two phases. First it delivers the entries MediaStore reports under dir that still
     * exist. Then it walks the disk through searchRecursive with a wrapper that drops any path
     * already listed by the database, so each path reaches the listener once.
     */
    private void enumerateChildren(final FileObject dir, final String sortBy,
            final boolean displaySystem,
            final ListActionListener listener, CancelSignal cs) {
        if (cs.isCancelled()) {
            return;
        }
        final List<String> inDatabase = MediaStoreUtils.queryMatchingPaths(getContext(), dir, sortBy);
        ArrayList<FileObject> buffer = new ArrayList<>();
        long lastTime = System.currentTimeMillis();

        String lastChecked = "";
        for (String path : inDatabase) {
            String parent = PathUtils.getParentPath(path);
            // Buffered entries are flushed only when the parent folder changes and more than 100
            // ms have passed since the last flush. Cancellation is checked at those same parent
            // boundaries, not for every path.
            if (!lastChecked.equals(parent)) {
                long now = System.currentTimeMillis();
                if (buffer.size() > 0 && (now - lastTime > 100L)) {
                    deliverChildren(dir, buffer, false, sortBy, displaySystem, listener);
                    buffer.clear();
                    lastTime = now;
                }
                if (cs.isCancelled()) {
                    return;
                }
                lastChecked = parent;
            }
            FileObject e = getFile(path);
            if (e.exists()) {
                buffer.add(e);
            }
        }
        if (buffer.size() > 0) {
            deliverChildren(dir, buffer, false, sortBy, displaySystem, listener);
            buffer.clear();
        }
        ListActionListener wrapper = new ListActionListener() {
            @Override
            public void onChildren(List<FileObject> files, boolean last) {
                List<FileObject> filtered = null;
                for (FileObject e : files) {
                    // The membership test is a linear scan of the database list for each file, so
                    // the cost grows with files times database paths.
                    if (inDatabase.contains(e.getPath())) {
                        continue;
                    }
                    if (filtered == null) {
                        filtered = new ArrayList<>();
                    }
                    filtered.add(e);
                }
                // Non-empty batches are forwarded. The last call is always forwarded, with an
                // empty list if needed, so the listener still sees last=true.
                if (filtered != null || last) {
                    listener.onChildren(filtered != null ? filtered : new ArrayList<FileObject>(), last);
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }
        };
        searchRecursive(dir, sortBy, displaySystem, wrapper, cs);
    }

    /**
     * The list is copied into an array for the intent extra, so flushPendingScans can clear and
     * reuse the list right after this call.
     */
    private void startScanService(ArrayList<PendingScan> list, int s) {
        Intent intent = new Intent(getContext(), ScanService.class);
        intent.putExtra("PENDING_SCAN_ARRAY", list.toArray(new PendingScan[0]));
        DisplayUtils.startServiceSafely(getContext(), intent);
    }

    /**
     * True only under scoped storage when the file's root is not directly writable; such files are
     * written, moved and deleted through SafUtils. A non-null file must be a LocalFileInfo, since
     * it is cast without a check.
     */
    public static boolean isSafBacked(FileObject file) {
        if (!AppSettings.isScopedStorage()) {
            return false;
        }
        if (file == null) {
            return false;
        }
        StorageRoot root = ((LocalFileInfo) file).getStorageRoot();
        return !LocalManager.getInstance().isLocationWritable(root);
    }

    /**
     * Narrows isSafBacked to roots that can actually be browsed as documents. Device workaround
     * roots are excluded, and a missing root uri or a QuotaException while fetching it gives
     * false.
     */
    public static boolean canListWithDocuments(FileObject file) {
        if (!isSafBacked(file)) {
            return false;
        }
        if (DeviceCapabilities.needsSafWorkaround() && DeviceCapabilities
            .isWorkaroundRoot(((LocalFileInfo) file).getStorageRoot())) {
            return false;
        }
        try {
            return ((LocalFileInfo) file).getRootUri() != null;
        } catch (QuotaException ignore) {
            return false;
        }
    }

    /**
     * Queues an added entry with the directory flag set; createDirectory uses it after a
     * successful mkdir.
     */
    private void queueAddScan(FileObject file) {
        updatePendingScan(file, false, true, false);
    }

    /**
     * Depth-first walk with an explicit stack, so deep trees do not grow the call stack. Each
     * folder is queued as a directory and each plain file as a file. A folder whose listFiles
     * throws is skipped while its siblings continue.
     */
    private void queueScanRecursive(FileObject parent, boolean isDir) {
        Stack<FileObject> stack = new Stack<>();
        stack.push(parent);
        while (stack.size() > 0) {
            FileObject folder = stack.pop();
            updatePendingScan(folder, false, true, isDir);
            try {
                List<FileObject> children = listFiles(folder);
                for (FileObject file : children) {
                    if (file.isDirectory()) {
                        stack.push(file);
                    } else {
                        updatePendingScan(file, false, false, isDir);
                    }
                }
            } catch (FileSystemException ignore) {
            }
        }
    }

    /**
     * Keeps at most one pending scan per path; a new change for a path removes the old entry, and
     * the new one is appended at the end. Example: a deleted b.txt followed by a new b.txt leaves
     * a single non-deleted entry. The new PendingScan captures the location key, index and
     * lastModified as they are at queue time.
     */
    private void updatePendingScan(FileObject file, boolean deleted, boolean isDir, boolean force) {
        synchronized (lock) {
            String path = file.getPath();
            if (pendingScanMap.containsKey(path)) {
                PendingScan scan = pendingScanMap.get(path);
                if (scan != null) {
                    // A file added and removed before the scan ran needs no scan at all
                    if (!scan.deleted && deleted) {
                        pendingScans.remove(scan);
                        pendingScanMap.remove(path);
                        return;
                    }
                    pendingScans.remove(scan);
                    pendingScanMap.remove(path);
                }
            }
            if (isDir && deleted) {
                // When a directory is deleted, queued scans that PathUtils.isSubdirectory places
                // under it are dropped. The iterator's remove keeps the list and the map in step.
                Iterator<PendingScan> iterator = pendingScans.iterator();
                while (iterator.hasNext()) {
                    PendingScan scan = iterator.next();
                    if (PathUtils.isSubdirectory(path, scan.filePath)) {
                        iterator.remove();
                        pendingScanMap.remove(scan.filePath);
                    }
                }
            }
            PendingScan scan = new PendingScan(path, file.getLocation().getKey(), file.getIndex(),
                file.getLastModified(), deleted, isDir, force);
            pendingScanMap.put(path, scan);
            pendingScans.add(scan);
        }
    }

    /**
     * For local files this compares storage roots, and dest must then be a LocalFileInfo too. For
     * other files it compares only the location.
     */
    public static boolean isSameLocation(FileObject source, FileObject dest) {
        if (!FileUtils.isLocalFileInfo(source)) {
            return source.getLocation() == dest.getLocation();
        }
        return ((LocalFileInfo) source).getStorageRoot().equals(((LocalFileInfo) dest).getStorageRoot());
    }

    /**
     * Both entries name the same file on disk.
     */
    public static boolean isSameEntry(FileObject entry1, FileObject entry2) {
        return entry1.getAbsolutePath().equals(entry2.getAbsolutePath());
    }

    /**
     * Root helpers are used only when all three hold: the system location, root-access mode in
     * settings, and the LocalManager feature enabled.
     */
    private boolean hasSystemRoot() {
        return getLocation() == StorageLocation.SYSTEM
            && SettingsStore.isRootAccessMode(getContext())
            && LocalManager.getInstance().isFeatureEnabled();
    }

    /**
     * If the created folder is named .$recycle_bin$, its document uri is also stored in
     * RecycleBinFileSystem.rootUri as a side effect. A null uri means failure and gives false.
     */
    private boolean createDocumentFolder(LocalFileInfo file) throws FileSystemException {
        Uri dirUri = SafUtils.createDocument(this, file, true);
        if (dirUri != null) {
            if (".$recycle_bin$".equals(file.getName())) {
                RecycleBinFileSystem.rootUri = dirUri;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first entry named exactly ".hidden", or null; the match is case-sensitive.
     */
    private FileObject findHiddenFile(List<FileObject> files) {
        for (FileObject file : files) {
            if (".hidden".equals(file.getName())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Opens through java.io, so a missing or unreadable file raises FileNotFoundException, which
     * openInputStream turns into its root-access fallback. An offset of 0 skips nothing.
     */
    private InputStream openFileStream(String path, long offset) throws IOException {
        FileInputStream is = new FileInputStream(path);
        if (offset != 0) {
            is.skip(offset);
        }
        return is;
    }

    /**
     * Makes two lookups: the media row id by its _data path, then the thumbnail row for that id.
     * validate=true makes queryColumn return the thumbnail's own path only when that file exists,
     * and an empty result is normalised to null.
     */
    private String queryThumbnailPath(String path, boolean isVideo) {
        Uri thumbnailUri;
        Uri sourceUri;
        String where;
        if (isVideo) {
            sourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            thumbnailUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            where = "video_id";
        } else {
            sourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            thumbnailUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            where = "image_id";
        }

        String ext_id = queryColumn(sourceUri,
            new String[]{"_id", "_data"}, "_data = ?", new String[]{path}, false);
        String thumb_path = null;
        if (ext_id != null) {
            thumb_path = queryColumn(thumbnailUri,
                new String[]{"_id", "_data"}, where + " = ?", new String[]{ext_id}, true);
        }
        if (thumb_path == null || thumb_path.isEmpty()) {
            return null;
        }
        return thumb_path;
    }

    /**
     * Returns the first storage root among the local files that still needs a SAF grant, or null.
     * Non-local files are ignored, and a root equal to the one just checked is skipped, which
     * helps when files are grouped by root.
     */
    public static StorageRoot findWritableStorage(Context context, List<FileObject> files) {
        StorageRoot previousRoot = null;
        for (FileObject file : files) {
            if (!FileUtils.isLocalFileInfo(file)) {
                continue;
            }
            StorageRoot currentRoot = ((LocalFileInfo) file).getStorageRoot();
            if (currentRoot.equals(previousRoot)) {
                continue;
            }
            if (requiresSafRoot(context, currentRoot)) {
                return currentRoot;
            }
            previousRoot = currentRoot;
        }
        return null;
    }

    /**
     * Space for folder-style locations: it sums file counts and sizes under each child of the root
     * folder, preferring the cached listing. The total comes from the volume unless the root path
     * is empty or "/", in which case it stays 0.
     */
    private ByteRange getFolderSpace() throws FileSystemException {
        StorageLocation location = getLocation();
        String path = getRootPath();
        FileObject folder = getFile(path);
        if (!folder.exists()) {
            throw new GeneralException("StorageSpaceIteration root file not found");
        }
        // A root that is a plain file always ends in FileSystemException. Under DOWNLOAD a
        // zero-length file is deleted first; other locations only report it.
        if (!folder.isDirectory()) {
            if (location == StorageLocation.DOWNLOAD) {
                if (folder.getSize() == 0) {
                    deleteFile(folder);
                    ErrorReport report = CrashReporter.getInstance();
                    report.setMessage("Download root path file size 0 deleted");
                    report.send();
                }
            } else {
                ErrorReport report = CrashReporter.getInstance();
                report.begin();
                report.setTitle("RootPath is File");
                report.addSystemInfo();
                report.addDetail(location.getKey() + ":" + folder.getSize());
                report.send();
            }
            throw new FileSystemException("Root path is file");
        }

        long used = 0, count = 0;
        List<FileObject> children = FileListCache.getInstance().getFiles(folder);
        if (children == null) {
            children = listFiles(folder);
        }
        // The media filter, when the folder is a LocalFile, limits both the count and the size to
        // matching files; otherwise null is passed to FileUtils.
        FilenameFilter filter = (folder instanceof LocalFile ? ((LocalFile) folder).getMediaFilter() : null);
        if (children != null) {
            // The loop walks a copy of the listing rather than the cache's own list. Each child is
            // cast to LocalFileInfo, and children missing on disk add nothing.
            ArrayList<FileObject> copy = new ArrayList<>(children);
            for (FileObject file : copy) {
                File f = ((LocalFileInfo) file).getFileObject();
                if (f.exists()) {
                    count += FileUtils.countFiles(f, filter);
                    used += FileUtils.directorySize(f, filter);
                }
            }
        }

        long total = 0;
        if (!TextUtils.isEmpty(getRootPath()) && !"/".equals(getRootPath())) {
            total = getVolumeSpace().length;
        }
        // count is narrowed to int here.
        return new ByteRange(used, used, total, (int) count);
    }

    /**
     * Reports the total size and the used bytes (total minus usable) for the whole volume holding
     * the root. An empty root path is reported and thrown as a FileSystemException.
     */
    private ByteRange getVolumeSpace() throws FileSystemException {
        String rootPath = getRootPath();
        if (TextUtils.isEmpty(rootPath)) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("LOCAL STORAGE SPACE");
            report.addDetail(getLocation().getKey() + " " + getRootPath() + " (" + VolumeManager
                .getSecondaryStatus() + ")");
            report.send();
            throw new FileSystemException("no root path");
        }

        long total, free;
        File f = new File(rootPath);
        if (getLocation() == StorageLocation.MAINSTORAGE
                && !LocalManager.getInstance().isPrimaryReadOnly() && rootPath
                .equals("/storage/emulated/0")) {
            // On writable primary emulated storage, the total is the data partition plus the
            // system partition passed through roundSize. Example: 57 GiB + 3 GiB = 60 GiB is
            // reported as 64 GiB. Free space still comes from the storage path itself.
            total = Environment.getDataDirectory().getTotalSpace();
            total += Environment.getRootDirectory().getTotalSpace();
            total = roundSize(total);
            free = f.getUsableSpace();
        } else if ((getLocation() == StorageLocation.SDCARD || getLocation() == StorageLocation.USBVOLUME
            || getLocation() == StorageLocation.SDCARD_VOLUME) && usesDocumentTree()) {
            // For SAF-backed removable volumes the granted tree uri is asked first. If there is no
            // grant, or SafUtils fails, the code falls through to java.io figures for the path.
            String granted = SafUtils.getTreeUriString(getContext(), getRoot());
            if (!TextUtils.isEmpty(granted)) {
                try {
                    Uri grantedUri = Uri.parse(granted);
                    return SafUtils.getDocumentSpace(getContext(), getRoot(), grantedUri);
                } catch (FileSystemException e) {
                }
            }
            total = f.getTotalSpace();
            free = f.getUsableSpace();
        } else {
            total = f.getTotalSpace();
            free = f.getUsableSpace();
        }
        return new ByteRange(total, total - free, 0);
    }

    /**
     * Fallback preview for file types without their own handler. inJustDecodeBounds reads only the
     * image header; negative dimensions mean BitmapFactory could not read it. Empty or undecodable
     * files give an empty stream; readable images are opened whole.
     */
    private InputStream openImageStream(String path) {
        if (new File(path).length() == 0) {
            return Streams.emptyStream();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < 0 || options.outHeight < 0) {
            return Streams.emptyStream();
        }
        return openBufferedStream(path);
    }

    /**
     * Prefers the MediaStore thumbnail. Otherwise it generates one sized 512; if that fails it
     * uses a 64x64 black bitmap, so a stream is always returned. The PNG quality argument is
     * ignored because PNG is lossless.
     */
    private InputStream openVideoThumbnail(String path) {
        String thumb_path = queryThumbnailPath(path, true);
        if (thumb_path == null) {
            Bitmap b = DisplayUtils.createVideoThumbnail(getContext(), path, null, null, 512);
            if (b == null) {
                b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.BLACK);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * 1024);
            b.compress(Bitmap.CompressFormat.PNG, 0, baos);
            return new ByteArrayInputStream(baos.toByteArray());
        }
        return openBufferedStream(thumb_path);
    }

    /**
     * True only for local files on main storage whose display path lies in /Android/obb; moveFile
     * uses it to allow a copy-then-delete fallback.
     */
    static boolean isObbFolder(FileObject file) {
        if (!FileUtils.isLocalFileInfo(file)) {
            return false;
        }
        LocalFileInfo localFile = (LocalFileInfo) file;
        StorageRoot root = localFile.getStorageRoot();
        if (root.getLocation() != StorageLocation.MAINSTORAGE) {
            return false;
        }
        return PathUtils.isSubdirectoryCase("/Android/obb",
                PathUtils.toDisplayPath(root, localFile.getPath(), false), true);
    }

    /**
     * Same test as isSafBacked, applied to this helper's own root.
     */
    private boolean usesDocumentTree() {
        if (!AppSettings.isScopedStorage()) {
            return false;
        }
        StorageRoot root = getRoot();
        return !LocalManager.getInstance().isLocationWritable(root);
    }

    /**
     * Recognises java.nio's AccessDeniedException by its simple name, or any message ending with
     * the EPERM text "Operation not permitted".
     */
    private boolean isPermissionDenied(Exception e) {
        if ("AccessDeniedException".equals(e.getClass().getSimpleName())) {
            return true;
        }
        return e.getMessage() != null && e.getMessage().endsWith("Operation not permitted");
    }

    /**
     * Compares the last "/"-segment of the uri, slash included, with "/" plus the last segment of
     * the root path. Example: a root at /storage/1A2B-3C4D and a uri ending "/1A2B-3C4D%3A" match,
     * because "/1A2B-3C4D%3A" starts with "/1A2B-3C4D".
     */
    public static boolean matchesTreeUri(Context context, StorageRoot root, Uri uri) {
        String uri_id = uri.toString();
        if (uri_id == null) {
            ErrorReport report = CrashReporter.getInstance();
            report.setTitle("DOCUMENT TREE URI ERROR 1");
            report.addDetail(uri.toString());
            report.send();
            return false;
        }
        if (uri_id.lastIndexOf("/") < 0) {
            ErrorReport report = CrashReporter.getInstance();
            report.setTitle("DOCUMENT TREE URI ERROR 2");
            report.addDetail(uri.toString());
            report.send();
            return false;
        }
        uri_id = uri_id.substring(uri_id.lastIndexOf("/"));
        String rootPath = root.getRootPath();
        String requiredPrefix = "/" + PathUtils.getFileName(rootPath);
        return uri_id.startsWith(requiredPrefix);
    }

    /**
     * Lists one directory through java.io and wraps each child in a LocalFileInfo. An
     * OutOfMemoryError from a huge listing is reported and rethrown as FileSystemException.
     */
    private List<FileObject> listLocalFiles(FileObject dir) throws FileSystemException {
        File[] paths;
        LocalFileInfo localDir = (LocalFileInfo) dir;
        try {
            paths = localDir.getFileObject().listFiles();
        } catch (OutOfMemoryError oom) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("LLISTCH2 OutOfMemoryError");
            report.send();
            throw new FileSystemException(oom);
        }
        List<FileObject> result = new ArrayList<>();
        StorageRoot storage = localDir.getStorageRoot();
        if (paths != null) {
            for (File f : paths) {
                if (PathUtils.isDotOrDotDot(f.getName())) {
                    continue;
                }
                // In the system location, child directories get a null storage root, while plain
                // files keep the parent's root.
                if (getLocation() == StorageLocation.SYSTEM && f.isDirectory()) {
                    result.add(new LocalFileInfo(this, localDir.getFileObject(), f, null));
                } else {
                    result.add(new LocalFileInfo(this, localDir.getFileObject(), f, storage));
                }
            }
        }
        // A null array, or an empty result from a directory that cannot be read, goes to the
        // fallbacks below. An empty directory that can be read returns an empty list normally.
        if (paths == null || (result.size() == 0 && !localDir.getFileObject().canRead())) {
            if (getLocation() == StorageLocation.SYSTEM) {
                if (hasSystemRoot()) {
                    ArrayList<LocalFileInfo> rooted = RootAccess
                        .listRootChildren(this, storage, localDir.getPath());
                    if (rooted != null) {
                        result.addAll(rooted);
                        return result;
                    }
                }
                // On API 24+ an empty listing of "/" is replaced by probing ROOT_DIRS.
                if (Build.VERSION.SDK_INT >= 24 && result.size() == 0 && "/".equals(dir.getPath())) {
                    addSystemRoots(result, storage);
                }
            }
            // With still nothing to show, checkAccessible may throw its own error. Otherwise an
            // existing directory is treated as permission-denied and a missing one as a general
            // failure.
            if (result.size() == 0) {
                localDir.checkAccessible();
                if (localDir.exists()) {
                    throw new PermissionDeniedException();
                } else {
                    throw new GeneralException();
                }
            }
        }
        return result;
    }

    /**
     * Opens through openInputStream, so document access and root fallbacks apply, with a 32 KB
     * buffer. Any FileSystemException gives null, which openStreamByType turns into an empty
     * stream. A size above Integer.MAX_VALUE does not fit the int length.
     */
    private InputStream openBufferedStream(String filename) {
        try {
            FileObject file = getFile(filename);
            BufferedInputStream is = new BufferedInputStream(openInputStream(file, 0), 32 * 1024);
            final int length = (int) file.getSize();
            // available() answers the file's length, as loaders expect of a content-length stream.
            return new WrappedInputStream(is) {
                @Override
                public int available() {
                    return length;
                }
            };
        } catch (FileSystemException ignore) {
        }
        return null;
    }

    /**
     * Same parent: rename in place. Different parent: a provider move when enabled and both ends
     * share a storage root; otherwise a file is copied then deleted. A directory across parents is
     * not moved at all; it is logged and refused with FileSystemException. Scans are queued here
     * only with sync-on-write on.
     */
    private void moveDocumentFile(AbstractFileSystem fileSource, FileObject source, FileObject dest, CancelSignal cs,
            ProgressListener listener)
            throws FileSystemException, PlainException {
        Context context = fileSource.getContext();
        // The parents are compared as path strings, so any difference in the parent path counts as
        // a cross-parent move.
        boolean crossParent = !source.getParentPath().equals(dest.getParentPath());
        // Captured before the move, because afterwards the source no longer exists to ask.
        boolean sourceIsDir = source.isDirectory();

        if (!crossParent) {
            SafUtils.renameDocument(context, source, dest, cs, listener);
            if (AppSettings.isSyncOnWrite()) {
                queueRemovalScan(source, sourceIsDir);
                queueScan(getFile(dest.getPath()), true);
            }
        } else if (AppSettings.isMoveCrossParentEnabled() && isSameLocation(source, dest)) {
            SafUtils.moveDocument(context, source, dest, cs, listener);
            if (AppSettings.isSyncOnWrite()) {
                queueRemovalScan(source, sourceIsDir);
                queueScan(getFile(dest.getPath()), true);
            }
        } else if (!source.isDirectory()) {
            copyThenDelete(source, dest, cs, listener);
        } else {
            Logger2.warn("Not supported : doesSupportMoveFileToDifferentParent() == false");
            throw new FileSystemException("Not supported : doesSupportMoveFileToDifferentParent() == false");
        }
    }

    /**
     * Copies, then deletes the source only after the copy succeeds. A failed or cancelled copy
     * deletes the partial destination and rethrows the same exception. copyFile goes through
     * writeFile and deleteFile queues a removal scan, so scans are covered here.
     */
    private void copyThenDelete(FileObject source, FileObject dest, CancelSignal cs,
            ProgressListener listener) throws FileSystemException, PlainException {
        try {
            copyFile(source, dest, cs, listener);
        } catch (PlainException pe) {
            deleteFile(dest);
            throw pe;
        } catch (FileSystemException e) {
            deleteFile(dest);
            throw e;
        }
        // The size is read before deletion so the final progress call can report the full amount.
        long size = source.getSize();
        deleteFile(source);
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    public static boolean requiresSaf(Context context, FileObject file) {
        if (!FileUtils.isLocalFileInfo(file)) {
            return false;
        }
        StorageRoot root = ((LocalFileInfo) file).getStorageRoot();
        return requiresSafRoot(context, root);
    }

    /**
     * True only when scoped storage is on, the location is removable, no tree grant exists and the
     * root is not directly writable; in that case the user must grant access before writing.
     */
    public static boolean requiresSafRoot(Context context, StorageRoot root) {
        if (!AppSettings.isScopedStorage()) {
            return false;
        }
        StorageLocation location = root.getLocation();
        if (!StorageLocation.isRemovable(location)) {
            return false;
        }
        return !SafUtils.isTreeGranted(context, root) && !LocalManager.getInstance()
                                                                       .isLocationWritable(root);
    }

    /**
     * With system root available, a SYSTEM-location rename is retried as root; if that succeeds
     * the method returns normally and the move counts as done. Otherwise checkAccessible runs
     * first, then the method throws: FileSystemException if the source still exists,
     * GeneralException if it is gone. The Files.move cause is kept when there is one.
     */
    private void handleRenameFailure(FileObject source, FileObject dest, Throwable cause)
            throws FileSystemException {
        boolean isSystemDisk = false;
        if (hasSystemRoot()) {
            StorageRoot root = ((LocalFileInfo) source).getStorageRoot();
            if (root.getLocation() == StorageLocation.SYSTEM) {
                if (RootAccess.renameRoot(source.getPath(), dest.getPath(), false)) {
                    isSystemDisk = true;
                }
            }
        }
        if (isSystemDisk) {
            return;
        }
        ((LocalFileInfo) source).checkAccessible();
        if (cause == null) {
            if (source.exists()) {
                throw new FileSystemException("File.renameTo failed");
            } else {
                throw new GeneralException("move source not exist");
            }
        } else {
            if (source.exists()) {
                throw new FileSystemException("Files.move failed", cause);
            } else {
                throw new GeneralException(cause);
            }
        }
    }

    /**
     * Rewrites .hidden in the file's parent with append=false, so the file is truncated first.
     * Each line matching the file's name is left out, but its newline separator is still written,
     * which leaves an empty line that readDotHiddenLines skips. If .hidden cannot be read, the
     * method returns false without writing.
     */
    public boolean removeHiddenEntry(FileObject file) {
        FileObject folder = file;
        String path = PathUtils.resolveChildPath(folder.getParentPath(), ".hidden");
        FileObject hiddenFile = getFile(path);
        List<String> lines = readDotHiddenLines(hiddenFile);
        if (lines == null) {
            return false;
        }
        OutputStreamWriter ow = null;
        try {
            ow = new OutputStreamWriter(openOutputStream(path, false));
            boolean first = true;
            for (String line : lines) {
                if (first) {
                    first = false;
                } else {
                    ow.write("\n");
                }
                if (!line.equals(file.getName())) {
                    ow.write(line);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Negative dates are ignored, and the boolean from setLastModified is not checked. Exceptions
     * are reported, never thrown, so a failed timestamp never fails the write that called this.
     */
    public void setFileLastModified(LocalFileInfo fileInfo, long date) {
        if (date < 0) {
            return;
        }
        try {
            File f = fileInfo.getFileObject();
            f.setLastModified(date);
        } catch (Exception e) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("set last modified");
            report.setException(e);
            report.addDetail("base:" + fileInfo.getStorageRoot().getKey());
            report.send();
        }
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        switch (getLocation()) {
            case CAMERA:
            case NEW_FILES:
            case DOWNLOAD:
                return getFolderSpace();
            case MAINSTORAGE:
            case SDCARD:
            case SDCARD_VOLUME:
            case USBVOLUME:
            case USBMOUNT:
            case SYSTEM:
                return getVolumeSpace();
            default:
                Logger2.warn("not reachable");
                log.severe("INVALID GETSTORAGESPACE CALL FOR LOCATOIN : " + getLocation());
                throw new FileSystemException();
        }
    }

    @Override
    public void init(Context context, StorageRoot root) {
        super.init(context, root);
        AppSettings.isScopedStorage();
    }

    /**
     * Appends the file's name to .hidden in its parent. A newline is written first only when
     * .hidden already existed, so a new file has no leading blank line. Existing entries are not
     * checked, so marking twice writes the name twice.
     */
    public boolean markHiddenEntry(FileObject file) {
        FileObject folder = file;
        String path = PathUtils.resolveChildPath(folder.getParentPath(), ".hidden");
        FileObject hiddenFile = getFile(path);
        boolean exists = hiddenFile.exists();
        OutputStreamWriter sw = null;
        try {
            sw = new OutputStreamWriter(openOutputStream(path, true));
            if (exists) {
                sw.write("\n");
            }
            sw.write(file.getName());
            return true;
        } catch (IOException ignore) {
            // An IOException while .hidden is a directory is reported before false is returned.
            if (hiddenFile.isDirectory()) {
                ErrorReport report = CrashReporter.getInstance();
                report.begin();
                report.setTitle(".hidden foder exists");
                report.addDetail(hiddenFile.getPath());
                report.send();
            }
            return false;
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Runs markHiddenEntry (add) or removeHiddenEntry off the main thread at HIGH priority. The
     * callback is optional: onDone receives the add flag on success, and onCancel is called on
     * failure.
     */
    public static class HiddenEntryTask extends BackgroundTask<Void, Void, Boolean> {

        LocalFileHelper helper;
        FileObject file;
        LocalFileHelper.Callback callback;
        boolean add;

        public HiddenEntryTask(LocalFileHelper helper, FileObject file, boolean add,
                LocalFileHelper.Callback callback) {
            super(BackgroundTask.TaskPriority.HIGH);
            this.helper = helper;
            this.file = file;
            this.callback = callback;
            this.add = add;
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            return add ? helper.markHiddenEntry(file) : helper.removeHiddenEntry(file);
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (callback != null) {
                if (res) {
                    callback.onDone(add);
                } else {
                    callback.onCancel();
                }
            }
        }
    }

    public interface Callback {

        void onDone(boolean added);

        void onCancel();
    }

    /**
     * Takes a snapshot of the queue and clears it under the lock, so scans queued while the
     * intents are sent wait for the next flush. The intents are built outside the lock.
     */
    public void flushPendingScans() {
        ArrayList<PendingScan> images;
        synchronized (lock) {
            if (pendingScans.size() == 0) {
                return;
            }
            images = new ArrayList<PendingScan>(pendingScans);
            pendingScans.clear();
            pendingScanMap.clear();
        }
        ArrayList<PendingScan> list = new ArrayList<PendingScan>();
        // Each batch starts at an estimate of 5000 and adds each scan's dataSize, and it is sent
        // once the total reaches 300000. Example: scans of 1000 each give batches of 295 (5000 +
        // 295 × 1000 = 300000); the remainder is sent after the loop.
        int dataSize = 5000;
        for (int i = 0; i < images.size(); i++) {
            PendingScan image = images.get(i);
            if (image != null) {
                list.add(image);
                dataSize += image.dataSize();
            }
            if (dataSize >= 300000) {
                startScanService(list, dataSize);
                list.clear();
                dataSize = 5000;
            }
        }
        if (list.size() > 0) {
            startScanService(list, dataSize);
        }
    }

    /**
     * Passes the children through FileUtils.filterItems for sortBy and displaySystem before they
     * reach the listener, for both the database phase and the disk walk.
     */
    protected void deliverChildren(FileObject dir, List<FileObject> children, boolean finished,
            String sortBy,
            boolean displaySystem, ListActionListener listener) {
        listener.onChildren(FileUtils.filterItems(children, sortBy, displaySystem, true), finished);
    }

    /**
     * Makes two lookups: the album id by file path, then that album's album_art path, skipping
     * rows where it is null. An existing art file is streamed from disk. Otherwise art embedded in
     * the audio file is loaded, and null is returned when there is none.
     */
    protected InputStream openAudioArt(String path) {
        String album_id = queryColumn(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            new String[]{"album_id", "_data"}, "_data = ?",
            new String[]{path}, false);
        String album_art = null;
        if (album_id != null) {
            album_art = queryColumn(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"album_art", "album"}, "_id = ? AND album_art IS NOT NULL",
                new String[]{album_id}, false);
        }
        if (album_art != null && !album_art.isEmpty()) {
            LocalFileInfo file = (LocalFileInfo) getFile(album_art);
            if (file.exists()) {
                return openBufferedStream(album_art);
            }
        }
        byte[] artBytes = DisplayUtils.loadAudioArt(getContext(), path, null);
        if (artBytes == null) {
            return null;
        }
        return new ByteArrayInputStream(artBytes);
    }

    /**
     * Copies through writeFile with the source's MIME type, size and timestamp, and
     * forcible=false. The destination must not exist, because writeFile throws if it does.
     */
    @Override
    public void copyFile(FileObject source, FileObject dest, CancelSignal cs,
            ProgressListener listener)
            throws FileSystemException, PlainException {
        writeFile(dest, createSource(source), source.getMimeType(), source.getSize(), source.getLastModified(), false,
            cs, listener);
    }

    /**
     * Unlike getFile, which leaves the storage root null, this attaches the given root.
     */
    protected FileObject newLocalFile(String file, StorageRoot root) {
        return new LocalFileInfo(this, new File(file), root);
    }

    /**
     * Local storage needs no connection, so success is reported at once on the caller's thread.
     */
    @Override
    public void connect(Activity activity, Fragment fragment,
            FileOperationListener.TaskCallback callback) {
        callback.onStart();
        callback.onResult(true, null);
    }

    /**
     * Serves the MediaStore thumbnail when one exists and the original file otherwise.
     * thumbnailFlags records which one was served.
     */
    protected InputStream openImage(String path) {
        String thumb_path = queryThumbnailPath(path, false);
        if (thumb_path == null) {
            thumbnailFlags.put(path, false);
            return openBufferedStream(path);
        }
        thumbnailFlags.put(path, true);
        return openBufferedStream(thumb_path);
    }

    @Override
    public boolean canEditFile(FileObject file) {
        if (isSafBacked(file)) {
            if (AppSettings.isMoveCrossParentEnabled()) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void moveFile(FileObject source, FileObject dest, CancelSignal cs,
            ProgressListener listener)
            throws FileSystemException, PlainException {
        // The destination must not exist before the move.
        com.sollavex.filemanager.util.Preconditions.assertFalse(dest.exists());
        if (!isSafBacked(source)) {
            long size = source.getSize();
            boolean success = false;
            boolean isDir = source.isDirectory();
            // With rename-by-move on, the move goes through java.nio Files.move; otherwise through
            // File.renameTo.
            if (AppSettings.isRenameByMove()) {
                success = true;
                try {
                    // Paths.get throws InvalidPathException, a RuntimeException, for paths it
                    // cannot represent. The outer catch then retries with File.renameTo and
                    // reports the case.
                    java.nio.file.Path sourcePath = Paths.get(source.getPath());
                    java.nio.file.Path destPath = Paths.get(dest.getPath());
                    try {
                        Files.move(sourcePath, destPath);
                        success = false;
                    } catch (IOException | SecurityException e) {
                        // Copy-then-delete is used only when the retry setting is on, the error
                        // reads as permission denied, and either end lies under /Android/obb on
                        // main storage.
                        if (AppSettings.isRetryOnPermission() &&
                            isPermissionDenied(e) && (isObbFolder(dest) || isObbFolder(source))) {
                            copyThenDelete(source, dest, cs, listener);
                        } else {
                            e.printStackTrace();
                            handleRenameFailure(source, dest, e);
                            success = false;
                        }
                    }
                } catch (RuntimeException e) {
                    File sourceFile = ((LocalFileInfo) source).getFileObject();
                    File destFile = ((LocalFileInfo) dest).getFileObject();
                    if (!sourceFile.renameTo(destFile)) {
                        handleRenameFailure(source, dest, null);
                        success = false;
                    }
                    ErrorReport report = CrashReporter.getInstance();
                    report.begin();
                    report.setCategory("moveFile InvalidPath");
                    report.setException(e);
                    report.addDetail("retry success=" + success);
                    report.send();
                    success = false;
                }
            } else {
                File sourceFile = ((LocalFileInfo) source).getFileObject();
                File destFile = ((LocalFileInfo) dest).getFileObject();
                if (!sourceFile.renameTo(destFile)) {
                    handleRenameFailure(source, dest, null);
                    success = false;
                } else {
                    success = false;
                }
            }
            // This block runs whenever success ends false, which is every non-SAF path except the
            // copy-then-delete fallback. That fallback reports progress and queues its own scans
            // through copyFile and deleteFile.
            if (!success) {
                if (listener != null) {
                    listener.onProgress(size, size);
                }
                queueRemovalScan(source, isDir);
                queueScan(getFile(dest.getPath()), false);
            }
        } else {
            // SAF-backed sources are moved as documents.
            moveDocumentFile(this, source, dest, cs, listener);
        }
    }

    @Override
    public int getOrientation(String path, String mime) {
        // The mime argument is used here as a file path: it is resolved to read its MIME type and
        // passed to readExifOrientation as the key and EXIF source.
        return readExifOrientation(path, mime, ((LocalFileInfo) getFile(mime)).getMimeType());
    }

    /**
     * The directory must exist and be a directory, and both failures are reported. Document
     * listing is tried first where allowed; a FileSystemException or RuntimeException from it
     * falls back to java.io.
     */
    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        if (!dir.exists()) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("LLISTCH0");
            report.addSystemInfo();
            report.addDetail("Location = " + getLocation().getKey());
            report.send();
            throw new GeneralException();
        }
        if (!dir.isDirectory()) {
            ErrorReport report = CrashReporter.getInstance();
            report.setTitle("LLISTCH1");
            report.addDetail(dir.isDirectory() + ":" + dir.exists());
            report.send();
            throw new FileSystemException("file is not directory");
        }

        List<FileObject> files = null;
        if (canListWithDocuments(dir)) {
            try {
                files = SafUtils.listChildren(this, dir);
            } catch (FileSystemException ignore) {
                files = listLocalFiles(dir);
            } catch (RuntimeException e) {
                ErrorReport report = CrashReporter.getInstance();
                report.setCategory("listchildren local document runtime");
                report.setException(e);
                report.send();
                files = listLocalFiles(dir);
            }
        } else {
            files = listLocalFiles(dir);
        }

        // Entries named in this folder's .hidden file get HIDDEN_DOTHIDDEN visibility. A .hidden
        // directory or an unreadable .hidden file leaves visibility unchanged. Matching compares
        // every line with every entry.
        FileObject hidden = findHiddenFile(files);
        if (hidden == null || hidden.isDirectory()) {
            return files;
        }
        List<String> lines = readDotHiddenLines(hidden);
        if (lines == null) {
            return files;
        }
        for (String line : lines) {
            for (FileObject f : files) {
                if (line.equals(f.getName())) {
                    ((LocalFileInfo) f).setVisibility(LocalFileInfo.Visibility.HIDDEN_DOTHIDDEN);
                }
            }
        }
        return files;
    }

    /**
     * For direct access it returns a ScanOnCloseStream, so a scan is queued when the caller closes
     * it. With system root, failing to open that stream falls back to a root stream, which queues
     * no scan. SAF failures are rethrown as IOException, so callers such as markHiddenEntry need
     * only catch IOException.
     */
    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        LocalFileInfo file = (LocalFileInfo) getFile(path);
        if (!isSafBacked(file)) {
            if (hasSystemRoot()) {
                try {
                    return new ScanOnCloseStream(this, path, append);
                } catch (IOException ignore) {
                }
                FileOutputStream out = RootAccess.openRootOutput(file, append);
                if (out == null) {
                    throw new FileNotFoundException("failed to open outputstream using root");
                }
                return out;
            } else {
                return new ScanOnCloseStream(this, path, append);
            }
        } else {
            try {
                return SafUtils.openDocumentOutput(this, file, append);
            } catch (FileSystemException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public InputStream openStream(String path, String mode) {
        // The mode argument is the path that is resolved and opened; path is not read.
        LocalFileInfo file = (LocalFileInfo) getFile(mode);
        String mime = file.getMimeType();
        return openStreamByType(mode, file.getExtension(), mime);
    }

    @Override
    public String getMimeType(FileObject file) {
        if (file == null) {
            return null;
        }
        if (getLocation() != StorageLocation.SYSTEM || file.canRead()) {
            return FileUtils.resolveMime(file, "application/octet-stream");
        }
        Category category = file.getCategory();
        if (Category.IMAGE != category) {
            return null;
        }

        return FileUtils.resolveMime(file, "application/octet-stream");
    }

    @Override
    public boolean createDirectory(FileObject file) {
        if (file.exists()) {
            return false;
        }
        if (!isSafBacked(file)) {
            boolean res = ((LocalFileInfo) file).getFileObject().mkdir();
            if (res) {
                queueAddScan(file);
            }
            return !res && hasSystemRoot() ? RootAccess.mkdirRoot(file.getPath()) : res;
        }
        try {
            return createDocumentFolder((LocalFileInfo) file);
        } catch (FileSystemException ignore) {
            return false;
        }
    }

    /**
     * Returns the EXIF orientation (0 when the tag is missing) only for image MIME types whose
     * thumbnailFlags entry for mode is true, meaning openImage served a MediaStore thumbnail.
     * Every other case, including an IOException while reading EXIF, gives -1.
     */
    protected int readExifOrientation(String path, String mode, String mime) {
        try {
            if (mime.startsWith("image")) {
                Boolean hasThumb = thumbnailFlags.get(mode);
                if (hasThumb != null && hasThumb) {
                    ExifInterface exif = new ExifInterface(mode);
                    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                }
            }
        } catch (IOException ignored) {
        }
        return -1;
    }

    @Override
    public boolean createFile(FileObject path) {
        if (path.exists()) {
            return false;
        }
        if (!isSafBacked(path)) {
            try {
                File f = ((LocalFileInfo) path).getFileObject();
                boolean canCreate = f.createNewFile();
                if (canCreate) {
                    queueScan(getFile(path.getPath()), false);
                }
                return canCreate;
            } catch (IOException e) {
                if (hasSystemRoot()) {
                    return RootAccess.createFileRoot(path.getPath());
                }
                e.printStackTrace();
                return false;
            }
        }
        try {
            Uri uri = SafUtils.createDocument(this, path, false);
            if (uri != null) {
                queueScan(getFile(path.getPath()), false);
                return true;
            }
        } catch (FileSystemException ignore) {
        }
        return false;
    }

    /**
     * Picks a handler by extension category or MIME prefix, checked in the order audio, video,
     * image, APK. Other files go through openImageStream, which streams them only if they decode
     * as bitmaps. mime must be non-null, and a null handler result becomes an empty stream.
     */
    protected InputStream openStreamByType(String path, String extension, String mime) {
        InputStream input;
        Category type = FileTypes.getFileType(extension);
        if (Category.AUDIO == type || mime.startsWith("audio")) {
            input = openAudioArt(path);
        } else if (Category.VIDEO == type || mime.startsWith("video")) {
            input = openVideoThumbnail(path);
        } else if (Category.IMAGE == type || mime.startsWith("image")) {
            input = openImage(path);
        } else if (Category.APK == type || mime.equals("application/vnd.android.package-archive")) {
            input = AppCache.openAppIcon(getContext(), path);
        } else {
            input = openImageStream(path);
        }
        return input != null ? input : Streams.emptyStream();
    }

    @Override
    public void deleteRecursively(FileObject path) throws FileSystemException {
        Logger2.warn("not support delete file recursively");
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mimeType,
            long size, Long lastModified, boolean forcible, CancelSignal cs,
            ProgressListener listener)
            throws FileSystemException, PlainException {
        // Writing never overwrites: an existing target is reported and refused.
        if (file.exists()) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.setTitle("!! WRITE FILE ALREADY EXISTS !!");
            report.addSystemInfo();
            report.addDetail("location:" + file.getLocation().getKey());
            report.send();

            throw new FileSystemException("WriteFile file already exists");
        }

        // A freshly resolved object for the path is checked again. If it exists, FlaggedException
        // carries whether its directory-ness differs from the target's.
        FileObject exists = getFile(file.getPath());
        if (exists.exists()) {
            throw new FlaggedException(exists.isDirectory() != file.isDirectory());
        } else if (!isSafBacked(file)) {
            InputStream in = source.openStream();
            // A null source stream is reported, with the source root when the source is a
            // FileDataSource, and then thrown.
            if (in == null) {
                if (source instanceof AbstractFileSystem.FileDataSource) {
                    ErrorReport report = CrashReporter.getInstance();
                    report.begin();
                    report.setCategory("NULL INPUTSTREAM");
                    report.addDetail("location:" + ((FileDataSource) source).getRoot().getKey());
                    report.send();
                } else {
                    ErrorReport report = CrashReporter.getInstance();
                    report.begin();
                    report.setCategory("NULL INPUTSTREAM");
                    report.addDetail(source.getClass().getName());
                    report.send();
                }
                throw new FileSystemException("null inputstream");
            }

            BufferedOutputStream out = null;
            try {
                FileOutputStream fout = new FileOutputStream(file.getPath());
                out = new BufferedOutputStream(fout, 8 * 1024);
                StreamUtils.copyWithProgress(in, out, size, cs, listener);
                // When forcible, the descriptor is synced so the data is committed to storage
                // before the stream is closed.
                if (forcible) {
                    fout.getFD().sync();
                }
                out.close();
                // Cleared after closing so the finally block does not close it again.
                out = null;

                // For forcible SD card writes the file is resolved again to confirm it exists; a
                // missing file is only reported.
                if (getLocation() == StorageLocation.SDCARD && forcible) {
                    FileObject f = newLocalFile(file.getPath(), ((LocalFileInfo) file).getStorageRoot());
                    if (!f.exists()) {
                        ErrorReport report = CrashReporter.getInstance();
                        report.begin();
                        report.setCategory("written file not found 1");
                        report.send();
                    }
                }
                if (lastModified != null && lastModified >= 0) {
                    setFileLastModified(((LocalFileInfo) file), lastModified);
                }
                // The scan is queued after the timestamp is set, so the PendingScan records the
                // final lastModified.
                queueScan(getFile(file.getPath()), false);
            } catch (FileNotFoundException e) {
                // The root retry reuses in, which is still unread if opening the FileOutputStream
                // was what failed. Without a root write, names that PathUtils.isSafeName rejects
                // become InvalidArgumentException; other failures are mapped through
                // ExceptionMapper.
                boolean wrote = false;
                if (hasSystemRoot()) {
                    try {
                        FileOutputStream fout = RootAccess.openRootOutput(file, false);
                        if (fout != null) {
                            out = new BufferedOutputStream(fout, 8 * 1024);
                            StreamUtils.copyWithProgress(in, out, size, cs, listener);
                            out.close();
                            out = null;
                            if (lastModified != null && lastModified >= 0) {
                                RootAccess.setRootLastModified(file.getPath(), lastModified);
                            }
                            wrote = true;
                        }
                    } catch (IOException ignore) {
                    }
                }
                if (!wrote) {
                    if (!PathUtils.isSafeName(file.getName())) {
                        throw new InvalidArgumentException("write file error 1", e);
                    } else {
                        throw ExceptionMapper.wrap("write file error 2", e);
                    }
                }
            } catch (IOException io) {
                throw ExceptionMapper.wrap("write file error 3", io);
            } finally {
                // Both streams are closed on every path, including the exception paths above.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        } else {
            // For SAF-backed writes on SD card with forcible set, a missing result is also looked
            // up under the sanitized name; it is reported only if neither exists. A scan is queued
            // here only on devices that need a rescan after writing.
            SafUtils.writeDocument(this, file, source, size, lastModified, forcible, cs,
                listener);
            if (getLocation() == StorageLocation.SDCARD && forcible && !newLocalFile(
                file.getPath(), ((LocalFileInfo) file).getStorageRoot()).exists()) {
                String repairedName = PathUtils.sanitizeFileName(file.getName());
                FileObject c = newLocalFile(
                    PathUtils.resolveChildPath(file.getParentPath(), repairedName),
                    ((LocalFileInfo) file).getStorageRoot());
                if (!c.exists()) {
                    boolean isFat = PathUtils.isSafeName(c.getName());
                    String info = "validfat:" + isFat;
                    ErrorReport report = CrashReporter.getInstance();
                    report.begin();
                    report.setCategory("written file not found 2");
                    report.addDetail(info);
                    report.send();
                }
            }
            if (lastModified != null && lastModified >= 0) {
                setFileLastModified(((LocalFileInfo) file), lastModified);
            }
            if (DeviceCapabilities.needsRescanAfterWrite()) {
                queueScan(getFile(file.getPath()), false);
            }
        }
    }

    @Override
    public FileObject getFile(String file) {
        // The storage root is left null; use newLocalFile when a root is needed.
        return new LocalFileInfo(this, new File(file), null);
    }

    @Override
    public void deleteFile(FileObject path) throws FileSystemException {
        LocalFileInfo file = (LocalFileInfo) path;
        if (!isSafBacked(path)) {
            boolean wasDir = path.isDirectory();
            if (wasDir) {
                String[] children = file.getFileObject().list();
                if (children != null && children.length > 0) {
                    throw new ServerException("File.delete directory that has children");
                }
            }
            if (!file.getFileObject().delete()) {
                if (hasSystemRoot() && RootAccess.deleteRoot(path.getPath())) {
                    return;
                }
                file.checkAccessible();
                boolean exists = file.exists();
                if (!exists) {
                    throw new GeneralException("File.delete failed : File not exist");
                }
                if (path.getLocation() == StorageLocation.SYSTEM && !path.canWrite()) {
                    throw new LookupException("Read only system file.delete failed");
                }
                throw new FileSystemException("File.delete failed dir=" + wasDir + ",exists="
                     + exists);
            }
            // wasDir was captured before deletion, because the removed entry can no longer report
            // its kind.
            queueRemovalScan(path, wasDir);
        } else {
            SafUtils.deleteDocument(this, path);
            if (!AppSettings.isSkipScanOnDelete()) {
                queueRemovalScan(path, path.isDirectory());
            }
        }
    }

    @Override
    public InputStream openInputStream(FileObject file, long skip) throws FileSystemException {
        try {
            if (canListWithDocuments(file)) {
                try {
                    return SafUtils.openInputStream(getContext(), file, skip);
                } catch (FileSystemException e) {
                    return openFileStream(file.getPath(), skip);
                }
            } else {
                return openFileStream(file.getPath(), skip);
            }
        } catch (FileNotFoundException ex) {
            InputStream input = null;
            StorageRoot root = ((LocalFileInfo) file).getStorageRoot();
            if (root.getLocation() == StorageLocation.SYSTEM
                && LocalManager.getInstance().isFeatureEnabled()) {
                if (SettingsStore.isRootAccessMode(getContext())) {
                    input = RootAccess.openRootInput(file, skip);
                } else {
                    input = RootAccess.openRootInputFallback(file, skip);
                }
            }
            if (input != null) {
                return input;
            }
            throw new GeneralException(ex);
        } catch (IOException io) {
            throw new FileSystemException(io);
        }
    }

    void addSystemRoots(List<FileObject> result, StorageRoot root) {
        for (String dir : ROOT_DIRS) {
            File f = new File("/", dir);
            if (f.exists()) {
                result.add(new LocalFileInfo(this, f, root));
            }
        }
    }

    @Override
    void search(FileObject parent, String sortBy, boolean displaySystem,
            ListActionListener listAction, CancelSignal cs) {
        enumerateChildren(parent, sortBy, displaySystem, listAction, cs);
    }

    @Override
    public boolean supportsDirectoryMove() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * The FileOutputStream is opened in the constructor, so FileNotFoundException surfaces inside
     * openOutputStream, where the root fallback can catch it.
     */
    static class ScanOnCloseStream extends DelegatingOutputStream {

        LocalFileHelper helper;
        String path;

        ScanOnCloseStream(LocalFileHelper helper, String path, boolean append)
                throws FileNotFoundException {
            super(new FileOutputStream(path, append));
            this.helper = helper;
            this.path = path;
        }

        @Override
        public void close() throws IOException {
            // The scan is queued only after the underlying stream closes, so it sees the final
            // contents. A repeated close queues again, but updatePendingScan keeps one entry per
            // path.
            super.close();
            helper.queueScan(helper.getFile(path), false);
        }

    }
}
