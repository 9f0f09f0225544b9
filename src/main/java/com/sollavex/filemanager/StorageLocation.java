/*
 * Enumerates every place the file manager can show, from local volumes and media categories to
 * network servers, cloud accounts, document providers and analysis views, each constant carrying a
 * key, list fragment class, file-system handler class, root path, directory name, parent group,
 * flags and sort order. Static lists group the constants into overlapping families, and most
 * predicates test membership in those lists or compare the parent. Lookups by key and by directory
 * name turn stored strings back into constants. A few methods ask LocalManager, VolumeManager or
 * Environment for live device state.
 */
package com.sollavex.filemanager;

import android.content.Context;
import android.os.Environment;

import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.fragment.AppCachesFragment;
import com.sollavex.filemanager.fragment.AppListFragment;
import com.sollavex.filemanager.fragment.ArchiveViewer;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.fragment.BoxFragment;
import com.sollavex.filemanager.fragment.ChromeDocumentFragment;
import com.sollavex.filemanager.fragment.DesktopFragment;
import com.sollavex.filemanager.fragment.DropboxLister;
import com.sollavex.filemanager.fragment.FtpLister;
import com.sollavex.filemanager.fragment.GoogleDriveFragment;
import com.sollavex.filemanager.fragment.LargeFilesFragment;
import com.sollavex.filemanager.fragment.LargeFoldersFragment;
import com.sollavex.filemanager.fragment.LibraryFragment;
import com.sollavex.filemanager.fragment.NetworkFragment;
import com.sollavex.filemanager.fragment.NetworkListFragment;
import com.sollavex.filemanager.fragment.NewFilesFragment;
import com.sollavex.filemanager.fragment.OddDocumentFragment;
import com.sollavex.filemanager.fragment.OneDriveFragment;
import com.sollavex.filemanager.fragment.RecycleBinCardFragment;
import com.sollavex.filemanager.fragment.RecycleBinFragment;
import com.sollavex.filemanager.fragment.SdcardDocumentViewer;
import com.sollavex.filemanager.fragment.SearchResultFragment;
import com.sollavex.filemanager.fragment.ServerFragment;
import com.sollavex.filemanager.fragment.SftpBrowserFragment;
import com.sollavex.filemanager.fragment.SmbFragment;
import com.sollavex.filemanager.fragment.StorageAnalysisFragment;
import com.sollavex.filemanager.fragment.StorageFragment;
import com.sollavex.filemanager.fragment.UnknownDocumentLister;
import com.sollavex.filemanager.fragment.UsbDocumentLister;
import com.sollavex.filemanager.fragment.UsbLister;
import com.sollavex.filemanager.fragment.WebDavFragment;
import com.sollavex.filemanager.fragment.YandexFragment;
import com.sollavex.filemanager.intents.ArchiveSessionImpl;
import com.sollavex.filemanager.intents.ArchiveSource;
import com.sollavex.filemanager.intents.BoxHandler;
import com.sollavex.filemanager.intents.CachedFileBrowser;
import com.sollavex.filemanager.intents.CloudContext;
import com.sollavex.filemanager.intents.DropboxHandler;
import com.sollavex.filemanager.intents.ExtraFileItem;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.AbstractFileSystem;
import com.sollavex.filemanager.intents.FtpHandler;
import com.sollavex.filemanager.intents.GoogleDriveHandler;
import com.sollavex.filemanager.intents.LibraryFileHelper;
import com.sollavex.filemanager.intents.LibraryFile;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.LocalFileInfoLite;
import com.sollavex.filemanager.intents.LocalSource;
import com.sollavex.filemanager.intents.OddDocumentHandler;
import com.sollavex.filemanager.intents.OneDriveConnection;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.RecentFiles;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.SftpFileHelper;
import com.sollavex.filemanager.intents.SimpleItem;
import com.sollavex.filemanager.intents.SmbFileHelper;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.UsbStorageHandler;
import com.sollavex.filemanager.intents.WebDavFileSystem;
import com.sollavex.filemanager.intents.YandexDiskHandler;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Arguments per constant are key, lister fragment, handler class, root path, dirName, parent,
 * pinned, visible, indexable and sort order. Group constants such as LOCAL, LIBRARY, REMOTE, CLOUD
 * and STORAGE_ANALYSIS sit above the children that name them as parent, because constants are
 * created top to bottom.
 */
public enum StorageLocation {

    // Root
    HOME("home", DesktopFragment.class, null, null, null, null, true, false, false, null),

    // Common folders
    LOCAL("local", null, null, null, null, null, false, false, false, null),
    /**
     * MAINSTORAGE and SDCARD have no root path, and they are the only constants whose read-only
     * and removable answers come from LocalManager; like most local folders they use the "local"
     * dirName.
     */
    MAINSTORAGE("main", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, true, "NameUp"),
    SDCARD("sdcard", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, true, "NameUp"),
    DOWNLOAD("download", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, false, "DateDown"),
    CAMERA("camera", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, false, "DateDown"),
    /**
     * SYSTEM is the only local folder with a fixed root path, and findByDirName resolves the
     * shared "local" name to it.
     */
    SYSTEM("system", StorageFragment.class, LocalFileHelper.class, "/", "local", LOCAL, false, true, false, "NameUp"),
    USBMOUNT("usbmount", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, false, "NameUp"),
    USBVOLUME("usbvolume", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, false, "NameUp"),
    SDCARD_VOLUME("sdcard_volume", StorageFragment.class, LocalFileHelper.class, null, "local", LOCAL, false, true, true, "NameUp"),

    // Library
    LIBRARY("library", null, null,  null, null, null, false, false, false, null),
    /**
     * Every library category lists through LibraryFragment from root "/"; DOCUMENT and ARCHIVE
     * reuse the "local" dirName, while IMAGE, AUDIO and VIDEO have their own.
     */
    IMAGE("image", LibraryFragment.class, LibraryFileHelper.class, "/", "image", LIBRARY, false, true, false, "DateDown"),
    AUDIO("audio", LibraryFragment.class, LibraryFileHelper.class, "/", "audio", LIBRARY, false, true, false, "DateDown"),
    VIDEO("video", LibraryFragment.class, LibraryFileHelper.class, "/", "video", LIBRARY, false, true, false, "DateDown"),
    DOCUMENT("document", LibraryFragment.class, LibraryFileHelper.class, "/", "local", LIBRARY, false, true, false, "DateDown"),
    ARCHIVE("archive", LibraryFragment.class, LibraryFileHelper.class, "/", "local", LIBRARY, false, true, false, "DateDown"),

    // Favorite
    FAVORITE("favorite", null, null, null, null, null, false, false, false, "NameUp"),

    // Important folders
    NEW_FILES("new_files", NewFilesFragment.class, RecentFiles.class, "/", "new_files", null, true, false, false, "TypeUp"),

    // Remote
    REMOTE("remote", NetworkListFragment.class, null, null, null, null, false, false, false, null),
    /**
     * FTP, SFTP and SMB have upper-case keys and lower-case dirNames, so findByKey("FTP") matches
     * but findByKey("ftp") returns null, while findByDirName("ftp") finds FTP.
     */
    FTP("FTP", FtpLister.class, FtpHandler.class, "/", "ftp", REMOTE, true, true, false, "NameUp"),
    SFTP("SFTP", SftpBrowserFragment.class, SftpFileHelper.class, "/", "sftp", REMOTE, true, true, false, "NameUp"),
    SMB("SMB", SmbFragment.class, SmbFileHelper.class, "/", "smb", REMOTE, true, true, false, "NameUp"),
    WEBDAV("webdav", WebDavFragment.class, WebDavFileSystem.class, "/", "webdav", REMOTE, true, true, false, "NameUp"),
    /**
     * LOCAL_NETWORK has no parent and no lister or handler, and it is in none of the static lists.
     */
    LOCAL_NETWORK("local_network", null, null,  null, null, null, false, false, false, "NameUp"),

    // Cloud
    CLOUD("cloud", NetworkFragment.class, null,  null, null, null, false, false, false, null),
    /**
     * The five constants with parent CLOUD are exactly the ones isCloud accepts; the CLOUD group
     * itself has a null parent and is rejected.
     */
    DROPBOX("dropbox", DropboxLister.class, DropboxHandler.class, "/", "dropbox", CLOUD, true, true, false, "NameUp"),
    GOOGLEDRIVE("googledrive", GoogleDriveFragment.class, GoogleDriveHandler.class, "/", "googledrive", CLOUD, true, true, false, "NameUp"),
    ONEDRIVE("onedrive", OneDriveFragment.class, CloudContext.class, "/", "onedrive", CLOUD, true, true, false, "NameUp"),
    YANDEX("yandexdisk", YandexFragment.class, YandexDiskHandler.class, "/", "yandex", CLOUD, true, true, false, "NameUp"),
    BOX("box", BoxFragment.class, BoxHandler.class, "/", "box", CLOUD, true, true, false, "NameUp"),

    // Apps
    APP("app", AppListFragment.class, null, "/", "apps", null, false, true, false, "NameUp"),

    // Server Manager
    SERVER("server", ServerFragment.class, null, null, null, null, false, false, false, null),

    // Local Archive
    ARCHIVE_VIEWER("archiveviewer", ArchiveViewer.class, ArchiveSessionImpl.class, "/", "archiveviewer", null, false, true, false, "NameUp"),

    // Special
    ADD_NETWORK("add_network", null, null, null, null, null, false, false, false, null),
    PREMIUM("premium", null, null, null, null, null, false, false, false, null),
    DEBUG("debug", null, null, null, null, null, false, false, false, null),

    /**
     * USBSTORAGE is outside removableTypes, externalDocumentTypes and rootVolumes, so isRemovable,
     * isExternalStorage and isRootVolume give false for it, while isRemovableDevice, isUsb and
     * isNameSanitizing include it.
     */
    USBSTORAGE("usb", UsbLister.class, UsbStorageHandler.class, "/", "usb", null, false, true, false, "NameUp"),
    USBDOCUMENT("usbdocument", UsbDocumentLister.class, ExtraFileItem.class, "/", "usbdoc", null, false, true, false, "NameUp"),
    SDCARD_DOCUMENT("sdcard_document", SdcardDocumentViewer.class, LocalFileInfoLite.class, "/", "sdcarddoc", null, false, true, false, "NameUp"),

    /**
     * ODD_DOCUMENT, CHROME_DOCUMENT and UNKNOWN_DOCUMENT are external document types but not root
     * volumes; isMounted asks LocalManager for the first two and returns true for
     * UNKNOWN_DOCUMENT.
     */
    ODD_DOCUMENT("odd_document", OddDocumentFragment.class, OddDocumentHandler.class, "/", "odddoc", null, false, true, false, "NameUp"),
    CHROME_DOCUMENT("chrome_document", ChromeDocumentFragment.class, SimpleItem.class, "/", "chromedoc", null, false, true, false, "NameUp"),
    UNKNOWN_DOCUMENT("unknown_document", UnknownDocumentLister.class, OneDriveConnection.class, "/", "unknowndoc", null, false, true, false, "NameUp"),

    // Storage Analysis
    STORAGE_ANALYSIS("storage_analysis", StorageAnalysisFragment.class, null,  null, null, null, false, false, false, null),
    /**
     * These three are the only constants with parent STORAGE_ANALYSIS, which isStorageAnalysis
     * relies on; all are hidden and share the "local" dirName, so findByDirName never returns
     * them.
     */
    LARGE_FILES("large_files", LargeFilesFragment.class, ArchiveSource.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    LARGE_FOLDERS("large_folders", LargeFoldersFragment.class, LocalSource.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    APP_CACHES("app_cache", AppCachesFragment.class, CachedFileBrowser.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),

    // Trash
    RECYCLE_BIN("recycle_bin", RecycleBinFragment.class, RecycleBinFileSystem.class, "/", "recyclebin", null, false, false, false, "DateDown"),
    /**
     * RECYCLE_BIN_CARD has no handler, dirName or sort order, so findByDirName cannot reach it and
     * getDirKey yields "dir_null".
     */
    RECYCLE_BIN_CARD("recycle_bin_card", RecycleBinCardFragment.class, null, "/", null, null, false, false, false, null),

    SEARCH_RESULT("search_result", SearchResultFragment.class, null, "/", "search_result", null, true, false, false, "None"),
    LAST("", null, null, null, null, null, false, false, false, null);

    /**
     * Only key is final, but nothing in this enum assigns the other fields outside the
     * constructor, so every constant's data is fixed once the enum is loaded.
     */
    private final String key;
    private String rootPath;
    private StorageLocation parent;
    private boolean pinned;
    private boolean visible;
    private String sortOrder;
    private String dirName;
    /**
     * Fragment class that lists this location; null for entries such as LOCAL, LIBRARY or PREMIUM.
     */
    private Class<? extends BaseFileFragment> listerClass;
    /**
     * File-system handler class; null for the groups, APP, SERVER, RECYCLE_BIN_CARD and
     * SEARCH_RESULT among others.
     */
    private Class<? extends AbstractFileSystem> handlerClass;

    /**
     * Stores the values as given without validation; any of the object arguments may be null and
     * is then returned as null by its getter.
     */
    StorageLocation(String key, Class<? extends BaseFileFragment> lister, Class<? extends AbstractFileSystem> handlerClass, String rootPath, String dirName, StorageLocation parent
            , boolean pinned, boolean visible, boolean indexable, String sortOrder) {
        this.key = key;
        this.rootPath = rootPath;
        this.parent = parent;
        this.pinned = pinned;
        this.visible = visible;
        this.dirName = dirName;
        this.sortOrder = sortOrder;
        this.listerClass = lister;
        this.handlerClass = handlerClass;
    }

    /**
     * Static lists are initialized only after every constant exists, since enum constants come
     * first in static initialization, so a constructor must not use them. Arrays.asList makes
     * fixed-size lists: set works, add and remove throw. This one joins the four network servers
     * with the five cloud services.
     */
    final static List<StorageLocation> remoteProtocols = Arrays.asList(
            FTP, SFTP, SMB, WEBDAV, DROPBOX, GOOGLEDRIVE, ONEDRIVE, YANDEX, BOX);

    final static List<StorageLocation> networkProtocols = Arrays.asList(
            FTP, SFTP, SMB, WEBDAV);

    /**
     * Root volumes include the SD card and USB document providers alongside mounted volumes, but
     * not USBSTORAGE or SYSTEM.
     */
    final static List<StorageLocation> rootVolumes = Arrays.asList(
            MAINSTORAGE, SDCARD, SDCARD_VOLUME, SDCARD_DOCUMENT, USBMOUNT, USBVOLUME, USBDOCUMENT);

    final static List<StorageLocation> localFolders = Arrays.asList(
            MAINSTORAGE, SDCARD, SDCARD_VOLUME, DOWNLOAD, CAMERA, SYSTEM, USBMOUNT, USBVOLUME);

    final static List<StorageLocation> primaryStorages = Arrays.asList(
            MAINSTORAGE, SDCARD);

    final static List<StorageLocation> thumbnailTypes = Arrays.asList(
            IMAGE, VIDEO, AUDIO, SYSTEM, FTP, SFTP);

    /**
     * SDCARD is removable by list membership while MAINSTORAGE is not; isExternalVolume instead
     * asks LocalManager for both.
     */
    final static List<StorageLocation> removableTypes = Arrays.asList(
            SDCARD, SDCARD_VOLUME, USBMOUNT, USBVOLUME);

    final static List<StorageLocation> externalDocumentTypes = Arrays.asList(
            USBDOCUMENT, SDCARD_DOCUMENT, ODD_DOCUMENT, CHROME_DOCUMENT, UNKNOWN_DOCUMENT);

    // All category types under LIBRARY
    final static List<StorageLocation> libraryTypes = Arrays.asList(
            IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE);

    /**
     * Quick-access entries also decide isRecycleBinSupported.
     */
    final static List<StorageLocation> quickAccessTypes = Arrays.asList(
            MAINSTORAGE, SDCARD, DOWNLOAD, CAMERA, NEW_FILES, IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE);

    final static List<StorageLocation> cleanupTypes = Arrays.asList(
            REMOTE, CLOUD, STORAGE_ANALYSIS, LARGE_FILES, LARGE_FOLDERS, APP_CACHES, RECYCLE_BIN_CARD, RECYCLE_BIN);

    /**
     * Compares the parent, so the group STORAGE_ANALYSIS itself, whose parent is null, gives false
     * while LARGE_FILES gives true; a null argument throws NullPointerException.
     */
    public static boolean isStorageAnalysis(StorageLocation type) {
        return type.getParent() == STORAGE_ANALYSIS;
    }

    public static boolean isMainOrSdcard(StorageLocation value) {
        return (value == MAINSTORAGE || value == SDCARD);
    }

    public static boolean isExternal(StorageLocation value) {
        return isExternalStorage(value);
    }

    public static boolean isCloud(StorageLocation value) {
        return value.getParent() == CLOUD;
    }

    /**
     * DROPBOX is the only cloud service accepted: GOOGLEDRIVE fails all three tests and gives
     * false, while SDCARD_DOCUMENT passes through isExternalStorage and MAINSTORAGE through
     * isBrowsable.
     */
    public boolean isIndexable() {
        return this == DROPBOX || isBrowsable(this) || isExternalStorage(this);
    }

    /**
     * Negates the remoteProtocols test, so group and special entries such as HOME, LIBRARY or
     * PREMIUM count as local-only, and FTP does not.
     */
    public static boolean isLocalOnly(StorageLocation value) {
        return !isCloudProvider(value);
    }

    /**
     * Checks if this storage type represents a USB/Removable device
     */
    public static boolean isRemovableDevice(StorageLocation type) {
        // Differs from isRemovable: SDCARD is absent here but present there, while USBSTORAGE and
        // the document providers appear only here.
        return type == SDCARD_DOCUMENT
                || type == SDCARD_VOLUME
                || type == USBMOUNT
                || type == USBVOLUME
                || type == USBDOCUMENT
                || type == USBSTORAGE
                || type == ODD_DOCUMENT
                || type == CHROME_DOCUMENT
                || type == UNKNOWN_DOCUMENT;
    }

    public static boolean isExternalStorage(StorageLocation value) {
        // SDCARD is external here through removableTypes even though isRemovableDevice rejects it;
        // USBSTORAGE is in neither list and gives false.
        if (isRemovable(value)) return true;
        if (isExternalDocument(value)) return true;
        return false;
    }

    public static boolean isExternalDocument(StorageLocation value) {
        return externalDocumentTypes.contains(value);
    }

    public static boolean isLibraryCategory(StorageLocation value) {
        return libraryTypes.contains(value);
    }

    /**
     * Only LibraryFile items qualify, and only when PathUtils reports them as root files; any
     * other item type, and null, gives false because instanceof is false for null.
     */
    public static boolean isSpecialEntry(FileObject item) {
        if(!(item instanceof LibraryFile)) return false;
        return PathUtils.isRootFile(item);
    }

    public static boolean isRemovable(StorageLocation value) {
        return removableTypes.contains(value);
    }

    /**
     * Only MAINSTORAGE and SDCARD consult LocalManager; every other constant, including remote and
     * document locations, reports not read-only.
     */
    public boolean isReadOnly() {
        if (this == MAINSTORAGE) {
            return LocalManager.getInstance().isPrimaryReadOnly();
        } else if (this == SDCARD) {
            return LocalManager.getInstance().isSdCardReadOnly();
        }
        return false;
    }

    /**
     * MAINSTORAGE and SDCARD ask LocalManager whether their volume is removable; the other
     * locations count as external volumes when they are removable types.
     */
    public boolean isExternalVolume() {
        if (this == MAINSTORAGE) {
            return LocalManager.getInstance().isPrimaryRemovable();
        } else if (this == SDCARD) {
            return LocalManager.getInstance().isSdCardRemovable();
        }
        return isRemovable(this);
    }

    public static boolean isLocalFolder(StorageLocation value) {
        return localFolders.contains(value);
    }

    /**
     * Local views whose items are files on this device: the same set as isBrowsable.
     */
    public static boolean isLocal(StorageLocation value) {
        return isBrowsable(value);
    }

    /**
     * The library categories, whose counts and sizes come with the media statistics.
     */
    public static boolean hasStorageStats(StorageLocation value) {
        return isLibraryCategory(value);
    }

    /**
     * The recycle bin serves the quick-access locations, the same set delete uses to offer it.
     */
    public static boolean isRecycleBinSupported(StorageLocation value) {
        return isQuickAccess(value);
    }

    /**
     * Document providers and raw USB storage may store a name other than the one asked for.
     */
    public static boolean isNameSanitizing(StorageLocation value) {
        return isExternalDocument(value) || value == USBSTORAGE;
    }

    /**
     * Only local folders hold LocalFileInfo entries whose time can be set.
     */
    public static boolean supportsFolderTimestamp(StorageLocation value) {
        return isLocalFolder(value);
    }

    public static boolean isPrimaryStorage(StorageLocation value) {
        return primaryStorages.contains(value);
    }

    public static boolean isLocalDocumentKind(StorageLocation value) {
        return isLocalFolder(value) || isExternalDocument(value);
    }

    public static boolean isMediaFile(StorageLocation type) {
        return type == IMAGE || type == VIDEO|| type == AUDIO;
    }

    public static boolean isCloudProvider(StorageLocation type) {
        return remoteProtocols.contains(type);
    }

    /**
     * Dispatches on the root's location: the primary volume is assumed mounted unless
     * reloadMountPoints asks VolumeManager again, SDCARD and the listed removable or document
     * types ask LocalManager, and every other location, including UNKNOWN_DOCUMENT and all remote
     * ones, counts as mounted. A root with a null location throws NullPointerException in the
     * switch.
     */
    public static boolean isMounted(StorageRoot mount, boolean reloadMountPoints) {
        switch (mount.getLocation()) {
            case MAINSTORAGE:
                return reloadMountPoints ? VolumeManager.isPrimaryAvailable() : true;
            case SDCARD:
                return LocalManager.getInstance().isSdCardAvailable();
            case USBSTORAGE:
            case USBMOUNT:
            case USBDOCUMENT:
            case USBVOLUME:
            case SDCARD_VOLUME:
            case SDCARD_DOCUMENT:
            case ODD_DOCUMENT:
            case CHROME_DOCUMENT:
                return LocalManager.getInstance().isAvailable(mount);
        }
        return true;
    }

    private boolean isPinned() {
        return pinned;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Concatenates the dirName, so FTP gives "dir_ftp", the local folders share "dir_local", and
     * constants with a null dirName give "dir_null".
     */
    public String getDirKey() {
        return "dir_" + dirName;
    }

    public static boolean isSdcardFamily(StorageLocation value) {
        return (value == SDCARD || value == SDCARD_DOCUMENT || value == SDCARD_VOLUME);
    }

    public static boolean isMainStorage(StorageLocation type) {
        return type == MAINSTORAGE;
    }

    /**
     * Combines the CLOUD parent with root volume membership: DROPBOX and SDCARD_DOCUMENT give
     * true, FTP gives false.
     */
    public static boolean isCloudOrRoot(StorageLocation type) {
        return isCloud(type) || isRootVolume(type);
    }

    public static boolean isUsbMountVolume(StorageLocation type) {
        return type == USBMOUNT || type == USBVOLUME || type == USBDOCUMENT;
    }

    /**
     * Checks if type is any USB-related storage (mount, volume, document or storage)
     */
    public static boolean isUsb(StorageLocation type) {
        return type == USBMOUNT
                || type == USBVOLUME
                || type == USBDOCUMENT
                || type == USBSTORAGE;
    }

    public static boolean isUsbVolumeFamily(StorageLocation type) {
        return type == USBVOLUME || type == USBDOCUMENT;
    }

    /**
     * Checks if type represents any USB device (alias for isUsb)
     */
    public static boolean isUsbDevice(StorageLocation type) {
        return isUsb(type);
    }

    public Class<? extends AbstractFileSystem> getHandlerClass() {
        return handlerClass;
    }

    public static boolean isRootVolume(StorageLocation type) {
        return rootVolumes.contains(type);
    }

    /**
     * Covers local folders, library categories and the local derived views; remote, cloud,
     * document and USBSTORAGE locations give false.
     */
    public static boolean isBrowsable(StorageLocation type) {
        return isLocalFolder(type)
                || isLibraryCategory(type)
                || type == NEW_FILES
                || type == LARGE_FILES
                || type == LARGE_FOLDERS
                || type == RECYCLE_BIN
                || type == APP_CACHES;
    }

    /**
     * A narrower set than isBrowsable, leaving out NEW_FILES, the analysis views and the recycle
     * bin.
     */
    public static boolean isLocalBrowsable(StorageLocation rootType) {
        return isLocalFolder(rootType)
                || isLibraryCategory(rootType);
    }

    public Class<? extends BaseFileFragment> getListerClass() {
        return listerClass;
    }

    public String getKey() {
        return key;
    }

    public StorageLocation getParent() {
        return parent;
    }

    public boolean getVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * Starts from isExternalOrCloud and drops ONEDRIVE alone, so FTP and USBDOCUMENT give true and
     * ONEDRIVE and MAINSTORAGE give false.
     */
    public static boolean isWritableRemote(StorageLocation type) {
        return isExternalOrCloud(type) && type != ONEDRIVE;
    }

    public static boolean isQuickAccess(StorageLocation value) {
        return quickAccessTypes.contains(value);
    }

    public static boolean isThumbnailable(StorageLocation type) {
        return thumbnailTypes.contains(type);
    }

    public String getDirName() {
        return dirName;
    }

    /**
     * Linear scan with case-sensitive equals over a fresh values() array; a key matching no
     * constant, or null, returns null, which callers must handle.
     */
    public static StorageLocation findByKey(String key) {
        for (StorageLocation type : values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isNetworkProtocol(StorageLocation type) {
        return networkProtocols.contains(type);
    }

    public static String getCameraPath() {
        // Prefers DCIM/Camera, then DCIM/100ANDRO, then DCIM/100MEDIA, keeping the first that
        // exists and falling back to DCIM itself, so the result may name a folder that does not
        // exist.
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(camera, "Camera");
        if (dir.exists()) {
            return dir.getAbsolutePath();
        }
        dir = new File(camera, "100ANDRO");
        if (dir.exists()) {
            return dir.getAbsolutePath();
        }
        dir = new File(camera, "100MEDIA");
        if (dir.exists()) {
            return dir.getAbsolutePath();
        }
        return camera.getAbsolutePath();
    }

    public static boolean isFtpOrSftp(StorageLocation rootType) {
        return rootType == FTP
                || rootType == SFTP;
    }

    /**
     * && binds tighter than ||, so this reads as pinned, or else a root-file item inside a library
     * category: IMAGE with a root item gives true, DOWNLOAD with any item gives false, and FTP
     * gives true from its pinned flag.
     */
    public static boolean isPinnedOrUsable(StorageLocation matchedRoot, FileObject item) {
        return matchedRoot.isPinned() || PathUtils.isRootFile(item) && isLibraryCategory(matchedRoot);
    }

    /**
     * Uses remoteProtocols, so the network servers count here as well as the cloud services,
     * together with the external document providers.
     */
    public static boolean isExternalOrCloud(StorageLocation rootType) {
        if (isCloudProvider(rootType)) return true;
        if (isExternalDocument(rootType)) return true;
        return false;
    }

    public String getLabel(Context context) {
        return context.getString(getLabelResId());
    }

    private int getLabelResId() {
        return LocationIcons.getLabelRes(this);
    }

    public static String getDownloadPath() {
        String downloads;
        // Any exception while asking Environment for the Downloads folder is reported through
        // CrashReporter, then the path is built as the "Download" child of the main storage path
        // instead.
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            downloads = downloadDir.getAbsolutePath();
        } catch (Exception e) {
            ErrorReport er = CrashReporter.newReport();
            er.markError();
            er.setMessage("DOWNLOAD PATH ERROR");
            er.setException(e);
            er.send();

            String mainPath = VolumeManager.getMainStoragePath();
            downloads = PathUtils.resolveChildPath(mainPath, "Download");
        }
        return downloads;
    }

    /**
     * Returns the shared fixed-size list itself, so a set call by any caller would change it for
     * all; add and remove throw.
     */
    public static List<StorageLocation> getLibraryCategories() {
        return libraryTypes;
    }

    public static List<StorageLocation> getCleanupCategories() {
        return cleanupTypes;
    }

    /**
     * Same scan as findByKey, but holds the StorageLocation class lock, the same monitor
     * findByDirName uses, so the two never run at once.
     */
    public static synchronized StorageLocation findByKeySynchronized(String key) {
        for (StorageLocation type : StorageLocation.values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Built once on first use and guarded by the class lock in findByDirName.
     */
    static HashMap<String, StorageLocation> dirNameMap = null;

    public static StorageLocation findByDirName(String dirName) {
        synchronized (StorageLocation.class) {
            // Each constant with a dirName is stored under both the bare name and its "dir_" key;
            // when several share a name the later constant overwrites the earlier, while a unique
            // name such as "audio" or "dir_audio" gives AUDIO.
            if (dirNameMap == null) {
                dirNameMap = new HashMap<>();
                for (StorageLocation type : StorageLocation.values()) {
                    if (type.getDirName() != null) {
                        dirNameMap.put(type.getDirName(), type);
                        dirNameMap.put(type.getDirKey(), type);
                    }
                }
                // "local" resolves to SYSTEM
                dirNameMap.put("local", SYSTEM);
                // Both forms of the shared local name are pinned to SYSTEM after the loop,
                // overriding whichever local constant was put last.
                dirNameMap.put(SYSTEM.getDirKey(), SYSTEM);
            }
            // Unknown names, null, and names of constants without a dirName return null because
            // HashMap.get finds no entry.
            return dirNameMap.get(dirName);
        }
    }

    /**
     * Returns adjusted index based on special cases.
     * The archive viewer always shows at position 0.
     */
    public static int getAdjustedIndex(StorageLocation rootType, int index) {
        // Example: (ARCHIVE_VIEWER, 3) gives 0, while (FTP, 3) gives 3.
        if (rootType == ARCHIVE_VIEWER) {
            return 0;
        }
        return index;
    }

    /**
     * Returns the account display name for cloud storage providers.
     * Returns null if provider cannot be created.
     */
    public static String getDisplayName(Context context, StorageRoot storageRoot) {
        // When createCloudProvider returns null the method returns null; otherwise it returns the
        // label of the account at the root's index, so that index must be valid for the provider.
        StorageProviders provider = StorageProviders.createCloudProvider(context, storageRoot.getLocation());
        if (provider != null) {
            return provider.getAccount(storageRoot.getIndex()).getLabel();
        }
        return null;
    }

    /**
     * Returns the summary/description for display.
     * If a provider exists, returns its account description; otherwise returns the storage root's summary.
     */
    public static String getSummary(Context context, StorageRoot storageRoot) {
        // Uses createServerProvider rather than the cloud variant; with no provider it falls back
        // to the storage root's own label.
        StorageProviders provider = StorageProviders.createServerProvider(context, storageRoot.getLocation());
        if (provider != null) {
            return provider.getAccount(storageRoot.getIndex()).getLabel();
        }
        return storageRoot.getLabel(context);
    }

    /**
     * Maps a storage root to the root to use.
     * Removable local folders and external documents keep their own root,
     * other local folders map to the main storage root.
     * @return the storage root, MAIN_STORAGE for other local folders, or null for everything else
     */
    public static StorageRoot filterAccessible(StorageRoot storageRoot) {
        // Example: SDCARD is a removable local folder and keeps its root, DOWNLOAD maps to
        // StorageRoot.mainStorage, USBDOCUMENT keeps its root as an external document, and FTP or
        // HOME give null.
        StorageLocation type = storageRoot.getLocation();
        if (StorageLocation.isLocalFolder(type)) {
            if (StorageLocation.isRemovable(type)) {
                return storageRoot;
            } else {
                return StorageRoot.mainStorage;
            }
        } else if (StorageLocation.isExternalDocument(type)) {
            return storageRoot;
        }
        return null;
    }

}
