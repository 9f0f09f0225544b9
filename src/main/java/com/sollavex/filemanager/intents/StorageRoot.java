package com.sollavex.filemanager.intents;

import android.content.Context;
import android.text.TextUtils;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.storage.AppSettings;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance per (location, index) pair, handed out by of. equals and hashCode use that
 * same pair.
 */
public class StorageRoot {

    /**
     * These run of during class initialization. instances must keep no field initializer: it is
     * declared below these lines, so an initializer would run afterwards and drop the registered
     * roots.
     */
    public static final StorageRoot mainStorage = StorageRoot.of(StorageLocation.MAINSTORAGE, 0);
    public static final StorageRoot sdCard = StorageRoot.of(StorageLocation.SDCARD, 0);
    public static final StorageRoot system = StorageRoot.of(StorageLocation.SYSTEM, 0);
    public static final StorageRoot download = StorageRoot.of(StorageLocation.DOWNLOAD, 0);
    public static final StorageRoot usbMount = StorageRoot.of(StorageLocation.USBMOUNT, 0);
    public static final StorageRoot usbStorage = StorageRoot.of(StorageLocation.USBSTORAGE, 0);

    private StorageLocation location;
    private int index;
    private String path;

    private static ArrayList<StorageRoot> instances;
    private static ArrayList<StorageRoot> allRoots;

    private StorageRoot(StorageLocation location, int index) {
        this.location = location;
        this.index = index;
        this.path = location.getRootPath();
    }

    /**
     * Synchronized so concurrent callers never create two instances for one pair.
     */
    public static synchronized StorageRoot of(StorageLocation location, int index) {
        if (instances == null) {
            instances = new ArrayList<StorageRoot>();
        }
        for (StorageRoot instance : instances) {
            if (instance.getLocation() == location && instance.getIndex() == index) {
                return instance;
            }
        }
        StorageRoot instance = new StorageRoot(location, index);
        instances.add(instance);
        return instance;
    }

    /**
     * Built once on the first call from the library categories at index 0. The same list is
     * returned afterwards.
     */
    public static List<StorageRoot> getAll() {
        if (allRoots == null) {
            allRoots = new ArrayList<StorageRoot>();
            List<StorageLocation> locations = StorageLocation.getLibraryCategories();
            for (StorageLocation location : locations) {
                allRoots.add(StorageRoot.of(location, 0));
            }
        }
        return allRoots;
    }

    public static boolean isFixedLocation(StorageLocation type) {
        switch (type) {
            case MAINSTORAGE:
            case SDCARD:
            case DOWNLOAD:
            case SYSTEM:
            case USBSTORAGE:
            case USBMOUNT:
                return true;
            default:
                return false;
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * The root (volume) holding path, as LocalManager resolves it.
     */
    public static StorageRoot fromPath(String path) {
        return LocalManager.getInstance().findLocation(path);
    }

    /**
     * The UUID of the volume behind this root, or null.
     */
    public String getUuid() {
        return LocalManager.getInstance().getVolumeUuid(this);
    }

    public StorageLocation getLocation() {
        return location;
    }

    /**
     * Resolved only while path is null, and only for these four locations; the others keep null.
     * The result is cached.
     */
    public String getRootPath() {
        if (path == null) {
            switch (location) {
                case MAINSTORAGE:
                    path = LocalManager.getInstance().getPrimaryPath();
                    break;
                case SDCARD:
                    path = LocalManager.getInstance().getSdCardPath();
                    break;
                case DOWNLOAD:
                    path = StorageLocation.getDownloadPath();
                    break;
                case CAMERA:
                    path = StorageLocation.getCameraPath();
                    break;
            }
        }
        return path;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StorageRoot))
            return false;
        return this.location == ((StorageRoot) other).location &&
                this.index == ((StorageRoot) other).index;
    }

    /**
     * The volume name is used only with extended storage on and for these locations. A null or
     * empty name falls back to the location's label.
     */
    public String getLabel(Context context) {
        if (AppSettings.isExtendedStorageEnabled()) {
            if (location == StorageLocation.SDCARD_VOLUME
                    || location == StorageLocation.SDCARD_DOCUMENT
                    || location == StorageLocation.UNKNOWN_DOCUMENT
                    || location == StorageLocation.USBDOCUMENT
                    || location == StorageLocation.USBVOLUME) {
                String label = LocalManager.getInstance().getVolumeName(this);
                if (!TextUtils.isEmpty(label)) {
                    return label;
                }
            }
        }

        return location.getLabel(context);
    }

    @Override
    public int hashCode() {
        return location.hashCode() + index;
    }

    /**
     * Reports a change only for SDCARD when the old and new paths are both non-null and differ.
     * The title differs when the new path contains "usb" in any case. The new path is always
     * stored, and storing null makes getRootPath resolve it again.
     */
    public void setPath(String path) {
        if (location == StorageLocation.SDCARD && path != null && this.path != null && !path.equals(this.path)) {
            if (path.toLowerCase().contains("usb")) {
                ErrorReport report = CrashReporter.getInstance();
                report.start();
                report.setTitle("!!SDCARD ROOT CHANGE USB?!?");
                report.addDetail("old:" + this.path + ", new:" + path);
                report.send();
            } else {
                ErrorReport report = CrashReporter.getInstance();
                report.start();
                report.setMessage("SDCARD ROOT CHANGE");
                report.addDetail("old:" + this.path + ", new:" + path);
                report.send();
            }
        }
        this.path = path;
    }

    //
    // for serialization
    //

    private static String KEY_SEPARATOR = "#";

    /**
     * Reads the getKey form, location key + "#" + index, so a key ending in "#2" gives
     * of(location, 2). An unknown location, a missing index or a non-numeric index gives null.
     * Parts after the second are ignored.
     */
    public static StorageRoot parse(String key) {
        try {
            String[] parts = key.split(KEY_SEPARATOR);
            StorageLocation location = StorageLocation.findByKeySynchronized(parts[0]);
            if (location == null) {
                return null;
            }
            return StorageRoot.of(location, Integer.parseInt(parts[1]));
        } catch (Exception e) {
            return null;
        }
    }

    public String getKey() {
        return location.getKey() + KEY_SEPARATOR + getIndex();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
