/*
 * Keeps process-wide cached descriptions of the primary storage, one secondary volume and a list
 * of USB volumes, and rebuilds them from StorageVolumes, Environment and file-system probes
 * whenever a state check finds a difference. refreshStorage builds primaryVolume and
 * secondaryVolume together, so any getter that finds either null, or whose change check fires,
 * rebuilds both. getPrimaryVolume and getSecondaryVolume compare the cached state string with a
 * fresh query, and getUsbVolumes rebuilds its synchronized list after markUsbStateDirty or when a
 * listed volume's state string differs, then hands out a copy. Separate helpers find a USB root by
 * scanning fixed mount directories, resolve cache and files directories with fallbacks, and sort
 * sizes against fixed numeric thresholds. Apart from the USB list, the static fields are read and
 * written without locking.
 */
package com.sollavex.filemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.sollavex.filemanager.cache.StorageEntry;
import com.sollavex.filemanager.cache.StorageState;
import com.sollavex.filemanager.cache.StorageVolume;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.StorageManagerHelper;
import com.sollavex.filemanager.storage.StorageVolumeInfo;
import com.sollavex.filemanager.storage.StorageVolumes;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class VolumeManager {
    private static final Logger logger = AppLogger.getClassLogger(VolumeManager.class);

    /**
     * Null until the first refreshStorage. Each refresh replaces it with a new object, so
     * references handed out earlier keep their old values.
     */
    private static VolumeInfo primaryVolume;
    private static VolumeInfo secondaryVolume;
    /**
     * Last non-null secondary mount root. refreshStorage overwrites it only when it finds a root,
     * so the value survives a refresh that finds no mount, and isSecondaryChanged falls back to
     * it.
     */
    private static File secondaryRoot;
    /**
     * Modification time of /storage, recorded at the end of each refresh. isSecondaryChanged
     * re-reads mount info only when the current time differs from this value.
     */
    private static long storageLastModified;
    /**
     * Set from the first successful Context lookup and reused afterwards. A null result is not
     * kept, so later calls try again.
     */
    private static File externalCacheRoot;
    private static File externalFilesRoot;

    /**
     * Readers and the refresh both wrap iteration and clear-then-addAll in
     * synchronized(usbVolumes), so a reader never sees a half-replaced list.
     */
    private static final List<VolumeInfo> usbVolumes = Collections
            .synchronizedList(new ArrayList<VolumeInfo>());

    /**
     * Written by setUsbRootPath, by the mount-point branch of detectUsbStorage and by every
     * successful branch of getUsbRoot.
     */
    private static String usbRootPath;
    /**
     * Null means not probed yet. Nothing in this class sets it back to null, so detectUsbStorage
     * runs at most once per process unless setUsbRootPath forces true first.
     */
    private static Boolean usbDetectedCache;
    private static boolean secondaryDetected;
    /**
     * Starts true so that the first getUsbVolumes call builds the list instead of iterating an
     * empty one.
     */
    private static boolean usbStateDirty = true;

    /**
     * The modification time of this directory is the cheap signal that mounts may have changed.
     */
    private static File storageRoot() {
        return new File("/storage");
    }

    public static final File getCacheRoot(Context ctx) {
        return getExternalCacheDir(ctx);
    }

    /**
     * isUsbChanged may consume the dirty flag as a side effect. The change is logged only when the
     * list already held entries, which separates a real change from the first fill. The copy lets
     * callers iterate without the lock and keeps their view unchanged by later refreshes.
     */
    public static final List<VolumeInfo> getUsbVolumes() {
        if (isUsbChanged()) {
            if (usbVolumes.size() != 0) {
                logger.fine("USB VOLUME STATUS CHANGED!!!!");
            }
            refreshUsbVolumes();
        }
        synchronized (usbVolumes) {
            return new ArrayList<VolumeInfo>(usbVolumes);
        }
    }

    /**
     * Prefers the UUID of the StorageManager volume that contains the path. When there is no
     * context or no match, it takes the third segment of the split path: "/storage/XYZ/Music"
     * splits into "", "storage", "XYZ", "Music" and gives "XYZ", while "/storage" has only two
     * segments and gives null. The path must be non-null because split is always reached.
     */
    public static String getVolumeLabel(Context context, String path) {
        String volumeLabel = null;
        if (context != null) {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // Try to find StorageVolume.
            StorageVolumeInfo volume = StorageManagerHelper.getVolume(manager, new File(path));
            if (volume != null) {
                volumeLabel = volume.getUuid();
            }
        }
        if (volumeLabel == null) {
            String[] paths = path.split("/");
            if (paths.length > 2) {
                volumeLabel = paths[2];
            }
        }
        return volumeLabel;
    }

    /**
     * Below Android N there is no query, and the null return makes getVolumes return an empty
     * list.
     */
    private static List<StorageVolume> queryStorageVolumes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return StorageVolumes.getVolumes();
        }
        return null;
    }

    private static String queryPathState(String path) {
        return StorageVolumes.getVolumeState(path);
    }

    /**
     * Builds a new list on every call without caching it. Volumes whose type mapVolumeType cannot
     * map are dropped.
     */
    public static List<VolumeInfo> getVolumes() {
        List<VolumeInfo> result = new ArrayList<VolumeInfo>();
        if (!AppSettings.supportsVolumeList()) {
            logger.severe("THIS DEVICE DOES NOT SUPPORT VOLUME LIST");
            return result;
        }
        List<StorageVolume> volumes = queryStorageVolumes();
        if (volumes == null) {
            Logger2.logNullVolumes();
            return result;
        }
        for (StorageVolume storageVolume : volumes) {
            // With accept set to true, each non-primary volume is probed on the file system for a
            // readable root.
            VolumeInfo volume = buildVolumeInfo(storageVolume, true);
            if (volume.type == null) {
                continue;
            }
            result.add(volume);
        }
        return result;
    }

    /**
     * refreshStorage uses the result as the secondary volume's removable flag. Emulated paths give
     * false, and any path other than /storage/sdcard0 gives true. For /storage/sdcard0 the result
     * is false only when /storage/emulated/0 exists and both it and its Android folder have the
     * same modification times as the sdcard0 equivalents, and that case also submits a report.
     */
    private static boolean isDuplicateStorage(String path) {
        boolean duplicate = true;
        if (StorageVolumes.isEmulatedPath(path)) {
            return false;
        }
        if ("/storage/sdcard0".equals(path)) {
            // used to check if sdcard0 and primary storage is duplicate.
            File primaryRoot = new File("/storage/emulated/0");
            File secondaryRoot = new File(path);
            File onePrimary = new File(primaryRoot, "Android");
            File oneSecondary = new File(secondaryRoot, "Android");
            // File.lastModified returns 0 for a missing file, so two absent Android folders
            // compare equal here.
            if (primaryRoot.exists() && primaryRoot.lastModified() == secondaryRoot.lastModified()) {
                if (onePrimary.lastModified() == oneSecondary.lastModified()) {
                    duplicate = false;
                }
            }
            if (!duplicate) {
                ErrorReport report = CrashReporter.newReport();
                report.setNote("Secondary storage is internal sdcard0");
                report.submit();
            }
        }
        return duplicate;
    }

    /**
     * Refreshes only when nothing is cached and does not re-check for changes, so it returns the
     * status from the last refresh.
     */
    public static final boolean isPrimaryAvailable() {
        if (primaryVolume == null) {
            refreshStorage();
        }
        return primaryVolume.status == StorageState.AVAILABLE;
    }

    /**
     * The required margin depends on total. Above 3221225472 it is a fifth of total, below
     * 1073741824 it is 209715200, and otherwise it is 524288000. For total 5000000000 the guard is
     * 1000000000. A total of exactly 3221225472 takes the 524288000 branch. storage must be
     * strictly greater than the guard.
     */
    public static boolean hasEnoughSpace(long storage, long total) {
        final long guard;
        if (total > 3221225472L) {
            guard = total / 5;
        } else if (total < 1073741824L) {
            guard = 209715200L;
        } else {
            guard = 524288000L;
        }
        return storage > guard;
    }

    public static final boolean isSecondaryDetected() {
        return secondaryDetected;
    }

    /**
     * Case-insensitive substring test, so "/storage/USBdisk" matches and so does any path with
     * those three letters anywhere in it.
     */
    public static boolean isUsbPath(String path) {
        String lowPath = path.toLowerCase();
        return lowPath.contains("usb");
    }

    /**
     * Reads every value into locals first and assigns both cached volumes only near the end. The
     * primary volume is always marked writable and MAINSTORAGE, and the secondary volume is always
     * typed SDCARD, even when no device was found.
     */
    private static void refreshStorage() {
        File primaryRoot = StorageVolumes.getPrimaryStorageDir();
        StorageState primaryStatus = StorageState.NO_DEVICE;
        StorageState secondaryStatus = primaryStatus;
        boolean secondaryRemovable;
        boolean secondaryWritable;
        String secondaryState = "unknown";
        boolean primaryRemovable;
        String primaryState = "unknown";
        File secondaryRoot = null;
        String secondaryLabel = null;
        String volumeId = null;
        // When there is no mount entry or it has no name, the secondary volume keeps a null root
        // and NO_DEVICE status.
        final StorageEntry mountInfo = getMountInfo();
        if (mountInfo != null && mountInfo.name != null) {
            secondaryRoot = new File(mountInfo.name);
            secondaryStatus = getMountStatus(mountInfo.name);
            // The label and volume id come from the mount entry only when the settings report
            // storage info. Otherwise the label may be looked up later by path.
            if (AppSettings.hasStorageInfo() && mountInfo.state != null) {
                secondaryLabel = mountInfo.state.getUuid();
                volumeId = mountInfo.state.getId();
            }
        }

        // check if primary storage exists
        if (primaryRoot != null) {
            // The per-path Environment methods exist from Lollipop. Older releases can only ask
            // about the single global external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                primaryState = Environment.getExternalStorageState(primaryRoot);
                try {
                    // Environment throws IllegalArgumentException for a path that is not a storage
                    // volume. Both that and a NullPointerException are treated as not removable.
                    primaryRemovable = Environment.isExternalStorageRemovable(primaryRoot);
                } catch (IllegalArgumentException e) {
                    primaryRemovable = false;
                } catch (NullPointerException e) {
                    primaryRemovable = false;
                }
            } else {
                primaryState = Environment.getExternalStorageState();
                try {
                    primaryRemovable = Environment.isExternalStorageRemovable();
                } catch (IllegalArgumentException e) {
                    ErrorReport report = CrashReporter.newReport();
                    report.reset();
                    report.setTitle("RefreshStorage 2 isExternalStorageRemovable");
                    report.setDetail(primaryState + ":" + primaryRoot.getAbsolutePath());
                    report.submit();
                    primaryRemovable = false;
                }
            }

            // Only MEDIA_MOUNTED counts as available. States such as read-only or shared become
            // NOT_AVAILABLE.
            if (Environment.MEDIA_MOUNTED.equals(primaryState)) {
                primaryStatus = StorageState.AVAILABLE;
            } else {
                primaryStatus = StorageState.NOT_AVAILABLE;
            }
        } else {
            // With no primary directory, the status stays NO_DEVICE and the state stays "unknown".
            // A report is still sent.
            ErrorReport report = CrashReporter.newReport();
            report.reset();
            report.setSummary("MAIN STORAGE NOT DETECTED!!!!");
            report.submit();
            primaryRemovable = false;
        }

        // setup secondary storage

        if (secondaryRoot != null) {
            final String secondaryRootPath = secondaryRoot.getAbsolutePath();

            // From Marshmallow the label is looked up through StorageManager. If the context is
            // null, getVolumeLabel skips that lookup and uses the path segment instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Context context = ApplicationHolder.getInstance().getAppContext();
                if (context == null) {
                    Logger2.warn("context null");
                }
                if (secondaryLabel == null) {
                    secondaryLabel = getVolumeLabel(context, secondaryRootPath);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                secondaryState = Environment.getExternalStorageState(secondaryRoot);
                try {
                    secondaryRemovable = Environment.isExternalStorageRemovable(secondaryRoot);
                } catch (IllegalArgumentException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        System.getenv("SECONDARY_STORAGE");
                    }
                    // When Environment rejects the path, the removable flag comes from
                    // isDuplicateStorage instead.
                    secondaryRemovable = isDuplicateStorage(secondaryRootPath);
                }
            } else {
                secondaryRemovable = isDuplicateStorage(secondaryRootPath);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, the secondary root must be a readable, writable, existing
                // directory, must be emulated or allowed by the sdcard-write setting, and must
                // pass the FileUtils write probe. Older releases assume it is writable.
                secondaryWritable = secondaryRoot.canWrite() && secondaryRoot.canRead()
                        && secondaryRoot.exists() && secondaryRoot.isDirectory()
                        && (StorageVolumes.isEmulatedPath(secondaryRootPath) || AppSettings.allowsSdcardWrite())
                        && FileUtils.isWritable(secondaryRootPath);
            } else {
                secondaryWritable = true;
            }
        } else {
            // With no secondary root, removable is the inverse of the primary's flag.
            secondaryWritable = false;
            secondaryRemovable = !primaryRemovable;
        }

        // refresh cache

        primaryVolume = new VolumeInfo();
        // New objects replace the cached ones rather than being changed in place, so a VolumeInfo
        // returned by an earlier getter is never updated.
        primaryVolume.root = primaryRoot;
        primaryVolume.status = primaryStatus;
        primaryVolume.removable = primaryRemovable;
        primaryVolume.state = primaryState;
        primaryVolume.writable = true;
        primaryVolume.type = StorageLocation.MAINSTORAGE;

        secondaryVolume = new VolumeInfo();
        secondaryVolume.root = secondaryRoot;
        secondaryVolume.status = secondaryStatus;
        secondaryVolume.removable = secondaryRemovable;
        secondaryVolume.state = secondaryState;
        secondaryVolume.writable = secondaryWritable;
        secondaryVolume.label = secondaryLabel;
        secondaryVolume.type = StorageLocation.SDCARD;

        // The label and id pair is recorded with StorageVolumes as SDCARD only when the mount
        // entry supplied both.
        if (secondaryLabel != null && volumeId != null) {
            StorageVolumes.cacheVolumeType(secondaryLabel, volumeId, StorageVolume.StorageType.SDCARD);
        }

        // The static root is kept when this refresh found none, which gives isSecondaryChanged a
        // path to query later.
        if (secondaryRoot != null) {
            VolumeManager.secondaryRoot = secondaryRoot;
        }
        // secondaryDetected is true only when no secondary device was found but StorageVolumes
        // still reports an expandable volume on a device whose settings support that check.
        if (secondaryVolume.status == StorageState.NO_DEVICE && AppSettings.supportsSecondaryDetect()) {
            Context context = ApplicationHolder.getInstance().getAppContext();
            secondaryDetected = StorageVolumes.hasExpandVolume(context);
        } else {
            secondaryDetected = false;
        }

        // Recording the /storage time here lets isSecondaryChanged skip the mount lookup until the
        // directory changes again.
        storageLastModified = storageRoot().lastModified();
        StorageState ss = secondaryVolume.status;
        StringBuilder sb = new StringBuilder();
        sb.append("SecondaryStorageStatus:").append(ss);
        logger.fine(sb.toString());

        sb = new StringBuilder();
        sb.append("SecondaryStorageRemovable:").append(secondaryVolume.removable);
        logger.fine(sb.toString());

        sb = new StringBuilder();
        sb.append("SecondaryStorageState:").append(secondaryVolume.state);
        logger.fine(sb.toString());
    }

    /**
     * Rebuilds the primary and secondary volumes without any change check. The USB list is left
     * untouched.
     */
    public static void forceRefresh() {
        refreshStorage();
    }

    /**
     * Builds the new list outside the lock and then swaps it in under the lock, so readers see
     * either the old contents or the new ones.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void refreshUsbVolumes() {
        // Both paths clear the list, so an unsupported device always ends with no USB
        // volumes.
        if (!AppSettings.supportsUsbVolume()) {
            usbVolumes.clear();
            logger.severe("THIS DEVICE DOES NOT SUPPORT USB VOLUME");
            return;
        }

        // setup volumes
        List<VolumeInfo> fresh = new ArrayList<VolumeInfo>();
        // A null result is logged as no USB and leaves the list empty after the swap.
        List<StorageVolume> usbs = getUsbVolumeList();
        if (usbs != null) {
            for (StorageVolume storageVolume : usbs) {
                VolumeInfo volume = buildVolumeInfo(storageVolume, true);
                if (volume.type == null) {
                    continue;
                }
                fresh.add(volume);

                StringBuilder sb = new StringBuilder();
                sb.append("UsbVolumeRoot:").append(volume.root);
                logger.fine(sb.toString());

                StorageState status = volume.status;
                sb = new StringBuilder();
                sb.append("UsbVolumeStatus:").append(status);
                logger.fine(sb.toString());

                sb = new StringBuilder();
                sb.append("UsbVolumeRemovable:").append(volume.removable);
                logger.fine(sb.toString());

                sb = new StringBuilder();
                sb.append("UsbVolumeState:").append(volume.state);
                logger.fine(sb.toString());
            }
        } else {
            logger.fine("UsbVolumeState: no USB");
        }
        synchronized (usbVolumes) {
            usbVolumes.clear();
            usbVolumes.addAll(fresh);
        }
    }

    /**
     * Null or empty paths are ignored. A non-empty path marks USB as detected without checking
     * that it exists, so isUsbDetected then returns true without probing.
     */
    public static void setUsbRootPath(String usbRootPath) {
        if (!TextUtils.isEmpty(usbRootPath)) {
            VolumeManager.usbRootPath = usbRootPath;
            usbDetectedCache = true;
        }
    }

    /**
     * The next isUsbChanged call returns true exactly once, which makes the next getUsbVolumes
     * call rebuild the list.
     */
    public static void markUsbStateDirty() {
        usbStateDirty = true;
    }

    /**
     * The first call runs the full probe and caches its answer. Later calls return the cached
     * value.
     */
    public static boolean isUsbDetected() {
        if (usbDetectedCache == null) {
            usbDetectedCache = detectUsbStorage();
        }
        return usbDetectedCache;
    }

    /**
     * A primary volume gets the primary directory as its root, or a null root under restricted
     * storage. Any other volume is probed for a readable directory only when accept is true, and a
     * volume with no readable directory is left with a null root.
     */
    private static VolumeInfo buildVolumeInfo(StorageVolume volume, boolean accept) {
        VolumeInfo info = new VolumeInfo();
        if (volume.type == StorageVolume.StorageType.PRIMARY) {
            // work around for restrict storage
            if (AppSettings.isRestrictedStorage()) {
                // Restricted storage gives a null root and no write access. mapVolumeType still
                // returns MAINSTORAGE for PRIMARY.
                AppSettings.markUnsupported(Build.VERSION_CODES.P);
                info.root = null;
                info.writable = false;
            } else {
                info.root = StorageVolumes.getPrimaryStorageDir();
                info.writable = true;
            }
        } else {
            if (accept) {
                File root = null;
                boolean ready = false;
                String pathName = null;

                // The label is tried first as a path. If it does not name a readable directory,
                // the volume path mapped through getStoragePath is tried instead.
                String label = volume.label;
                if (label != null) {
                    root = new File(label);
                    pathName = label;
                    ready = root.exists() && root.isDirectory() && root.canRead();
                }

                // if label does not return correct path
                if (!ready) {
                    String path = volume.path;
                    path = StorageVolumes.getStoragePath(path);
                    root = new File(path);
                    pathName = path;
                    ready = root.exists() && root.isDirectory() && root.canRead();
                }

                // Write access needs a ready root, File.canWrite and the FileUtils probe. When
                // neither path was ready, root stays unset and writable is false.
                boolean writable = ready && root.canWrite() && FileUtils.isWritable(pathName);
                if (ready) {
                    info.root = root;
                }
                info.writable = writable;
            } else {
                info.writable = false;
            }
        }
        // The volume's path goes into label, its name into extra and its uuid into state. That
        // state is what isUsbChanged later compares with StorageVolumes.getVolumeState(label).
        info.label = volume.path;
        info.extra = volume.name;
        info.removable = volume.removable;
        info.state = volume.uuid;
        // USB volumes map to USBVOLUME only when a readable root was found, and to USBDOCUMENT
        // otherwise.
        info.type = mapVolumeType(volume, info.root != null);
        // Status is AVAILABLE only when the stored state string equals MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(info.state)) {
            info.status = StorageState.AVAILABLE;
        } else {
            info.status = StorageState.NOT_AVAILABLE;
        }
        return info;
    }

    /**
     * Mutable description of one storage location. Every field is public and set directly by this
     * class.
     */
    public static class VolumeInfo {
        public StorageLocation type;
        public File root;
        public boolean removable;
        public String state;
        public StorageState status;
        public boolean writable;
        public String label;
        public String extra;

        /**
         * Copies only the changeable status fields. type, root and label stay as they were, so the
         * target keeps its own identity.
         */
        public void copyFrom(VolumeInfo v) {
            removable = v.removable;
            state = v.state;
            status = v.status;
            writable = v.writable;
            extra = v.extra;
        }
    }

    /**
     * Returns true when nothing is cached. Otherwise it compares the cached state with a fresh
     * query. With a null root on Lollipop or later, the fresh value stays "unknown". A
     * NullPointerException from Environment is reported and treated as unchanged.
     */
    private static boolean isPrimaryChanged() {
        if (primaryVolume == null) {
            return true;
        } else {
            String state = "unknown";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (primaryVolume.root != null) {
                        state = Environment.getExternalStorageState(primaryVolume.root);
                    }
                } catch (NullPointerException e) {
                    ErrorReport report = CrashReporter.newReport();
                    report.reset();
                    report.setSummary("CHROMEOS 9 NULL POINTER");
                    report.setThrowable(e);
                    report.setDetail("root exist:" + primaryVolume.root.exists());
                    report.submit();
                    return false;
                }
            } else {
                state = Environment.getExternalStorageState();
            }

            return !primaryVolume.state.equals(state);
        }
    }

    /**
     * First compares state strings. Below Lollipop the fresh value is always "unknown", so a
     * cached "unknown" passes on to the mount-status comparison. That comparison uses the cached
     * root if there is one. Otherwise it re-reads mount info only when the /storage time differs,
     * and else it queries with a null mount point.
     */
    private static boolean isSecondaryChanged() {
        if (secondaryVolume == null) {
            return true;
        } else {
            String state = "unknown";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (secondaryVolume.root != null) {
                        state = Environment.getExternalStorageState(secondaryVolume.root);
                    } else {
                        if (secondaryRoot != null) {
                            // When the cached volume has no root, the last root remembered across
                            // refreshes is queried instead.
                            state = Environment.getExternalStorageState(secondaryRoot);
                        }
                    }
                } catch (NullPointerException e) {
                    ErrorReport report = CrashReporter.newReport();
                    report.reset();
                    report.setSummary("getExternalStorageState null pointer");
                    report.setThrowable(e);
                    report.submit();
                    return false;
                }
            } else {
                state = "unknown";
            }
            if (!secondaryVolume.state.equals(state)) {
                return true;
            } else {
                String mountPoint = null;
                if (secondaryVolume.root != null) {
                    mountPoint = secondaryVolume.root.getAbsolutePath();
                } else {
                    long last = storageRoot().lastModified();
                    if (storageLastModified != last) {
                        StorageEntry mountInfo = getMountInfo();
                        if (mountInfo != null) {
                            if (mountInfo.name != null) {
                                mountPoint = mountInfo.name;
                            }
                        }
                    }
                }
                StorageState newStatus = getMountStatus(mountPoint);
                return secondaryVolume.status != newStatus;
            }
        }
    }

    // divide into two case, support target and not
    private static boolean isUsbChanged() {
        // When the device does not support USB volumes, this always returns false, so
        // getUsbVolumes never rebuilds and keeps returning the list as it stands.
        if (!AppSettings.supportsUsbVolume()) {
            return false;
        }

        // if manually being mark changed by caller
        if (usbStateDirty) {
            // The flag is cleared before returning, so only the first caller after
            // markUsbStateDirty sees the change.
            usbStateDirty = false;
            return true;
        }

        // if some external storage changed
        synchronized (usbVolumes) {
            for (VolumeInfo volume : usbVolumes) {
                // Entries without a label have no path to query and never trigger a rebuild.
                if (volume.label == null) {
                    continue;
                }
                String newState = queryPathState(volume.label);
                // The first volume whose fresh state differs ends the scan with true.
                if (!volume.state.equals(newState)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replacing the "unknown" placeholder with an empty string makes the next change check see a
     * different state, for example a fresh "unknown" against a cached "". Each affected volume is
     * then rebuilt, unless the fresh query itself returns an empty string.
     */
    public static void clearUnknownStates() {
        if (secondaryVolume != null && "unknown".equals(secondaryVolume.state)) {
            secondaryVolume.state = "";
        }
        if (primaryVolume != null && "unknown".equals(primaryVolume.state)) {
            primaryVolume.state = "";
        }
        synchronized (usbVolumes) {
            for (VolumeInfo volume : usbVolumes) {
                if (volume != null && "unknown".equals(volume.state)) {
                    volume.state = "";
                }
            }
        }
    }

    /**
     * These wrappers route every mount and USB query in this class through StorageVolumes.
     */
    private static final StorageEntry getMountInfo() {
        return StorageVolumes.getStorageRoot();
    }

    private static StorageState getMountStatus(String mountPoint) {
        return StorageVolumes.getStorageState(mountPoint);
    }

    private static List<StorageVolume> getUsbVolumeList() {
        return StorageVolumes.listUsbVolumes();
    }

    /**
     * Probes in a fixed order. Support for the volume list gives false, an existing cached path
     * gives true, and support for USB volumes gives false. Then it looks for USB-named entries
     * under /storage, under /mnt when the settings allow, at the mount point StorageVolumes finds,
     * under /Removable and under /storage/removable. Only the mount-point branch stores a path.
     */
    private static boolean detectUsbStorage() {
        if (AppSettings.supportsVolumeList()) {
            return false; // use storage volume method
        }
        if (usbRootPath != null) {
            File usbRoot = new File(usbRootPath);
            if (usbRoot.exists()) {
                return true; // cached
            }
        }
        if (AppSettings.supportsUsbVolume()) {
            return false; // use volume manager
        }
        FileFilter usbOnly = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String path = pathname.getAbsolutePath();
                return VolumeManager.isUsbPath(path);
            }
        };
        File storages = new File("/storage");
        if (storages.exists()) {
            // listFiles returns null when the directory cannot be read, so a null result counts as
            // finding nothing.
            File[] detected = storages.listFiles(usbOnly);
            if (detected != null && detected.length > 0) {
                return true;
            }
        }
        if (AppSettings.hasMntStorage()) {
            File mnts = new File("/mnt");
            if (mnts.exists()) {
                File[] detected = mnts.listFiles(usbOnly);
                if (detected != null && detected.length > 0) {
                    return true;
                }
            }
        }

        // maybe find mount path
        String mountPath = StorageVolumes.findUsbMountPoint();
        if (mountPath != null) {
            File mountRoot = new File(mountPath);
            if (mountRoot.exists()) {
                usbRootPath = mountRoot.getAbsolutePath();
                return true;
            }
        }

        File removableRoot = new File("/Removable");
        if (removableRoot.exists()) {
            File[] detected = removableRoot.listFiles(usbOnly);
            if (detected != null && detected.length > 0) {
                return true;
            }
        }
        removableRoot = new File("/storage/removable");
        if (removableRoot.exists()) {
            File[] detected = removableRoot.listFiles(usbOnly);
            if (detected != null && detected.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached path only if it is both readable and writable. Otherwise it searches the
     * same places as detectUsbStorage, without the settings checks, and caches whatever it finds.
     * The mount-point branch only needs the path to exist.
     */
    public static File getUsbRoot() {
        File usbRoot;
        if (usbRootPath != null) {
            usbRoot = new File(usbRootPath);
            if (usbRoot.canWrite() && usbRoot.canRead()) {
                return usbRoot;
            }
        }
        File storageRoot = new File("/storage");
        usbRoot = findWritableChild(storageRoot);
        if (usbRoot != null) {
            usbRootPath = usbRoot.getAbsolutePath();
            return usbRoot;
        }
        if (AppSettings.hasMntStorage()) {
            File mntRoot = new File("/mnt");
            usbRoot = findWritableChild(mntRoot);
            if (usbRoot != null) {
                usbRootPath = usbRoot.getAbsolutePath();
                return usbRoot;
            }
        }

        // maybe find mount path
        String mountPath = StorageVolumes.findUsbMountPoint();
        if (mountPath != null) {
            File mountRoot = new File(mountPath);
            if (mountRoot.exists()) {
                usbRootPath = mountRoot.getAbsolutePath();
                return mountRoot;
            }
        }

        File removableRoot = new File("/Removable");
        usbRoot = findWritableChild(removableRoot);
        if (usbRoot != null) {
            usbRootPath = usbRoot.getAbsolutePath();
            return usbRoot;
        }
        removableRoot = new File("/storage/removable");
        usbRoot = findWritableChild(removableRoot);
        if (usbRoot != null) {
            usbRootPath = usbRoot.getAbsolutePath();
            return usbRoot;
        }

        return null;
    }

    /**
     * Searches three levels deep. The first level is USB-named directories under folder, and the
     * next two are any subdirectories. The first readable and writable one wins, in listFiles
     * order. For example, if /storage/usb1 is not writable but /storage/usb1/part1 is, part1 is
     * returned.
     */
    private static File findWritableChild(File folder) {
        if (!folder.exists()) {
            return null;
        }
        FileFilter usbOnly = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String path = pathname.getAbsolutePath();
                if (!VolumeManager.isUsbPath(path)) {
                    return false;
                }
                if (!pathname.isDirectory()) {
                    return false;
                }
                return true;
            }
        };
        FileFilter foldersOnly = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };
        File[] children = folder.listFiles(usbOnly);
        if (children != null) {
            for (File child : children) {
                if (child.canRead() && child.canWrite()) {
                    return child;
                }
                File[] subChildren = child.listFiles(foldersOnly);
                if (subChildren != null) {
                    for (File subChild : subChildren) {
                        if (subChild.canWrite() && subChild.canRead()) {
                            return subChild;
                        }
                        File[] childChildren = subChild.listFiles(foldersOnly);
                        if (childChildren != null) {
                            for (File childChild : childChildren) {
                                if (childChild.canRead() && childChild.canWrite()) {
                                    return childChild;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Prefers the external cache directory and falls back to the app's internal cache directory
     * when that is unavailable.
     */
    public static final File getCacheDir(Context ctx) {
        File externalCacheDir = getExternalCacheDir(ctx);
        if (externalCacheDir != null) {
            return externalCacheDir;
        } else {
            return ctx.getCacheDir();
        }
    }

    /**
     * Both tier getters return the same stored storage-full threshold.
     */
    public static int getUserStorageTier(Context context) {
        return SettingsStore.getStorageFullThreshold(context);
    }

    public static int getUserStorageTierAlt(Context context) {
        return SettingsStore.getStorageFullThreshold(context);
    }

    /**
     * Only the first successful call uses its context, and later calls return that cached
     * directory whatever context they pass. Any of the caught exceptions gives null, which is not
     * cached.
     */
    private static File getExternalCacheDir(Context context) {
        try {
            if (externalCacheRoot == null) {
                externalCacheRoot = context.getExternalCacheDir();
            }
            return externalCacheRoot;
        } catch (NullPointerException e) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Uses a .localcache folder under the primary directory, with a .nomedia marker that stops the
     * media scanner from indexing it. The path is returned even if mkdirs or createNewFile fails.
     * Without a primary directory it falls back to getCacheDir.
     */
    public static File getLocalCacheDir(Context context) {
        File file = null;
        File primary = StorageVolumes.getPrimaryStorageDir();
        if (primary != null) {
            File localCacheRoot = new File(primary, ".localcache");
            if (!localCacheRoot.exists()) {
                localCacheRoot.mkdirs();
            }
            File nomedia = new File(localCacheRoot, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    // ignore
                }
            }
            file = localCacheRoot;

        } else {
            file = VolumeManager.getCacheDir(context);
        }
        return file;
    }

    /**
     * Same lazy caching as getExternalCacheDir: a null result or a caught exception is retried on
     * the next call, and a success is reused whatever context is passed later.
     */
    private static File getExternalFilesDir(Context context) {
        try {
            if (externalFilesRoot == null) {
                externalFilesRoot = context.getExternalFilesDir(null);
            }
            return externalFilesRoot;
        } catch (NullPointerException e) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static final File getFilesDirOrDefault(Context context) {
        File externalFileRoot = getExternalFilesDir(context);
        if (externalFileRoot != null) {
            return externalFileRoot;
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * Volume types not listed in the switch map to null, and both callers drop volumes with a null
     * type.
     */
    private static StorageLocation mapVolumeType(StorageVolume volume, boolean hasAccess) {
        StorageLocation location = null;
        switch (volume.type) {
            case PRIMARY:
                location = StorageLocation.MAINSTORAGE;
                break;
            case SDCARD:
                location = StorageLocation.SDCARD;
                break;
            case SDCARD_DOCUMENT:
                location = StorageLocation.SDCARD_DOCUMENT;
                break;
            case ODD:
                location = StorageLocation.ODD_DOCUMENT;
                break;
            case USB:
                if (hasAccess) {
                    location = StorageLocation.USBVOLUME;
                } else {
                    location = StorageLocation.USBDOCUMENT;
                }
                break;
            case CHROMEOS:
                location = StorageLocation.CHROME_DOCUMENT;
                break;
            case UNKNOWN_STORAGE:
                location = StorageLocation.UNKNOWN_DOCUMENT;
                break;
        }
        return location;
    }

    /**
     * Picks one of four messages from the primary volume's removable flag and whether its state is
     * MEDIA_SHARED. It refreshes only when nothing is cached.
     */
    public static final String getStorageMessage(Context context) {
        if (primaryVolume == null) {
            refreshStorage();
        }
        String state = primaryVolume.state;
        boolean removable = primaryVolume.removable;
        if (removable) {
            if (Environment.MEDIA_SHARED.equals(state)) {
                return context.getString(R.string.sdcard_used_as_mass_storage);
            } else {
                return context.getString(R.string.no_sdcard);
            }
        } else {
            if (Environment.MEDIA_SHARED.equals(state)) {
                return context.getString(R.string.usb_storage_used_as_mass_storage);
            } else {
                return context.getString(R.string.usb_storage_no_mount);
            }
        }
    }

    /**
     * A detected change rebuilds the secondary volume as well, because refreshStorage always
     * rebuilds both.
     */
    public static final VolumeInfo getPrimaryVolume() {
        boolean changed = isPrimaryChanged();
        if (changed) {
            if (primaryVolume != null) {
                logger.fine("PRIMARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return primaryVolume;
    }

    /**
     * Falls back to "/" when the primary volume has no root, after reporting whether a direct
     * lookup of the primary directory also fails.
     */
    public static final String getMainStoragePath() {
        if (primaryVolume == null) {
            refreshStorage();
        }
        if (primaryVolume.root != null) {
            return primaryVolume.root.getAbsolutePath();
        } else {
            File primary = StorageVolumes.getPrimaryStorageDir();
            if (primary == null) {
                ErrorReport report = CrashReporter.newReport();
                report.setTitle("GET MAIN STORAGE PATH FAILED");
                report.setDetail("null");
                report.submit();
            } else {
                ErrorReport report = CrashReporter.newReport();
                report.setTitle("GET MAIN STORAGE PATH FAILED");
                report.setDetail(primary.getAbsolutePath());
                report.submit();
            }
            return "/";
        }
    }

    /**
     * Maps the volume states to an index into the string array, which needs at least six entries.
     * Without a secondary device: removable and available gives 3, removable and unavailable gives
     * 4, fixed and available gives 0, fixed and unavailable gives 5. With a secondary device:
     * available gives 1, otherwise 2.
     */
    public static String getSdcardTypeLabel(Context context) {
        if (secondaryVolume == null || primaryVolume == null) {
            refreshStorage();
        }
        String[] labels;
        labels = context.getResources().getStringArray(R.array.dev_settings_sdcard_type_string);
        int index;
        if (secondaryVolume.status == StorageState.NO_DEVICE) {
            if (primaryVolume.removable) {
                if (primaryVolume.status == StorageState.AVAILABLE) {
                    index = 3;
                } else {
                    index = 4;
                }
            } else {
                if (primaryVolume.status == StorageState.AVAILABLE) {
                    index = 0;
                } else {
                    index = 5;
                }
            }
        } else {
            if (secondaryVolume.status == StorageState.AVAILABLE) {
                index = 1;
            } else {
                index = 2;
            }
        }
        return labels[index];
    }

    /**
     * A detected change rebuilds the primary volume as well, because refreshStorage always
     * rebuilds both.
     */
    public static final VolumeInfo getSecondaryVolume() {
        boolean changed = isSecondaryChanged();
        if (changed) {
            if (secondaryVolume != null) {
                logger.fine("SECONDARY STORAGE STATUS CHANGED!!!!");
            }

            refreshStorage();
        }
        return secondaryVolume;
    }

    /**
     * Returns null when the last refresh found no secondary root. The result is not checked for
     * changes.
     */
    public static final String getSecondaryPath() {
        if (secondaryVolume == null) {
            refreshStorage();
        }
        if (secondaryVolume.root != null) {
            return secondaryVolume.root.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * The comparison is strict, so a size of exactly 52428800 does not count as large.
     */
    public static boolean isLargeFile(long size) {
        return size > 52428800L;
    }

    /**
     * Refreshes only when nothing is cached, so the status may be from an earlier refresh.
     */
    public static final StorageState getSecondaryStatus() {
        if (secondaryVolume == null) {
            refreshStorage();
        }
        return secondaryVolume.status;
    }

    /**
     * Sorts the primary directory's total space into buckets: up to 8589934592 gives 95, up to
     * 17179869184 gives 96, up to 34359738368 gives 97, and anything larger gives 98. For example,
     * 10000000000 gives 96. A missing directory or a zero total also gives 97.
     */
    public static int getStorageSizeClass() {
        // sometimes the primary storage is not mounted then there is no root
        File storageRoot = StorageVolumes.getPrimaryStorageDir();
        if (storageRoot == null) {
            return 97;
        }
        long total = storageRoot.getTotalSpace();
        if (total == 0) {
            return 97;
        }
        if (total <= 8589934592L) {
            return 95;
        } else if (total <= 17179869184L) {
            return 96;
        } else if (total <= 34359738368L) {
            return 97;
        } else {
            return 98;
        }
    }
}
