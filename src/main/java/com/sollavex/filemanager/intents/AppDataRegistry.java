package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileListCache;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

/**
 * Builds the media library: walks main storage (and the SD card when present), finds the folders
 * holding files of each library category (images, videos, audio, documents, archives), and puts
 * them, as LibraryFile folders showing their newest file, into the list cache under each category's
 * root. It also counts files and bytes per category for the home screen, and can run the
 * new-files scan on the folders it found.
 */
public class AppDataRegistry extends BackgroundTask<Void, Void, HashMap<StorageLocation, AppDataRegistry.StorageStats>> {

    /** Count and bytes of one category; usage / usageTotal are the total / free bytes of main storage. */
    public static class StorageStats {
        public int count;
        public long size;
        public long usage;
        public long usageTotal;
    }

    public interface StorageStatsCallback {
        void onStatsLoaded(HashMap<StorageLocation, StorageStats> out);
    }

    /** /Android/data folders (relative to the storage root) that the library shows. */
    private static final Set<String> dataPaths = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;
    private final StorageStatsCallback callback;
    private final boolean scanNewFiles;

    private AppDataRegistry(Context context, StorageStatsCallback callback, boolean scanNewFiles) {
        super(TaskPriority.NORMAL);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.scanNewFiles = scanNewFiles;
    }

    /** Starts a library scan; callback hears the statistics on the main thread. */
    public static AppDataRegistry loadStats(Context context, StorageStatsCallback callback) {
        AppDataRegistry task = new AppDataRegistry(context, callback, false);
        task.execute();
        return task;
    }

    /** A scan that refresh() runs and waits for. */
    public static AppDataRegistry forContext(Context context, StorageStatsCallback callback) {
        return new AppDataRegistry(context, callback, false);
    }

    /**
     * Starts a library scan followed by the new-files scan (for the NEW_FILES location); type is
     * the category asking for it, null for all.
     */
    public static BackgroundTask startScan(Category type, StorageStatsCallback callback) {
        AppDataRegistry task = new AppDataRegistry(ViewerRegistry.getContext(), callback, true);
        task.execute();
        return task;
    }

    /**
     * Runs the scan now and waits for it, unless every library listing is still cached (the
     * library edits those lists; clearCache drops them): then nothing is scanned and null is given.
     */
    public HashMap<StorageLocation, StorageStats> refresh() throws InterruptedException, ExecutionException {
        if (isCached()) {
            return null;
        }
        execute();
        return waitForResult();
    }

    private static boolean isCached() {
        for (StorageLocation category : StorageLocation.getLibraryCategories()) {
            StorageRoot root = StorageRoot.of(category, 0);
            if (FileListCache.getInstance().getFilesByKey(FileUtils.toLocationUri(root, root.getRootPath())) == null) {
                return false;
            }
        }
        return true;
    }

    public static Set<String> getDataPaths() {
        return dataPaths;
    }

    /** Drops the cached library listings, so the next look scans again. */
    public static void clearCache(Context context) {
        for (StorageLocation category : StorageLocation.getLibraryCategories()) {
            StorageRoot root = StorageRoot.of(category, 0);
            FileListCache.getInstance().invalidateDir(root, root.getRootPath());
        }
    }

    @Override
    protected HashMap<StorageLocation, StorageStats> doInBackground(Void... params) {
        List<StorageRoot> volumes = new ArrayList<>();
        volumes.add(StorageRoot.mainStorage);
        if (LocalManager.getInstance().isSdCardAvailable()) {
            volumes.add(StorageRoot.sdCard);
        }

        HashMap<StorageLocation, StorageStats> stats = new HashMap<>();
        // per category: folder path -> its newest matching file
        Map<StorageLocation, Map<String, File>> folders = new HashMap<>();
        Map<String, StorageRoot> rootOfFolder = new HashMap<>();
        for (StorageLocation category : StorageLocation.getLibraryCategories()) {
            stats.put(category, new StorageStats());
            folders.put(category, new HashMap<String, File>());
        }

        for (StorageRoot volume : volumes) {
            String rootPath = volume.getRootPath();
            if (rootPath == null) {
                continue;
            }
            File rootDir = new File(rootPath);
            HashMap<String, LocalFileInfo.Visibility> visibility = new HashMap<>();
            Stack<File> stack = new Stack<>();
            stack.push(rootDir);
            while (!stack.isEmpty()) {
                if (isCancelled()) {
                    return null;
                }
                File dir = stack.pop();
                File[] children = dir.listFiles();
                if (children == null) {
                    continue;
                }
                for (File f : children) {
                    if (f.getName().startsWith(".")) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        stack.push(f);
                        continue;
                    }
                    Category type = FileTypes.getFileType(PathUtils.getLowerCaseExtensionQuiet(f.getName()));
                    StorageLocation category = type == null ? null : FileTypes.getCategory(type);
                    if (category == null || !stats.containsKey(category)) {
                        continue;
                    }
                    if (LibraryFile.checkHiddenMedia(volume, f, visibility) != LocalFileInfo.Visibility.VISIBLE) {
                        continue;
                    }
                    StorageStats s = stats.get(category);
                    s.count++;
                    s.size += f.length();
                    String folder = f.getParent();
                    File newest = folders.get(category).get(folder);
                    if (newest == null || newest.lastModified() < f.lastModified()) {
                        folders.get(category).put(folder, f);
                    }
                    rootOfFolder.put(folder, volume);
                }
            }
        }

        File main = new File(StorageRoot.mainStorage.getRootPath() == null ? "/" : StorageRoot.mainStorage.getRootPath());
        HashMap<String, LibraryFile> allFolders = new HashMap<>();
        for (StorageLocation category : StorageLocation.getLibraryCategories()) {
            StorageStats s = stats.get(category);
            s.usage = main.getTotalSpace();
            s.usageTotal = main.getUsableSpace();

            FileStorage storage = ViewerRegistry.getOrCreate(StorageRoot.of(category, 0));
            if (!(storage.getFileSystem() instanceof LibraryFileHelper)) {
                continue;
            }
            LibraryFileHelper helper = (LibraryFileHelper) storage.getFileSystem();
            List<FileObject> entries = new ArrayList<>();
            for (Map.Entry<String, File> e : folders.get(category).entrySet()) {
                LibraryFile folder = (LibraryFile) helper.createFileInfo(new File(e.getKey()), rootOfFolder.get(e.getKey()));
                folder.setDisplayName(e.getValue().getName());
                entries.add(folder);
                allFolders.put(e.getKey(), folder);
            }
            try {
                FileObject root = helper.getFile(helper.getRootPath());
                FileListCache.getInstance().putFiles(root, entries);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (scanNewFiles) {
            FileStorage storage = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.NEW_FILES, 0));
            if (storage.getFileSystem() instanceof RecentFiles) {
                ((RecentFiles) storage.getFileSystem()).scanNewFiles(context, allFolders);
            }
        }
        return stats;
    }

    @Override
    protected void onPostExecute(HashMap<StorageLocation, StorageStats> result) {
        if (callback != null) {
            callback.onStatsLoaded(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onStatsLoaded(null);
        }
    }
}
