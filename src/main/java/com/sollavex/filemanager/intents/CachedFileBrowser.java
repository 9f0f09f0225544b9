package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cache store's entries at the storage root and defers to LocalFileHelper everywhere
 * else.
 */
public class CachedFileBrowser extends LocalFileHelper {
    StorageRoot cacheRoot;
    Analysis cacheStore;

    /**
     * Resolves the root from the file's own root path, so unlike isCachedItem it also works before
     * init and for files from any root.
     */
    public static boolean isCachedFile(FileItem f) {
        String displayPath = PathUtils.toDisplayPath(Analysis.findRoot(f.getRootPath()),
                f.getPath(), true);
        return AppCache.isCachePath(displayPath);
    }

    @Override
    public void init(Context context, StorageRoot root) {
        super.init(context, root);
        // listFiles2, getSummary and removeItem all use cacheRoot and cacheStore, so init must run
        // before any of them.
        cacheRoot = Analysis.findRoot(getRootPath());
        cacheStore = Analysis.forRoot(cacheRoot);
    }

    boolean isCachedItem(FileItem f) {
        String displayPath = PathUtils.toDisplayPath(cacheRoot, f.getPath(), true);
        return AppCache.isCachePath(displayPath);
    }

    @Override
    public List<FileItem> listFiles2(FileItem parent) throws
            FileSystemException {
        if (PathUtils.isRootFile(parent)) {
            // The store is loaded on the first root listing and reused after that.
            if (!cacheStore.isLoaded()) {
                cacheStore.load();
            }
            List<Analysis.AnalysisEntry> entries = cacheStore.getEntries();
            // A loaded store with no entry list counts as a failure, not as an empty listing.
            if (entries == null) {
                throw new GeneralException();
            }

            List<FileItem> results = new ArrayList<>();
            for (Analysis.AnalysisEntry e : entries) {
                // Entries of size zero are left out of the listing.
                if (e.getSize() == 0) continue;
                String path = cacheStore.getPath(e.getKey());
                FileItem item = getFile(path);
                results.add(item);
            }
            return results;

        } else {
            return super.listFiles2(parent);
        }
    }

    @Override
    public String getSummary(FileItem f) {
        if (f == null) return null;
        if (f.isDirectory() && isCachedItem(f)) {
            return FileUtils.getCachedSummary(cacheRoot, f);
        }
        return FileUtils.getSummary(f);
    }

    // A removed cached directory also loses its entry, and its size is released.
    @Override
    public void removeItem(FileItem item) throws FileSystemException {
        // The size is read before deletion and the entry is dropped after it, so a throwing
        // super.removeItem leaves entries and the released size untouched.
        boolean isDir = item.isDirectory();
        List<Analysis.AnalysisEntry> entries = cacheStore.getEntries();
        long itemSize = 0;
        boolean cached = isDir && isCachedItem(item);
        if (cached && cacheStore.isLoaded()) {
            for (int i = 0; i < entries.size(); i++) {
                Analysis.AnalysisEntry e = entries.get(i);
                String path = cacheStore.getPath(e.getKey());
                if (path.equals(item.getPath())) {
                    itemSize = e.getSize();
                    break;
                }
            }
        }
        super.removeItem(item);

        // Only the first entry whose path equals the item's path is removed, and only the size
        // found in the first pass is released, which is 0 if none matched.
        if (cached && cacheStore.isLoaded()) {
            for (int i = 0; i < entries.size(); i++) {
                String path = cacheStore.getPath(entries.get(i).getKey());
                if (path.equals(item.getPath())) {
                    entries.remove(i);
                    cacheStore.releaseSize(itemSize);
                    break;
                }
            }
        }
    }
}
