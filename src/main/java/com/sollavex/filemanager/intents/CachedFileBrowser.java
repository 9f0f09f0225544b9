/*
 * Extends the local file helper so that the storage root lists only the entries recorded by an
 * analysis store, skipping entries of zero size, while every other directory uses the normal
 * listing. init resolves the cache root and fetches the store for the helper's root, and the
 * listing, summary and delete paths then read both. Directories whose display path the cache
 * classifier accepts get a cached summary. When such a directory is deleted, its matching store
 * entry is removed and its size is passed to adjustSize.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;

import java.util.ArrayList;
import java.util.List;

public class CachedFileBrowser extends LocalFileHelper {
    StorageRoot cacheRoot;
    Analysis cacheStore;

    /**
     * Static form of isCachedItem for callers without an initialised browser: it resolves the root
     * from the file's own path instead of reading cacheRoot.
     */
    public static boolean isCachedFile(FileObject f) {
        String displayPath = PathUtils.toDisplayPath(Analysis.rootFor(f.getPath()),
                f.getPath(), true);
        return AppCache.isCachePath(displayPath);
    }

    @Override
    public void init(Context context, StorageRoot root) {
        super.init(context, root);
        // listFiles, getSummary and deleteFile all use cacheRoot and cacheStore, so init must run
        // before any of them.
        cacheRoot = Analysis.resolveRoot(getRoot());
        cacheStore = Analysis.getInstance(getRoot());
    }

    boolean isCachedItem(FileObject f) {
        String displayPath = PathUtils.toDisplayPath(cacheRoot, f.getPath(), true);
        return AppCache.isCachePath(displayPath);
    }

    @Override
    public List<FileObject> listFiles(FileObject parent) throws
            FileSystemException {
        if (PathUtils.isRootFile(parent)) {
            // The store is loaded lazily on the first root listing. A null entry list after that
            // is reported as a GeneralException, not as an empty result.
            if (!cacheStore.isLoaded()) {
                cacheStore.load();
            }
            List<Analysis.AnalysisEntry> entries = cacheStore.getEntries();
            if (entries == null) {
                throw new GeneralException();
            }

            List<FileObject> results = new ArrayList<>();
            for (Analysis.AnalysisEntry e : entries) {
                // Entries of size 0 are hidden, so they never appear in the root listing.
                if (e.getSize() == 0) continue;
                String path = cacheStore.resolvePath(e.getPath());
                FileObject item = getFile(path);
                results.add(item);
            }
            return results;

        } else {
            return super.listFiles(parent);
        }
    }

    @Override
    public String getSummary(FileObject f) {
        if (f == null) return null;
        // Only directories classified as cached get the cached summary. Plain files and other
        // directories show their size text.
        if (f.isDirectory() && isCachedItem(f)) {
            return FileUtils.getCachedSummary(cacheRoot, f);
        }
        return f.getSizeText(false);
    }

    // A removed cached directory also loses its entry, and its size is released.
    @Override
    public void deleteFile(FileObject item) throws FileSystemException {
        // The size is read before deletion and the entry is dropped after it, so a throwing
        // super.deleteFile leaves entries and the released size untouched.
        boolean isDir = item.isDirectory();
        // Both loops match an entry by comparing its resolved path with the item's path. If no
        // entry matches, itemSize stays 0 and nothing is removed. If the store is not loaded, both
        // loops are skipped and only the file is deleted.
        List<Analysis.AnalysisEntry> entries = cacheStore.getEntries();
        long itemSize = 0;
        boolean cached = isDir && isCachedItem(item);
        if (cached && cacheStore.isLoaded()) {
            for (int i = 0; i < entries.size(); i++) {
                Analysis.AnalysisEntry e = entries.get(i);
                String path = cacheStore.resolvePath(e.getPath());
                if (path.equals(item.getPath())) {
                    itemSize = e.getSize();
                    break;
                }
            }
        }
        super.deleteFile(item);

        if (cached && cacheStore.isLoaded()) {
            for (int i = 0; i < entries.size(); i++) {
                String path = cacheStore.resolvePath(entries.get(i).getPath());
                if (path.equals(item.getPath())) {
                    entries.remove(i);
                    cacheStore.adjustSize(itemSize);
                    break;
                }
            }
        }
    }
}
