package com.sollavex.filemanager.appinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cache of the installed apps, shared by the app list, the home screen's app tile, storage
 * analysis and the backup operation.
 * <p>
 * The app list is read again from the package manager on every getApps call, but the AppItem of a
 * package that was not updated since the last read is reused, so its label and size are not read
 * again. Labels are also kept in a preferences file, keyed by package name together with the
 * package's last update time, so they survive a restart.
 * <p>
 * Page keys: "APPS_DOWNLOADED" holds the apps the user can uninstall (user apps and updated
 * system apps); "APPS_ALL" holds every installed app.
 * <p>
 * Backups of APKs go to "backups/apps" on the primary storage. getPackages reads the package info
 * of every APK found there, so the list can mark apps that have a backup.
 */
public class AppCache {

    public static final String PAGE_DOWNLOADED = "APPS_DOWNLOADED";
    public static final String PAGE_ALL = "APPS_ALL";

    private static final String LABEL_PREFS = "AppLabelCache";
    /**
     * After this long the cached figures ask for a background refresh.
     */
    private static final long REFRESH_INTERVAL = 60 * 60 * 1000L;

    /**
     * Matches a path through an app's data folder, for example "/Android/data/com.example/cache",
     * with the package name in group 1.
     */
    private static final Pattern APP_PATH = Pattern.compile("/Android/data/([^/]+)(/.*)?$");
    private static final Pattern CACHE_PATH = Pattern.compile("/Android/data/([^/]+)/cache/?$");

    private static AppCache instance;

    /**
     * A label read earlier for a package, valid while the package keeps the same update time.
     */
    public static class CacheEntry {
        private final String label;
        private final long lastUpdate;

        CacheEntry(String label, long lastUpdate) {
            this.label = label;
            this.lastUpdate = lastUpdate;
        }

        public String getLabel() {
            return label;
        }

        public long getLastUpdate() {
            return lastUpdate;
        }
    }

    /**
     * Reads the installed apps again in the background.
     */
    public static class RefreshTask extends BackgroundTask<Void, Void, Void> {
        private final Context context;

        public RefreshTask(Context context) {
            super(BackgroundTask.TaskPriority.NORMAL);
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppCache.getInstance(context).refresh();
            return null;
        }
    }

    private final Context context;
    private final PackageManager packageManager;

    /**
     * Items by package name, from the last read. Null until the first read.
     */
    private HashMap<String, AppItem> items;
    private HashMap<String, CacheEntry> labels;
    private long loadTime;
    private boolean stale;

    public static synchronized AppCache getInstance(Context context) {
        if (instance == null) {
            instance = new AppCache(context.getApplicationContext());
        }
        return instance;
    }

    private AppCache(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    // ---- installed apps ----

    /**
     * Reads the installed packages, reusing the items of packages not updated since the last read.
     */
    public synchronized void refresh() {
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        HashMap<String, CacheEntry> labelMap = getLabels();
        HashMap<String, AppItem> newItems = new HashMap<>();
        List<AppItem> labelled = new ArrayList<>();
        for (PackageInfo info : packages) {
            // Packages without application info cannot be shown or launched.
            if (info.applicationInfo == null) continue;
            AppItem item = items == null ? null : items.get(info.packageName);
            if (item == null || item.getLastUpdateTime() != info.lastUpdateTime) {
                item = new AppItem(packageManager, info);
                if (item.loadLabel(labelMap)) {
                    labelled.add(item);
                }
            }
            newItems.put(info.packageName, item);
        }
        items = newItems;
        loadTime = System.currentTimeMillis();
        stale = false;
        saveLabels(labelled);
    }

    /**
     * Reads the apps when nothing was read yet or a package changed since the last read.
     */
    private synchronized void ensureLoaded() {
        if (items == null || stale) {
            refresh();
        }
    }

    /**
     * True when the page's list was read and no package change came in since.
     */
    public synchronized boolean isCached(String page) {
        return items != null && !stale;
    }

    /**
     * A new list of the page's apps, in no particular order: the caller may sort or change it.
     * An unknown page gives an empty list.
     */
    public synchronized List<AppItem> getApps(String page) {
        refresh();
        List<AppItem> result = new ArrayList<>();
        for (AppItem item : items.values()) {
            if (PAGE_ALL.equals(page)) {
                result.add(item);
            } else if (PAGE_DOWNLOADED.equals(page) && item.isUninstallable()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The item of an installed package, or null when the package is not installed. A package
     * missing from the last read is looked up alone.
     */
    public synchronized AppItem getApp(String packageName) {
        if (packageName == null) return null;
        AppItem item = items == null ? null : items.get(packageName);
        if (item != null) return item;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            if (info.applicationInfo == null) return null;
            item = new AppItem(packageManager, info);
            if (items != null) {
                items.put(packageName, item);
            }
            return item;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The number of apps: all of them with includeSystem, else only the ones the user can
     * uninstall.
     */
    public synchronized int getPackageCount(boolean includeSystem) {
        ensureLoaded();
        int count = 0;
        for (AppItem item : items.values()) {
            if (includeSystem || item.isUninstallable()) count++;
        }
        return count;
    }

    /**
     * The total size of the APK files of the apps counted by getPackageCount.
     */
    public synchronized long getUsedBytes(boolean includeSystem) {
        ensureLoaded();
        long total = 0;
        for (AppItem item : items.values()) {
            if (includeSystem || item.isUninstallable()) total += item.getSize();
        }
        return total;
    }

    /**
     * True when the cached figures are missing, older than an hour, or a package changed since.
     */
    public synchronized boolean needsRefresh() {
        return items == null || stale
                || System.currentTimeMillis() - loadTime > REFRESH_INTERVAL;
    }

    /**
     * Drops everything read so far; the next call reads the installed apps again.
     */
    public synchronized void clear() {
        items = null;
        loadTime = 0;
        stale = false;
    }

    /**
     * Called for package added, replaced and removed broadcasts. The changed package's item is
     * dropped so it is read again, and the lists count as stale until the next read.
     */
    public synchronized void onPackageChanged(Intent intent) {
        Uri data = intent.getData();
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        if (items != null && packageName != null) {
            items.remove(packageName);
        }
        stale = true;
    }

    // ---- labels kept between runs ----

    private synchronized HashMap<String, CacheEntry> getLabels() {
        if (labels == null) {
            labels = new HashMap<>();
            SharedPreferences prefs = context.getSharedPreferences(LABEL_PREFS, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                if (!(e.getValue() instanceof String)) continue;
                String value = (String) e.getValue();
                // Stored as "<last update time>\n<label>".
                int sep = value.indexOf('\n');
                if (sep <= 0) continue;
                try {
                    long lastUpdate = Long.parseLong(value.substring(0, sep));
                    labels.put(e.getKey(), new CacheEntry(value.substring(sep + 1), lastUpdate));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return labels;
    }

    private void saveLabels(List<AppItem> labelled) {
        if (labelled.isEmpty()) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(LABEL_PREFS,
                Context.MODE_PRIVATE).edit();
        for (AppItem item : labelled) {
            CacheEntry entry = new CacheEntry(item.getLabel(), item.getLastUpdateTime());
            labels.put(item.getPackageName(), entry);
            editor.putString(item.getPackageName(), entry.getLastUpdate() + "\n" + entry.getLabel());
        }
        editor.apply();
    }

    // ---- backups ----

    public File getBackupDir() {
        return new File(LocalManager.getInstance().getPrimaryPath(), "backups/apps");
    }

    public void ensureBackupDir() {
        File dir = getBackupDir();
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * The backup file of an app: "<label>_<version>.apk" in the backup folder, with characters
     * not allowed in file names replaced by '_'.
     */
    public File getBackupFile(AppItem app) {
        String name = app.getLabel();
        if (app.getVersionName() != null) {
            name = name + "_" + app.getVersionName();
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        return new File(getBackupDir(), name + ".apk");
    }

    /**
     * The package info of every APK in the backup folder, by package name. When several backups
     * hold the same package, the one with the highest version is kept.
     */
    public Map<String, PackageInfo> getPackages() {
        Map<String, PackageInfo> result = new HashMap<>();
        File[] files = getBackupDir().listFiles();
        if (files == null) return result;
        for (File f : files) {
            if (!f.isFile() || !f.getName().toLowerCase().endsWith(".apk")) continue;
            PackageInfo info = packageManager.getPackageArchiveInfo(f.getAbsolutePath(), 0);
            if (info == null) continue;
            PackageInfo old = result.get(info.packageName);
            if (old == null || getVersionCode(old) < getVersionCode(info)) {
                result.put(info.packageName, info);
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static long getVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    // ---- APK files ----

    private static PackageInfo readArchive(PackageManager pm, String path) {
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        // Without the source paths the package manager cannot load the archive's label or icon.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        return info;
    }

    /**
     * Label, version name and store address of an APK file, or null when the file is no APK.
     */
    public static StringTriple getApkInfo(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = readArchive(pm, path);
        if (info == null) return null;
        StringTriple result = new StringTriple();
        result.first = info.applicationInfo.loadLabel(pm).toString();
        result.second = info.versionName;
        result.third = getStoreUrl(info.packageName);
        return result;
    }

    public static String getStoreUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    /**
     * The icon of an APK file as a PNG stream, or null when it cannot be read.
     */
    public static InputStream openAppIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = readArchive(pm, path);
        if (info == null) return null;
        ApplicationInfo appInfo = info.applicationInfo;
        Drawable icon = appInfo.loadIcon(pm);
        if (icon == null) return null;
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return null;
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    // ---- app data paths ----

    /**
     * True for a path inside an app's data folder ("/Android/data/<package>" and below).
     */
    public static boolean isAppPath(String path) {
        return path != null && APP_PATH.matcher(path).find();
    }

    /**
     * True for the cache folder of an app ("/Android/data/<package>/cache").
     */
    public static boolean isCachePath(String path) {
        return path != null && CACHE_PATH.matcher(path).find();
    }

    /**
     * The package name in a path inside an app's data folder; for any other path, its last name.
     */
    public static String getPackageFromPath(String path) {
        if (path == null) return null;
        Matcher m = APP_PATH.matcher(path);
        if (m.find()) {
            return m.group(1);
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /**
     * A key made safe for one segment of a URI path, and reversible.
     */
    public static String encodeKey(String key) {
        return Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
