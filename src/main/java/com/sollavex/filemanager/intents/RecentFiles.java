/*
 * Gathers recently modified media and document files from library roots into the shared
 * FileListCache, and serves them as the listing of this helper's root. scanNewFiles computes a
 * cutoff, walks every visible root and stores the result under getFile(getRootPath()). listFiles
 * starts a scan through AppDataRegistry, waits for it, then reads that cache entry. moveFile and
 * deleteFile keep the cached list current by removing the affected item after the base operation
 * succeeds.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class RecentFiles extends LibraryFileHelper {

    /**
     * Inclusive: a file modified exactly at the cutoff counts as new.
     */
    private static boolean isModifiedSince(File f, long timestamp) {
        return f.lastModified() >= timestamp;
    }

    /**
     * A directory is entered only if its own lastModified is at or after the cutoff. Inside it
     * only plain files are visited and subdirectories are skipped, so the scan goes one level
     * below each root. A file is kept when FileTypes.isMediaOrDocumentMime accepts its name. If
     * listing runs out of memory, a report is sent and the files collected so far are kept.
     */
    private void collectNewFiles(File f, List<FileObject> eis, long time, StorageRoot root) {
        if (isModifiedSince(f, time)) {
            if (f.isDirectory()) {
                if (PathUtils.isDotOrDotDot(f.getName())) {
                    return;
                }
                try {
                    File[] files = f.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (!file.isDirectory()) {
                                collectNewFiles(file, eis, time, root);
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    ErrorReport er = CrashReporter.newReport();
                    er.setSummary("searchNewFile : OutOfMemory");
                    er.send();
                }
            } else {
                if (FileTypes.isMediaOrDocumentMime(f.getName())) {
                    eis.add(new LocalFile(this, f, root));
                }
            }
        }
    }

    public void scanNewFiles(Context context, HashMap<String, LibraryFile> roots) {
        Calendar c = Calendar.getInstance();
        // The cutoff is ten days back, truncated to local midnight. A scan run at 15:30 uses
        // 00:00:00.000 of the day ten days earlier, so the window is ten full days plus today's
        // elapsed hours.
        c.add(Calendar.DATE, -10);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long edge = c.getTimeInMillis();
        
        ArrayList<FileObject> eis = new ArrayList<FileObject>();

        // Hidden roots are skipped entirely.
        for (LibraryFile ri : roots.values()) {
            if (!ri.isHidden()) {
                collectNewFiles(ri.getFileObject(), eis, edge, ri.getStorageRoot());
            }
        }

        // The results are cached under the recycle root path, where listFiles and
        // removeFromNewFiles look them up.
        FileObject parent = getFile(getRootPath());
        FileListCache.getInstance().putFiles(parent, eis);
    }

    /**
     * The cached list is copied before removal so the list object already in the cache is not
     * changed. It is written back only when equals found the item.
     */
    void removeFromNewFiles(FileObject item) {
        FileObject parent = getFile(getRootPath());
        List<FileObject> cache = FileListCache.getInstance().getFiles(parent);
        if (cache != null) {
            cache = new ArrayList<FileObject>(cache);
            if (cache.remove(item)) {
                FileListCache.getInstance().putFiles(parent, cache);
            }
        }
    }

    @Override
    public void moveFile(FileObject src, FileObject dest, CancelSignal cancel, ProgressListener li)
            throws FileSystemException, PlainException {
        super.moveFile(src, dest, cancel, li);
        // Moving to the same path leaves the cache entry in place.
        if (!src.getPath().equals(dest.getPath())) {
            removeFromNewFiles(src);
        }
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        // Only the root can be listed. The calling thread blocks until the scan task finishes, and
        // the result is whatever scanNewFiles cached for this directory. A null task, an interrupt
        // or an execution failure each becomes a FileSystemException.
        if (PathUtils.isRootFile(dir)) {
            try {
                BackgroundTask task = AppDataRegistry.startScan(getMediaType(), null);
                if (task != null) {
                    task.waitForResult();
                    return FileListCache.getInstance().getFiles(dir);
                } else {
                    throw new FileSystemException("New files exception : scanTask");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                ErrorReport er = CrashReporter.newReport();
                er.setSummary("NF1L");
                er.setThrowable(e);
                er.send();
                throw new FileSystemException("New files exception 1");
            } catch (ExecutionException e) {
                e.printStackTrace();
                ErrorReport er = CrashReporter.newReport();
                er.setSummary("NF2L");
                er.setThrowable(e);
                er.send();
                throw new FileSystemException("New files exception 2");
            }
        } else {
            // A non-root directory is reported with its path and then reaches the final throw.
            ErrorReport er = CrashReporter.newReport();
            er.setSummary("NF3L:");
            er.addDetail(dir.getPath());
            er.send();
        }

        throw new FileSystemException("New files not reachable");
    }

    @Override
    public String getThumbnail(FileObject item) {
        // A null item has no thumbnail key.
        if (item == null) return null;
        else return FileUtils.getThumbnailKey(item);
    }

    @Override
    public FileObject getFile(String path) {
        // Every path is wrapped as a LocalFile with no storage root.
        return new LocalFile(this, new File(path), null);
    }

    @Override
    public void deleteFile(FileObject dest) throws FileSystemException {
        // The base delete runs first, so the cache entry is removed only when it did not throw.
        super.deleteFile(dest);
        removeFromNewFiles(dest);
    }
}
