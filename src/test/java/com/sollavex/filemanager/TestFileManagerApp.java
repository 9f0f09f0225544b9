package com.sollavex.filemanager;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric runs this in place of FileManagerApp (its Test-prefixed twin): it lays out the
 * sandbox's storage as a device has it (shared storage mounted, the app's external files dir
 * inside it) before the app starts.
 */
public class TestFileManagerApp extends FileManagerApp {

    @Override
    public void onCreate() {
        File files = getExternalFilesDirs(null)[0];
        String path = files.getAbsolutePath();
        File root = new File(path.substring(0, path.indexOf("/Android/")));
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(root, true);
        ShadowEnvironment.setExternalStorageRemovable(root, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetPreviousTest();
        // jcifs's NetBIOS name queries (the LAN host dialog's SMB browse) broadcast to
        // 255.255.255.255 by default: in tests they go to loopback only.
        jcifs.Config.setProperty("jcifs.netbios.baddr", "127.0.0.1");
        jcifs.Config.setProperty("jcifs.netbios.laddr", "127.0.0.1");
        super.onCreate();
    }

    /**
     * Robolectric keeps one class loader, so static fields, for every test class of the JVM: the
     * singletons that hold the app context or storage paths are dropped here so that each test
     * starts them again with its own app and storage. Add yours to the list.
     */
    private static void forgetPreviousTest() {
        clear(ApplicationHolder.class, "instance");
        clear(com.sollavex.filemanager.cache.LocalManager.class, "instance");
        clear(com.sollavex.filemanager.intents.ViewerRegistry.class, "appContext");
        clear(com.sollavex.filemanager.intents.ViewerRegistry.class, "viewers", new java.util.HashMap<>());
        clear(VolumeManager.class, "primaryVolume");
        clear(VolumeManager.class, "secondaryVolume");
        clear(VolumeManager.class, "externalCacheRoot");
        clear(VolumeManager.class, "externalFilesRoot");
        clear(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        clear(com.sollavex.filemanager.bookmark.BookmarkManager.class, "instance");
        clear(com.sollavex.filemanager.cache.FileListCache.class, "instance");
        clear(com.sollavex.filemanager.appinfo.AppCache.class, "instance");
        clear(com.sollavex.filemanager.musicplayer.PlaybackStateStore.class, "instance");
        clear(com.example.android.uamp.MusicService.class, "running", false);
        clear(com.sollavex.filemanager.viewer.PlaylistHolder.class, "instance");
        clear(com.sollavex.filemanager.viewer.FileListCache.class, "instance");
        emptyMap(Analysis.class, "instances");
        emptyMap(Analysis.class, "scans");
        clear(com.sollavex.filemanager.intents.FtpHandler.class, "instance");
        clear(com.sollavex.filemanager.intents.SftpFileHelper.class, "instance");
        clear(com.sollavex.filemanager.intents.SmbFileHelper.class, "instance");
        clear(com.sollavex.filemanager.intents.WebDavFileSystem.class, "instance");
        clear(com.sollavex.filemanager.intents.GoogleDriveHandler.class, "instance");
        clear(com.sollavex.filemanager.intents.DropboxHandler.class, "instance");
        clear(com.sollavex.filemanager.intents.CloudContext.class, "instance");
        clear(com.sollavex.filemanager.intents.YandexDiskHandler.class, "instance");
        clear(com.sollavex.filemanager.intents.BoxHandler.class, "instance");
        emptyMap(web.signin.WebSignInActivity.class, "results");
        clear(com.sollavex.filemanager.network.NetworkMonitor.class, "instance");
        clear(com.sollavex.filemanager.service.HttpServerSettings.class, "instance");
        clear(com.sollavex.filemanager.billing.LicenseManager.class, "instance");
        clear(com.sollavex.filemanager.user.AdsConfig.class, "instance");
        clear(com.sollavex.filemanager.user.AdGate.class, "desktopAdsToAllCache");
        clear(com.sollavex.filemanager.ads.GdprConsentHelper.class, "instance");
        clear(com.google.ads.consent.ConsentInformation.class, "instance");
        com.sollavex.filemanager.user.AppSession.resetNavigationCache();
        com.sollavex.filemanager.intents.FileIntent.resetPluginCache();
        com.sollavex.filemanager.intents.StorageRoot.download.setPath(null);
        com.sollavex.filemanager.intents.StorageRoot.of(StorageLocation.CAMERA, 0).setPath(null);
        // AppCompat recreates every activity it still knows on a night-mode change, earlier tests' too.
        try {
            java.lang.reflect.Field f = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            f.setAccessible(true);
            ((java.util.Collection<?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A final static map (results kept per storage) is emptied instead. */
    private static void emptyMap(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String field) {
        clear(type, field, null);
    }

    private static void clear(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
