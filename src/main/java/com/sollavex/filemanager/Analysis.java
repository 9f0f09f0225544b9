package com.sollavex.filemanager;

import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.ByteRange;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LinkItem;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Stack;

/**
 * Storage analysis. One scan per volume (main storage, SD card, ...) walks the volume once and
 * keeps what the analysis pages show: bytes per file category, the largest files, the largest
 * folders, the app cache folders and the recycle-bin items. An Analysis is handed out per
 * StorageRoot: for a volume root it answers the summary getters; for the root of an analysis page
 * (LARGE_FILES, LARGE_FOLDERS, APP_CACHES, RECYCLE_BIN) its entries are that page's list. Entry
 * paths are relative to the volume root; resolvePath gives the full path.
 */
public class Analysis {

    /** How many largest files / folders are kept. */
    private static final int TOP_COUNT = 100;
    /** Files over this size are large files (the card says "Files larger than 10 MB"). */
    private static final long LARGE_FILE_SIZE = 10485760L;
    /** Results older than this count as expired. */
    private static final long EXPIRY_MILLIS = 10 * 60 * 1000L;

    /** One listed item: a path relative to the volume root, its size and kind. */
    public static class AnalysisEntry {
        private final String path;
        private long size;
        private final boolean directory;
        private final long lastModified;

        public AnalysisEntry(String path, long size, boolean directory, long lastModified) {
            this.path = path;
            this.size = size;
            this.directory = directory;
            this.lastModified = lastModified;
        }

        /** The path relative to the volume root (also the entry's key). */
        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectory() {
            return directory;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    /** What one walk of a volume found. */
    private static class VolumeScan {
        final StorageRoot volume;
        boolean loaded;
        long loadedAt;
        boolean running;
        final Map<Category, Long> categorySizes = new HashMap<>();
        final Map<String, Long> folderSizes = new HashMap<>();
        /** Total of each page's entries (by the page's location). */
        final Map<StorageLocation, Long> pageTotals = new HashMap<>();
        List<AnalysisEntry> largeFiles = new ArrayList<>();
        List<AnalysisEntry> largeFolders = new ArrayList<>();
        List<AnalysisEntry> appCaches = new ArrayList<>();
        List<AnalysisEntry> recycled = new ArrayList<>();
        BackgroundTask<Void, Void, Boolean> task;

        VolumeScan(StorageRoot volume) {
            this.volume = volume;
        }
    }

    private static final Map<StorageRoot, Analysis> instances = new HashMap<>();
    private static final Map<StorageRoot, VolumeScan> scans = new HashMap<>();

    private final StorageRoot root;
    private final StorageRoot volume;
    private int users;

    private Analysis(StorageRoot root, StorageRoot volume) {
        this.root = root;
        this.volume = volume;
    }

    // ------------------------------------------------------------------ lookups

    /** The Analysis of root (a volume root or an analysis page's root). */
    public static synchronized Analysis getInstance(StorageRoot root) {
        Analysis analysis = instances.get(root);
        if (analysis == null) {
            analysis = new Analysis(root, resolveRoot(root));
            instances.put(root, analysis);
        }
        return analysis;
    }

    /**
     * The recycle bin's Analysis (all volumes): what its callers, the bin card, the bin page and
     * the bin cleanup, read and invalidate.
     */
    public static Analysis getDefault() {
        return getInstance(StorageRoot.of(StorageLocation.RECYCLE_BIN, 0));
    }

    /** The Analysis of the page file belongs to. */
    public static Analysis forFile(FileObject file) {
        return getInstance(file.getFileSystem().getRoot());
    }

    /** The volume of an analysis index: 0 main storage, 1 the SD card, then further volumes. */
    public static StorageRoot getStorageRoot(int index) {
        if (index <= 0) {
            return StorageRoot.mainStorage;
        }
        if (index == 1) {
            return StorageRoot.sdCard;
        }
        return StorageRoot.of(StorageLocation.SDCARD_VOLUME, index - 2);
    }

    /** The analysis index of a volume (inverse of getStorageRoot). */
    public static int getLocationId(StorageRoot volume) {
        if (volume == null || volume.getLocation() == StorageLocation.MAINSTORAGE) {
            return 0;
        }
        if (volume.getLocation() == StorageLocation.SDCARD) {
            return 1;
        }
        return volume.getIndex() + 2;
    }

    /**
     * The volume behind root: an analysis or recycle-bin page's index picks it, a volume root is
     * itself, null is main storage.
     */
    public static StorageRoot resolveRoot(StorageRoot root) {
        if (root == null) {
            return StorageRoot.mainStorage;
        }
        StorageLocation location = root.getLocation();
        if (StorageLocation.isStorageAnalysis(location) || location == StorageLocation.RECYCLE_BIN
                || location == StorageLocation.STORAGE_ANALYSIS) {
            return getStorageRoot(root.getIndex());
        }
        return root;
    }

    /** The volume holding path (absolute); main storage when none does. */
    public static StorageRoot rootFor(String path) {
        StorageRoot found = path == null ? null : LocalManager.getInstance().findLocation(path);
        return found == null ? StorageRoot.mainStorage : found;
    }

    private static synchronized VolumeScan scanOf(StorageRoot volume) {
        VolumeScan scan = scans.get(volume);
        if (scan == null) {
            scan = new VolumeScan(volume);
            scans.put(volume, scan);
        }
        return scan;
    }

    // ------------------------------------------------------------------ state

    /** The volume this analysis looks at. */
    public StorageRoot getRoot() {
        return volume;
    }

    public boolean isLoaded() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            return scan.loaded;
        }
    }

    public boolean isExpired() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            return !scan.loaded || System.currentTimeMillis() - scan.loadedAt > EXPIRY_MILLIS;
        }
    }

    /** Drops the results; the next load walks the volume again. */
    public void invalidate() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            scan.loaded = false;
        }
    }

    public synchronized void acquire() {
        users++;
    }

    /** Gives back a hold; with none left the running scan stops. */
    public void release() {
        boolean last;
        synchronized (this) {
            users = Math.max(0, users - 1);
            last = users == 0;
        }
        if (last) {
            stopAnalyzing();
        }
    }

    /** Starts a background scan unless results are there or one runs. */
    public void startAnalyzing() {
        final VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            if (scan.loaded || scan.running) {
                return;
            }
            scan.task = new BackgroundTask<Void, Void, Boolean>(BackgroundTask.TaskPriority.LOW) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return analyze();
                }
            };
            scan.task.execute();
        }
    }

    /** Stops a running background scan. */
    public void stopAnalyzing() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            if (scan.task != null) {
                scan.task.cancel();
                scan.task = null;
            }
        }
    }

    /** Drops the results and scans again in the background. */
    public void refresh() {
        invalidate();
        startAnalyzing();
    }

    /** Walks the volume now (waits for a scan already running); true when results are there. */
    public boolean analyze() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            while (scan.running) {
                try {
                    scan.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return scan.loaded;
                }
            }
            if (scan.loaded) {
                return true;
            }
            scan.running = true;
        }
        boolean ok = false;
        try {
            ok = walk(scan);
        } finally {
            synchronized (scan) {
                scan.running = false;
                if (ok) {
                    scan.loaded = true;
                    scan.loadedAt = System.currentTimeMillis();
                }
                scan.notifyAll();
            }
        }
        return ok;
    }

    /** Loads the results unless they are there (see analyze). */
    public void load() {
        analyze();
    }

    // ------------------------------------------------------------------ the walk

    private boolean walk(VolumeScan scan) {
        String rootPath = scan.volume.getRootPath();
        if (rootPath == null) {
            return false;
        }
        File rootDir = new File(rootPath);
        if (!rootDir.isDirectory()) {
            return false;
        }
        Map<Category, Long> categories = new HashMap<>();
        Map<String, Long> folderSizes = new HashMap<>();
        // the largest files so far; the smallest of them on top
        PriorityQueue<AnalysisEntry> files = new PriorityQueue<>(TOP_COUNT + 1, new Comparator<AnalysisEntry>() {
            @Override
            public int compare(AnalysisEntry a, AnalysisEntry b) {
                return Long.compare(a.getSize(), b.getSize());
            }
        });
        List<AnalysisEntry> caches = new ArrayList<>();

        // Post-order walk: a folder's size is added to its parent once all of it is counted.
        Stack<File> stack = new Stack<>();
        stack.push(rootDir);
        List<File> order = new ArrayList<>();
        while (!stack.isEmpty()) {
            File dir = stack.pop();
            order.add(dir);
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            long own = 0;
            for (File f : children) {
                if (f.isDirectory()) {
                    if (!RecycleBinFileSystem.isRecycleBinFile(f)) {
                        stack.push(f);
                    }
                    continue;
                }
                long length = f.length();
                own += length;
                Category type = FileTypes.getFileType(PathUtils.getLowerCaseExtensionQuiet(f.getName()));
                Category group = type == null ? null : FileTypes.getGroupOf(type);
                Category key = group != null ? group : type;
                if (key != Category.IMAGE && key != Category.AUDIO && key != Category.VIDEO
                        && key != Category.GROUP_DOCUMENT && key != Category.ARCHIVE) {
                    key = Category.OTHERS;
                }
                Long sum = categories.get(key);
                categories.put(key, (sum == null ? 0 : sum) + length);
                if (length > LARGE_FILE_SIZE) {
                    files.add(new AnalysisEntry(relative(rootPath, f.getAbsolutePath()), length, false, f.lastModified()));
                }
                if (files.size() > TOP_COUNT) {
                    files.poll();
                }
            }
            folderSizes.put(dir.getAbsolutePath(), own);
        }
        for (int i = order.size() - 1; i > 0; i--) {
            File dir = order.get(i);
            String parent = dir.getParent();
            Long size = folderSizes.get(dir.getAbsolutePath());
            Long parentSize = folderSizes.get(parent);
            if (parentSize != null && size != null) {
                folderSizes.put(parent, parentSize + size);
            }
        }

        List<AnalysisEntry> folders = new ArrayList<>();
        for (Map.Entry<String, Long> e : folderSizes.entrySet()) {
            if (e.getKey().equals(rootDir.getAbsolutePath())) {
                continue;
            }
            String rel = relative(rootPath, e.getKey());
            folders.add(new AnalysisEntry(rel, e.getValue(), true, new File(e.getKey()).lastModified()));
            if (isAppCacheFolder(rel)) {
                caches.add(new AnalysisEntry(rel, e.getValue(), true, new File(e.getKey()).lastModified()));
            }
        }
        Comparator<AnalysisEntry> bySize = new Comparator<AnalysisEntry>() {
            @Override
            public int compare(AnalysisEntry a, AnalysisEntry b) {
                return Long.compare(b.getSize(), a.getSize());
            }
        };
        List<AnalysisEntry> largest = new ArrayList<>(files);
        Collections.sort(largest, bySize);
        Collections.sort(folders, bySize);
        Collections.sort(caches, bySize);

        List<AnalysisEntry> recycled = new ArrayList<>();
        try {
            FileStorage bin = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.RECYCLE_BIN,
                    getLocationId(scan.volume)));
            for (FileObject item : bin.listFiles(bin.getFile(bin.getRootPath()))) {
                // Listed (bin card) where it was before it was recycled, not as its index file.
                String original = item instanceof LinkItem ? ((LinkItem) item).getOriginalPath() : item.getPath();
                recycled.add(new AnalysisEntry(original, item.getSize(), item.isDirectory(),
                        item.getLastModified()));
            }
        } catch (FileSystemException | RuntimeException e) {
            // no bin on this volume
        }

        synchronized (scan) {
            scan.categorySizes.clear();
            scan.categorySizes.putAll(categories);
            scan.folderSizes.clear();
            scan.folderSizes.putAll(folderSizes);
            scan.largeFiles = largest;
            scan.largeFolders = new ArrayList<>(folders.subList(0, Math.min(TOP_COUNT, folders.size())));
            scan.appCaches = caches;
            scan.recycled = recycled;
            scan.pageTotals.clear();
            // counted now; a page's handler takes an entry off its list, then lowers this total
            scan.pageTotals.put(StorageLocation.LARGE_FILES, sum(scan.largeFiles));
            scan.pageTotals.put(StorageLocation.LARGE_FOLDERS, sum(scan.largeFolders));
            scan.pageTotals.put(StorageLocation.APP_CACHES, sum(scan.appCaches));
            scan.pageTotals.put(StorageLocation.RECYCLE_BIN, sum(scan.recycled));
        }
        return true;
    }

    private static String relative(String rootPath, String path) {
        if (path.equals(rootPath)) {
            return "/";
        }
        if ("/".equals(rootPath)) {
            return path;
        }
        return path.substring(rootPath.length());
    }

    /** "/Android/data/<package>/cache". */
    private static boolean isAppCacheFolder(String rel) {
        String[] parts = rel.split("/");
        return parts.length == 5 && "Android".equals(parts[1]) && "data".equals(parts[2])
                && "cache".equals(parts[4]);
    }

    // ------------------------------------------------------------------ results

    /** The full path of an entry path. */
    public String resolvePath(String entryPath) {
        if (entryPath == null) {
            return null;
        }
        if (root.getLocation() == StorageLocation.RECYCLE_BIN) {
            // bin entries are listed by their own (full) paths
            return entryPath;
        }
        String rootPath = volume.getRootPath();
        if ("/".equals(entryPath)) {
            return rootPath;
        }
        if (rootPath == null || "/".equals(rootPath)) {
            return entryPath;
        }
        return rootPath + entryPath;
    }

    /**
     * This page's list: the largest files, largest folders, app caches or recycle-bin items; for
     * a volume root its largest files. Null while nothing is loaded.
     */
    public List<AnalysisEntry> getEntries() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            if (!scan.loaded) {
                return null;
            }
            switch (root.getLocation()) {
                case LARGE_FOLDERS:
                    return scan.largeFolders;
                case APP_CACHES:
                    return scan.appCaches;
                case RECYCLE_BIN:
                    return scan.recycled;
                default:
                    return scan.largeFiles;
            }
        }
    }

    /** Total size of this page's entries, as counted at load and lowered by adjustSize. */
    public long getTotalSize() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            if (!scan.loaded) {
                return 0;
            }
            Long total = scan.pageTotals.get(root.getLocation());
            return total != null ? total : sum(getEntries());
        }
    }

    /** An entry of size bytes was taken off this page's list: its total goes down by size. */
    public void adjustSize(long size) {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            long total = getTotalSize();
            scan.pageTotals.put(root.getLocation(), Math.max(0, total - size));
        }
    }

    private static long sum(List<AnalysisEntry> entries) {
        long total = 0;
        if (entries != null) {
            for (AnalysisEntry e : entries) {
                total += e.getSize();
            }
        }
        return total;
    }

    /** Space of the volume: start = total, end = used, length = free. */
    public ByteRange getVolumeSize() {
        String rootPath = volume.getRootPath();
        File f = new File(rootPath == null ? "/" : rootPath);
        long total = f.getTotalSpace();
        long free = f.getUsableSpace();
        return new ByteRange(total, total - free, free, 0);
    }

    public long getCategorySize(Category category) {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            Long size = scan.categorySizes.get(category);
            return size == null ? 0 : size;
        }
    }

    public List<AnalysisEntry> getLargeFiles() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            return scan.largeFiles;
        }
    }

    public long getLargeFilesSize() {
        return sum(getLargeFiles());
    }

    public List<AnalysisEntry> getRecycleBinFiles() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            return scan.recycled;
        }
    }

    public long getRecycleBinSize() {
        return sum(getRecycleBinFiles());
    }

    public List<AnalysisEntry> getAppCaches() {
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            return scan.appCaches;
        }
    }

    public long getTotalCacheSize() {
        return sum(getAppCaches());
    }

    /** The size of an item: a folder's from the scan when known, else counted now. */
    public long sizeOf(FileObject item) {
        if (!item.isDirectory()) {
            return item.getSize();
        }
        VolumeScan scan = scanOf(volume);
        synchronized (scan) {
            Long size = scan.loaded ? scan.folderSizes.get(item.getAbsolutePath()) : null;
            if (size != null) {
                return size;
            }
        }
        return FileUtils.directorySize(new File(item.getAbsolutePath()), null);
    }
}
