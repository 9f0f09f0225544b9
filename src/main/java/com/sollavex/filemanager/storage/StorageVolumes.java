/*
 * Locates the device's storage volumes (primary storage, removable SD cards, USB drives and
 * others), picks an SD card root and reports whether a path is usable, with a separate strategy
 * for each API level. A volume's type is worked out first from its mount id and the AndroidVolume
 * that StorageHelper pairs with it, then from /proc/mounts, and results go into a static cache
 * shared by all callers. getStorageRoot and getStorageState branch on Build.VERSION.SDK_INT. Newer
 * levels query the StorageManagerHelper volume list; other paths fall back to the app's external
 * files dirs, the SECONDARY_STORAGE variable, mount tables and fixed path lists. Unexpected device
 * layouts are sent as silent CrashReporter reports instead of being thrown.
 */
package com.sollavex.filemanager.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;

import androidx.collection.ArraySet;
import androidx.core.os.EnvironmentCompat;

import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.cache.StorageEntry;
import com.sollavex.filemanager.cache.StorageState;
import com.sollavex.filemanager.cache.StorageVolume;
import com.sollavex.filemanager.cache.StorageVolume.StorageType;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.util.DisplayUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

public class StorageVolumes {

    private static final Logger log = AppLogger.getClassLogger(StorageVolumes.class);

    /**
     * Seed for blacklistedUuids; ids in this list count as known to isBlacklistedUuid, which lets
     * findVolumeForApi24 skip its invalid-UUID report for them.
     */
    static String[] volumeIdNames = {
            "IPSM",
            "external_sd1",
            "external_sd2",
            "extsd",
            "external_sd",
            "fakeUuid"
    };

    /**
     * Candidate SD card roots that findKnownSdCardPath tries in order. The first one that exists,
     * is a readable directory and is not the primary path wins, so the order sets priority.
     */
    static String[] sdCardPaths = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/external_sd",
            "/storage/extsd",
            "/storage/ext_sdcard1",
    };

    /**
     * Wider candidate list that guessDefaultStoragePath scans in order. That method is the last
     * resort for findSecondaryStorage and the only strategy below KitKat.
     */
    @SuppressLint("SdCardPath")
    static String[] sdCardPathsExtended = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/storage/external_sd",
            "/storage/extsd",
            "/mnt/ext_card",
            "/mnt/sdcard2",
            "/mnt/external1",
            "/mnt/sdcard-ext",
            "/mnt/extSdCard",
            "/mnt/sdextcard",
            "/mnt/external_sd",
            "/mnt/extsd",
    };

    /**
     * Paired by index with sdCardManufacturers in guessDefaultStoragePath: entry i is accepted
     * only when Build.MANUFACTURER equals manufacturer i, so both arrays must keep the same length
     * and order.
     */
    @SuppressLint("SdCardPath")
    static String[] legacyMountPaths = {
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/_ExternalSD",
    };

    /**
     * Compared with Build.MANUFACTURER using case-sensitive equals, so each entry must match the
     * exact value the device reports.
     */
    static String[] sdCardManufacturers = {
            "samsung",
            "htc",
            "lge"
    };

    /**
     * Resolved volume types keyed by makeCacheKey(uuid, mount id), for example
     * "0001-BBA5:public:179,1". The resolver methods and cacheVolumeType fill it, and
     * resolveVolumeType reads it first.
     */
    static HashMap<String, StorageType> volumeTypeCache = new HashMap<>();
    /**
     * Built once as a copy of volumeIdNames' elements, so later changes to that array do not reach
     * this set.
     */
    static HashSet<String> blacklistedUuids = new HashSet<>(Arrays.asList(volumeIdNames));

    /**
     * Returns primary storage directory. This method returns null if Primary
     * storage is not available.
     */
    public static File getPrimaryStorageDir() {
        // Environment.getExternalStorageDirectory can throw here. Both exception types are
        // reported silently and turned into a null return, so callers in this class guard against
        // null.
        try {
            return Environment.getExternalStorageDirectory();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setMessage("PRIMARY STORAGE FAILED");
            error.setException(e);
            error.send();
        }
        return null;
    }

    /**
     * Returns '/storage/' + volume Id.
     */
    public static String getStoragePath(String volId) {
        // Does not check that the directory exists; "0001-BBA5" gives "/storage/0001-BBA5".
        return "/storage/" + volId;
    }

    /**
     * Builds a comma-joined list of /storage child names for diagnostic reports, skipping
     * emulated, self, enc_emulated, Private and remote in any case. Each name gets a trailing
     * comma, so children "0001-BBA5" and "usb" yield "0001-BBA5,usb,". An empty or unlistable
     * /storage yields "".
     */
    static String listStorageDirNames() {
        File storage = new File("/storage");
        File[] children = storage.listFiles();
        String cstring = "";
        if (children != null) {
            for (File child : children) {
                if (child == null) {
                    continue;
                }
                String name = child.getName();
                if ("emulated".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("self".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("enc_emulated".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("remote".equalsIgnoreCase(name)) {
                    continue;
                }
                cstring += name + ",";
            }
        }

        return cstring;
    }

    /**
     * Last typing source: finds a vold public block device line in /proc/mounts that mentions the
     * volume's UUID, then types the volume by the device id in that line's first field.
     */
    private static StorageType findVolumeFromProcMounts(StorageVolumeInfo volume) {
        String volumeUuid = volume.getUuid();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.trim().toLowerCase(Locale.US);
                // The prefix test runs on the trimmed, lowercased line, but the UUID test below
                // uses the original line, so the UUID match stays case-sensitive.
                if (!lowerLine.startsWith("/dev/block/vold/public")) {
                    continue;
                }

                if (!line.contains(volumeUuid)) {
                    continue;
                }

                // "/dev/block/vold/" is 16 characters, so a first field of
                // "/dev/block/vold/public:8,1" leaves "public:8,1". It is lowercase because it
                // comes from lowerLine.
                String volString = lowerLine.split("\\s+")[0];
                volString = volString.substring(16);

                log.fine("StorageVolume Id (/proc/mounts) : " + volString);

                // No AndroidVolume is passed, so only the id decides; a null result moves on to
                // the next matching line instead of stopping.
                StorageType type = resolveVolumeTypeFromMount(volume, volumeUuid, volString, null);
                if (type != null) {
                    return type;
                }
            }
        } catch (Exception ignore) {
            // Any failure, including an unreadable /proc/mounts, is printed and gives null, which
            // leaves resolveVolumeType to answer UNKNOWN.
            ignore.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return null;
    }

    /**
     * First typing source: pairs the volume with an AndroidVolume through StorageHelper. A volume
     * that has a mount id is typed by that id; one without an id is typed only by the
     * AndroidVolume's SD and USB flags.
     */
    private static StorageType resolveVolumeTypeFromApi(StorageManager storageManager,
            StorageVolumeInfo volume) {
        try {
            AndroidVolume androidVolume = StorageHelper.findAndroidVolume(storageManager, volume);
            // When getId is non-null this branch is taken even if androidVolume is null, and its
            // result, null included, is returned without trying the flags.
            if (volume.getId() != null) {
                StorageType type = resolveVolumeTypeFromMount(volume, volume.getUuid(), volume.getId(),
                        androidVolume);
                return type;
            } else if (androidVolume != null) {
                StorageType type = resolveVolumeTypeFromInfo(volume.getUuid(), androidVolume);
                return type;
            }
        } catch (Exception ignore) {

        }
        // Exceptions from the helpers are swallowed, so a failure looks the same as "not resolved"
        // and the caller moves on to /proc/mounts.
        return null;
    }

    /**
     * Tries sources in a fixed order: cache, platform API, /proc/mounts, then UNKNOWN. The
     * resolvers cache the types they find. The final UNKNOWN is not cached, so such a volume is
     * probed again on every call.
     */
    private static StorageType resolveVolumeType(StorageManager storageManager,
            StorageVolumeInfo volume) {
        // The key combines the UUID and the mount id, so the same UUID under a different mount id
        // is resolved afresh.
        String cacheKey = makeCacheKey(volume.getUuid(), volume.getId());
        StorageType cached = volumeTypeCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        if (volume != null) {
            StorageType fromApi = resolveVolumeTypeFromApi(storageManager, volume);
            if (fromApi != null) {
                return fromApi;
            }
        }

        StorageType fromProcMount = findVolumeFromProcMounts(volume);
        if (fromProcMount != null) {
            return fromProcMount;
        }

        return StorageType.UNKNOWN;
    }

    /**
     * Returns list of usable volumes.
     */
    public static List<StorageVolume> getVolumes() {
        // Builds the list of storage locations. The first primary volume becomes PRIMARY; every
        // non-primary volume with a UUID other than "Private" is added with the type
        // resolveVolumeType gives it.
        Context context = ApplicationHolder.getInstance().getAppContext();
        List<StorageVolume> result = new ArrayList<>();

        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);

        // Without a StorageManager an empty list is returned, never null.
        if (storageManager == null) {
            return result;
        }

        List<StorageVolumeInfo> volumes = StorageManagerHelper.getVolumes(storageManager);

        boolean isPrimaryLoaded = false;

        for (StorageVolumeInfo volume : volumes) {
            volume.getId();
            String path = volume.getPath();
            String volumeId = volume.getUuid();

            String desc = volume.getDescription(context);
            String state = volume.getState();
            boolean removable = volume.isRemovable();

            // Only the first primary entry becomes PRIMARY. Any further primary volume is kept
            // only when it resolves to USB, and then it goes through the UUID checks below like
            // any other volume.
            if (volume.isPrimary()) {
                if (!isPrimaryLoaded) {
                    StorageVolume primary = new StorageVolume(StorageType.PRIMARY, desc, volumeId, state, path,
                            removable);
                    result.add(primary);
                    isPrimaryLoaded = true;
                    continue;
                }
                StorageType type = resolveVolumeType(storageManager, volume);
                if (type != StorageType.USB) {
                    continue;
                }
            }

            // Volumes with no UUID, or with the id "Private" in any case, are never listed.
            if (volumeId == null) {
                continue;
            }
            if ("Private".equalsIgnoreCase(volumeId)) {
                continue;
            }

            StorageType type = resolveVolumeType(storageManager, volume);
            // removable is passed on as the volume reports it, whereas listUsbVolumes always
            // passes true.
            StorageVolume vol = new StorageVolume(type, desc, volumeId, state, path,
                    removable);
            result.add(vol);
        }

        return result;
    }

    /**
     * Returns the raw state string of the non-primary volume whose UUID equals volId, with a null
     * state turned into MEDIA_UNKNOWN. If no volume matches, API 23 exactly also checks the USB
     * ids parsed from /proc/mounts and treats a hit as MEDIA_MOUNTED. Every other outcome,
     * exceptions included, gives MEDIA_UNKNOWN.
     */
    public static String getVolumeState(String volId) {
        try {
            Context context = ApplicationHolder.getInstance().getAppContext();
            StorageManager storageManager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);

            List<StorageVolumeInfo> volumes = StorageManagerHelper.getVolumes(storageManager);

            for (StorageVolumeInfo volume : volumes) {
                if (volume.isPrimary()) {
                    continue;
                }
                String volumeId = volume.getUuid();
                if (volumeId == null) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(volumeId)) {
                    continue;
                }
                if (volumeId.equals(volId)) {
                    String state = volume.getState();
                    if (state == null) {
                        state = Environment.MEDIA_UNKNOWN;
                    }

                    return state;
                }
            }

            // Only SDK 23 gets this fallback; listUsbVolumes uses the same id set there when the
            // volume list yields no USB entry.
            if (Build.VERSION.SDK_INT == 23) {
                Set<String> usbIds = collectUsbVolumeIds();

                for (String usbId : usbIds) {
                    if (usbId.equals(volId)) {
                        return Environment.MEDIA_MOUNTED;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are reported silently and the method still answers MEDIA_UNKNOWN.
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setError("GET VOLUME STATE EXCEPTION");
            error.setException(e);
            error.send();
        }
        return Environment.MEDIA_UNKNOWN;
    }

    /**
     * The trailing slash means "/storage/emulated" itself does not match, while
     * "/storage/emulated/0" does. absPath must be non-null.
     */
    public static boolean isEmulatedPath(String absPath) {
        return absPath.startsWith("/storage/emulated/");
    }

    /**
     * Matches the short form, such as "0001-BBA5": exactly 9 characters with '-' at index 4. The
     * other characters are not checked, and null gives false.
     */
    public static boolean isShortVolumeId(String uuid) {
        if (uuid == null || uuid.length() != 9) {
            return false;
        }
        return uuid.charAt(4) == '-';
    }

    /**
     * Exact, case-sensitive membership in blacklistedUuids; null gives false because the set holds
     * no null.
     */
    public static boolean isBlacklistedUuid(String uuid) {
        return blacklistedUuids.contains(uuid);
    }

    /**
     * This method will check both device and file information.
     */
    static boolean isSameVolumeDir(File dir1, File dir2) {
        // Heuristic test for whether two directories lie on the same storage, used to spot an
        // emulated path that is really the primary volume. When Os.stat is allowed, a non-zero
        // inode decides alone. Otherwise it compares the lastModified times of the directories and
        // of their Android and .android_secure children, then requires equal child counts. A null
        // argument gives false.
        if (dir1 == null || dir2 == null) {
            return false;
        }

        if (AppSettings.canUseOsStat()) {
            try {
                StructStat stat1 = Os.stat(dir1.getAbsolutePath());
                StructStat stat2 = Os.stat(dir2.getAbsolutePath());

                // A non-zero inode on dir1 settles the answer. When it is zero, the stat data can
                // only disprove a match, through a differing mtime or a differing non-zero device,
                // and the File checks below take over.
                if (stat1.st_ino != 0) {
                    return stat1.st_ino == stat2.st_ino;
                } else {
                    if (stat1.st_mtime != stat2.st_mtime) {
                        return false;
                    }
                    if (stat1.st_dev != 0) {
                        if (stat1.st_dev != stat2.st_dev) {
                            return false;
                        }
                    }
                }
            } catch (Exception ignore) {
                // Stat failures are ignored so that the File-based checks still run.
                ;
            }
        }

        // File.lastModified returns 0 for a missing file, so two absent Android or .android_secure
        // folders count as equal in these checks.
        if (dir1.lastModified() != dir2.lastModified()) {
            return false;
        }
        File android1 = new File(dir1, "Android");
        File android2 = new File(dir2, "Android");
        if (android1.lastModified() != android2.lastModified()) {
            return false;
        }

        // Known aliases: when dir1 is /storage/sdcard0 and dir2 is /storage/emulated/0 or
        // /storage/emulated/legacy, matching timestamps so far are taken as proof.
        if ("/storage/sdcard0".equals(dir1.getAbsolutePath())) {
            if ("/storage/emulated/0".equals(dir2.getAbsolutePath())) {
                return true;
            }
            if ("/storage/emulated/legacy".equals(dir2.getAbsolutePath())) {
                return true;
            }
        }

        File secure1 = new File(dir1, ".android_secure");
        File secure2 = new File(dir2, ".android_secure");
        if (secure1.lastModified() != secure2.lastModified()) {
            return false;
        }

        String[] list1 = dir1.list();
        String[] list2 = dir2.list();
        // Listings that are unreadable or differ in length count as different. Both branches send
        // a silent warning carrying the two paths before they answer.
        if ((list1 == null || list2 == null) || list1.length != list2.length) {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setWarning("SAME FOLDER CHECK 2?");
            error.setDetail(dir1.getAbsolutePath() + ","
                    + dir2.getAbsolutePath());
            error.send();
            return false;
        } else {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setWarning("SAME FOLDER CHECK 1?");
            error.setDetail(dir1.getAbsolutePath() + ","
                    + dir2.getAbsolutePath());
            error.send();
        }

        return true;
    }

    /**
     * Accepts three forms: 16 digits or uppercase letters; 36 characters with '-' at 8, 13, 18 and
     * 23, the rest unchecked; or 40 digits or uppercase letters. Lowercase input and the short
     * "0001-BBA5" form fail, and null gives false.
     */
    public static boolean isValidUuid(String uuid) {
        if (uuid == null) {
            return false;
        }

        if (uuid.matches("[0-9A-Z]{16}")) {
            return true;
        }

        if (uuid.length() == 36 && uuid.charAt(8) == '-' && uuid.charAt(13) == '-'
                && uuid.charAt(18) == '-' && uuid.charAt(23) == '-') {
            return true;
        }

        if (uuid.matches("[0-9A-Z]{40}")) {
            // 665906BE5906A9196AF006DDC7DF9470BC19F179
            return true;
        }

        return false;
    }

    /**
     * True only when StorageManagerHelper maps the path to a volume with a UUID whose resolved
     * type StorageVolume.isUsb accepts. A null context, no matching volume or a null UUID all give
     * false. findSdCardRoot uses this to turn away USB paths.
     */
    private static boolean isRemovableVolumePath(Context context, String path) {
        if (context == null) {
            return false;
        }

        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        StorageVolumeInfo volume = StorageManagerHelper.getVolume(storageManager, new File(
                path));
        if (volume == null) {
            return false;
        }
        String volumeId = volume.getUuid();
        if (volumeId != null) {
            StorageType type = resolveVolumeType(storageManager, volume);
            if (StorageVolume.isUsb(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null parts become the text "null", so makeCacheKey(null, "x") is "null:x".
     */
    private static String makeCacheKey(String uuid, String mountPoint) {
        return uuid + ":" + mountPoint;
    }

    /**
     * A later call with the same uuid and mount point replaces the earlier type.
     */
    public static void cacheVolumeType(String uuid, String mountPoint, StorageType type) {
        String cacheKey = makeCacheKey(uuid, mountPoint);
        volumeTypeCache.put(cacheKey, type);
    }

    /**
     * Sends a silent report of an unrecognised volume id, but only during the first launch; null
     * ids and ids under /media/fuse/crostini are skipped. The message is chosen by firstExpected
     * before supported, so firstExpected wins when both are true. The id is shortened with
     * normalizeVolumeId, and flags are 0 without an AndroidVolume.
     */
    private static void logUnknownVolumeId(String volumeId, String desc, String path,
            AndroidVolume androidVolume, boolean supported, boolean firstExpected) {
        if (!AppSession.isFirstLaunch()) {
            return;
        }

        if (volumeId == null) {
            return;
        }

        if (volumeId.startsWith("/media/fuse/crostini")) {
            return;
        }

        int flags = 0;
        if (androidVolume != null) {
            flags = androidVolume.getFlags();
        }

        if (firstExpected) {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setWarning("Unknown Volume Id format chrome 1:");
            error.setDetail("volumeId:" + normalizeVolumeId(volumeId) + ",desc:" + desc
                    + ",path:" + path + ",flags:" + flags);
            error.send();
        } else if (supported) {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setWarning("Unknown Volume Id format chrome 2:");
            error.setDetail("volumeId:" + normalizeVolumeId(volumeId) + ",desc:" + desc
                    + ",path:" + path + ",flags:" + flags);
            error.send();
        } else {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setWarning("Unknown Volume Id format 3:");
            error.setDetail("volumeId:" + normalizeVolumeId(volumeId) + ",desc:" + desc
                    + ",path:" + path + ",flags:" + flags);
            error.send();
        }
    }

    /**
     * Shortens a mount id to its leading part. The first cut is at any ',', '_', '.' or '-', so
     * "public:179,1" becomes "public:179" and is returned at once. Ids without those characters
     * are cut at the position DisplayUtils.nthIndexOf gives for the second ':', if any, and ids
     * starting with a digit may be cut again below.
     */
    static String normalizeVolumeId(String volumeId) {
        String[] split = volumeId.split("[,_.-]");
        if (!volumeId.equals(split[0])) {
            return split[0];
        }

        int firstColon = DisplayUtils.nthIndexOf(volumeId, ':', 2);
        if (firstColon != -1) {
            return volumeId.substring(0, firstColon);
        }

        if (volumeId.length() > 0) {
            char firstChar = volumeId.charAt(0);
            // Bare numeric ids are cut at the first ',', '_' or ':', so "8:1" reaching this step
            // becomes "8", the bare form that resolveVolumeTypeFromMount compares against.
            if (isDigit(firstChar)) {
                split = volumeId.split("[,_:]");
                if (!volumeId.equals(split[0])) {
                    volumeId = split[0];
                }
            }
        }

        return volumeId;
    }

    /**
     * True when any AndroidVolume from StorageHelper is an SD volume, is mounted and has a path
     * under /mnt/expand; a null list gives false.
     */
    public static boolean hasExpandVolume(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<AndroidVolume> volumes = StorageHelper.listAndroidVolumes(sm);
        if (volumes != null) {
            for (AndroidVolume v : volumes) {
                if (v.isSd() && v.isMounted()) {
                    String path = v.getPath();
                    if (path != null && path.startsWith("/mnt/expand")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds a secondary volume root from the app's external files dirs, cutting each dir before
     * "/Android": "/storage/0001-BBA5/Android/data/pkg/files" gives "/storage/0001-BBA5". Dirs
     * under the primary storage or an excluded prefix are skipped, as are emulated roots that
     * isSameVolumeDir ties to the primary. The root must be an existing directory.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static final String findSecondaryStorageFromDevices(List<String> excludePrefixList) {
        String secondary = null;

        List<File> dirs = listExternalFilesDirsExceptPrimary();
        if (dirs == null || dirs.size() == 0) {
            return null;
        }

        File primaryDir = getPrimaryStorageDir();

        nextDir:
        for (int i = 0; i < dirs.size(); i++) {
            File someDir = dirs.get(i);
            String someDirPath = someDir.getAbsolutePath();

            if (primaryDir != null && someDirPath.startsWith(primaryDir.getAbsolutePath())) {
                continue;
            }

            if (excludePrefixList != null) {
                for (String prefix : excludePrefixList) {
                    if (someDirPath.startsWith(prefix)) {
                        continue nextDir;
                    }
                }
            }
            // firstColon holds the index of "/Android". A dir without it cannot yield a root, so
            // it is reported as a non-silent error and skipped.
            int firstColon = someDirPath.indexOf("/Android");
            if (firstColon == -1) {
                ErrorReport error = CrashReporter.newReport();
                error.setError("ERROR STORAGE PATH");
                error.setDetail(someDirPath);
                error.send();
                continue;
            }

            String path = someDirPath.substring(0, firstColon);
            File secondaryDir = new File(path);
            if (isEmulatedPath(path)) {
                // isSameVolumeDir is false for a null primaryDir, so primaryDir is non-null inside
                // this block. The warning is skipped for the known /storage/sdcard0 alias.
                if (isSameVolumeDir(primaryDir, secondaryDir)) {
                    if (!"/storage/sdcard0".equals(primaryDir.getAbsolutePath())) {
                        ErrorReport error = CrashReporter.newReport();
                        error.setSilent();
                        error.setWarning("EMULATED STORAGE IS ACTULLAY PRIMARY STORAGE");
                        error.setDetail("index:" + dirs.size() + ",path:" + path
                                + ",external:" + primaryDir.getAbsolutePath());
                        error.send();
                    }
                    continue;
                }
            }

            if (!secondaryDir.exists() || !secondaryDir.isDirectory()) {
                continue;
            }

            if (secondary == null) {
                secondary = path;
                continue;
            }

            // Once a first root is held, later roots are ignored except "/storage/sdcard1", which
            // replaces whatever was kept.
            if ("/storage/sdcard1".equals(path)) { // prioritize /storage/sdcard1
                secondary = path;
            }
        }

        return secondary;
    }

    /**
     * Chooses the SD card root by SDK: N and later use findVolumeForApi24, M uses findSdCardRoot,
     * Lollipop and KitKat both end in findSecondaryStorage(null), and older releases guess from
     * fixed paths. Only the N and M branches can attach a StorageVolumeInfo; the others wrap a
     * path, possibly null, with a null volume.
     */
    public static final StorageEntry getStorageRoot() {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return findVolumeForApi24();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return findSdCardRoot();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            path = findSecondaryStorageFallback();
            return new StorageEntry(path, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            path = findSecondaryStorage(null);
            return new StorageEntry(path, null);
        } else {
            path = guessDefaultStoragePath();
            return new StorageEntry(path, null);
        }
    }

    /**
     * Last-resort search in three steps. First comes the first readable directory in
     * sdCardPathsExtended that is not the primary path. Next is findSecondaryStorageFromMounts, if
     * its result is an existing directory. Last come the manufacturer-specific legacy paths, and
     * null is returned when nothing matches.
     */
    private static final String guessDefaultStoragePath() {
        File primaryStorageDir = getPrimaryStorageDir();

        String primary = null;

        if (primaryStorageDir != null) {
            primary = primaryStorageDir.getAbsolutePath();
        }

        for (String path : StorageVolumes.sdCardPathsExtended) {
            if (primary != null && primary.equals(path)) {
                continue;
            }

            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                return path;
            }
        }

        String path = findSecondaryStorageFromMounts();
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                return path;
            }
        }

        // Index i walks both arrays together, so "/mnt/sdcard/ext_sd" is accepted only when
        // Build.MANUFACTURER is exactly "htc".
        for (int i = 0; i < StorageVolumes.legacyMountPaths.length; i++) {
            path = StorageVolumes.legacyMountPaths[i];
            String brand = StorageVolumes.sdCardManufacturers[i];

            File file = new File(path);
            if (file.exists() && file.isDirectory() && brand.equals(Build.MANUFACTURER)) {
                return path;
            }
        }

        return null;
    }

    // Secondary storage from SECONDARY_STORAGE, or vold mounts also listed in vold.fstab
    private static final String findSecondaryStorageFromMounts() {
        // fromVold is filled from /proc/mounts and fromFstab from /system/etc/vold.fstab. fromVold
        // is then narrowed to paths that also appear in fromFstab, and the first remaining path
        // without "usb" wins, so /proc/mounts order sets priority.
        List<String> fromVold = new ArrayList<>();
        List<String> fromFstab = new ArrayList<>();

        Scanner scanner = null;
        String mounts = "/proc/mounts";
        String vold_fstab = "/system/etc/vold.fstab";

        try {
            // An existing directory named in SECONDARY_STORAGE is returned at once, before either
            // file is read. Entries are split on File.pathSeparator, which is ':' on Android.
            String environment = System.getenv("SECONDARY_STORAGE");
            if (!TextUtils.isEmpty(environment)) {
                for (String path : environment.split(File.pathSeparator)) {
                    File file = new File(path);
                    if (file.exists() && file.isDirectory()) {
                        return path;
                    }
                }
            }


            scanner = new Scanner(new File(mounts));

            File primaryDir = getPrimaryStorageDir();

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.toLowerCase(Locale.US);

                if (!lowerLine.contains("/vold/")) {
                    continue;
                }

                // Lines mentioning asec are dropped. The second whitespace field is taken as the
                // mount path, and the primary storage and paths that are not existing directories
                // are left out.
                if (lowerLine.contains("asec")) {
                    continue;
                }

                String[] parts = line.split("\\s+");
                if (parts.length < 2) {
                    continue;
                }

                String mountPath = parts[1];
                if (primaryDir != null && mountPath.equals(primaryDir.getAbsolutePath())) {
                    // this is primary storage
                    continue;
                }

                File file = new File(mountPath);
                if (!file.exists() || !file.isDirectory()) {
                    continue;
                }

                fromVold.add(mountPath);
            }

            // The mounts scanner is closed before the variable is reused, and the finally block
            // closes the fstab scanner. If vold.fstab is missing, Scanner throws
            // FileNotFoundException, an IOException, so the method returns null even when vold
            // mounts were found.
            scanner.close();
            scanner = new Scanner(new File(vold_fstab));

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    String[] fields = line.split("\\s+");

                    if (fields.length > 2) {
                        // For a line "dev_mount sdcard /storage/sdcard1:opt ..." the third field
                        // loses everything from its first ':', giving "/storage/sdcard1".
                        String dev_mount = fields[2].replaceAll(":.*$", "");
                        fromFstab.add(dev_mount);
                    }
                }
            }

            // Removing an item shifts later items left, so i is stepped back to recheck the same
            // index.
            for (int i = 0; i < fromVold.size(); ++i) {
                if (!fromFstab.contains(fromVold.get(i))) {
                    fromVold.remove(i);
                    i--;
                }
            }

            for (int i = 0; i < fromVold.size(); ++i) {
                String path = fromVold.get(i);
                String lowerPath = path.toLowerCase();

                // The test runs on the lowercased path, so "/mnt/USB1" is skipped as well.
                if (lowerPath.contains("usb")) {
                    continue;
                }

                return path;
            }
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // Runtime failures, such as a SecurityException from the File checks, also end in
            // null.
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return null;
    }

    /**
     * Picks a secondary path on KitKat and Lollipop, and as a fallback on M. kpath comes from the
     * fixed list or, failing that, from the external files dirs. If SECONDARY_STORAGE is set, a
     * candidate mpath is chosen from it. A non-emulated mpath, or an emulated one not tied to the
     * primary, is returned when it exists; if it is missing, kpath is preferred when non-null.
     * Otherwise kpath wins, with guessDefaultStoragePath as the last resort.
     */
    private static final String findSecondaryStorage(List<String> excludePrefixList) {
        // 1. Known sd card paths, then the external files dirs
        String kpath = findKnownSdCardPath();
        if (kpath == null) {
            kpath = findSecondaryStorageFromDevices(excludePrefixList);
        }

        // 2. Use Environment API (old Way)
        String mpath = null;
        String env = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(env)) {
            // /storage/sdcard1:/storage/usb2
            String[] aPaths = env.split(File.pathSeparator);

            // With several entries, those without "usb" are candidates. One equal to kpath returns
            // at once; otherwise mpath ends as the last such entry, so
            // "/storage/sdcard1:/storage/usb2" with kpath null gives "/storage/sdcard1".
            if (aPaths.length > 1) {
                for (String path : aPaths) {
                    if (!path.toLowerCase().contains("usb")) {
                        if (path.equals(kpath)) {
                            return path;
                        } else {
                            mpath = path;
                        }
                    }
                }
            }

            // When no candidate was picked, including when only one entry exists, the first entry
            // is used even if it names a USB path.
            if (aPaths.length > 0) {
                if (mpath == null) {
                    mpath = aPaths[0];
                }


                File primaryDir = getPrimaryStorageDir();
                File secondaryDir = new File(mpath);

                if (!isEmulatedPath(mpath)) {
                    if (secondaryDir.exists()) {
                        return mpath;
                    }

                    if (kpath == null) {
                        return mpath;
                    } else {
                        return kpath;
                    }
                }

                try {
                    // An emulated path on the same volume as the primary is dropped, leaving kpath
                    // or the default guess below.
                    if (isSameVolumeDir(primaryDir, secondaryDir)) {

                    } else {
                        if (secondaryDir.exists()) {
                            return mpath;
                        }

                        if (kpath == null) {
                            return mpath;
                        } else {
                            return kpath;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        if (kpath != null) {
            return kpath;
        }

        // 3. Return default path.
        return guessDefaultStoragePath();
    }

    /**
     * Plain delegate used by the Lollipop branch of getStorageRoot.
     */
    private static final String findSecondaryStorageFallback() {
        return findSecondaryStorage(null);
    }

    /**
     * Finds the sd card root on API 23, skipping a USB volume found from the
     * external files dirs.
     */
    private static final StorageEntry findSdCardRoot() {
        // 1. Use MountPoints API
        List<String> excludePrefixList = null;
        // A path from the external files dirs is returned when it is not a USB volume. A USB path
        // is instead put on the exclusion list, so findSecondaryStorage's device search cannot
        // return it.
        String mpath = findSecondaryStorageFromDevices(null);

        if (mpath != null) {
            if (!isRemovableVolumePath(ApplicationHolder.getInstance().getAppContext(), mpath)) {
                // Not a USB volume
                return new StorageEntry(mpath, null);
            }

            excludePrefixList = new ArrayList<>();
            excludePrefixList.add(mpath);
        }

        // The volume list is tried before the environment paths, and its entry carries the
        // StorageVolumeInfo.
        StorageEntry root = findUuidVolume();

        if (root != null) {
            return root;
        }

        // 2. Use Environment API
        String env = findSecondaryStorage(excludePrefixList);
        // The environment result must exist on disk; a failed check gives null instead of an
        // error.
        if (env != null) {
            try {
                if (new File(env).exists()) {
                    return new StorageEntry(env, null);
                }
            } catch (Exception ignore) {

            }
        }

        return null;
    }

    /**
     * Returns the first non-primary volume with a UUID other than "Private" whose type
     * StorageVolume.isUsable rejects, using the path /storage/<uuid>. A short id returns at once,
     * even if its directory is missing. Other ids need MEDIA_MOUNTED and an existing, readable
     * directory. Exceptions are reported and give null.
     */
    public static final StorageEntry findUuidVolume() {
        String path = null;

        try {
            Context context = ApplicationHolder.getInstance().getAppContext();
            StorageManager storageManager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolumeInfo> volumes = StorageManagerHelper.getVolumes(storageManager);

            for (StorageVolumeInfo volume : volumes) {
                if (volume.isPrimary()) {
                    continue;
                }
                String volId = volume.getUuid();
                if (TextUtils.isEmpty(volId)) {
                    continue;
                }

                if ("Private".equalsIgnoreCase(volId)) {
                    continue;
                }
                StorageType type = resolveVolumeType(storageManager, volume);
                // Types that isUsable accepts are passed over here; findVolumeForApi24 collects
                // their paths as exclusions instead.
                if (StorageVolume.isUsable(type)) {
                    continue;
                }

                volume.getId();
                String desc = volume.getDescription(context);
                path = getStoragePath(volId);
                File primaryDir = getPrimaryStorageDir();

                // path has the form /storage/<uuid>, so this matches only when the primary
                // directory has exactly that form.
                if (primaryDir != null && path.equals(primaryDir.getAbsolutePath())) {
                    // this is primary storage
                    continue;
                }

                File secondaryDir = new File(path);

                // Short ids are trusted without a state check. If the directory is missing, a path
                // from findKnownSdCardPath is returned with no volume attached. Failing that, the
                // /storage names are reported and the uuid path is still returned.
                if (isShortVolumeId(volId)) {
                    if (!secondaryDir.exists()) {
                        String kpath = findKnownSdCardPath();
                        if (kpath != null) {
                            // use known volume path instead of uuid volume
                            return new StorageEntry(kpath, null);
                        }

                        String cnames = listStorageDirNames();
                        if (!TextUtils.isEmpty(cnames)) {
                            ErrorReport error = CrashReporter.newReport();
                            error.setSilent();
                            error.setWarning("UUID is OK but File Not Found. More Info V23");
                            error.setDetail(cnames + ",desc:" + desc);
                            error.send();
                        }
                    }

                    // returns first sd card uuid path
                    return new StorageEntry(path, volume);
                }

                String state = volume.getState();

                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    continue;
                }

                if (!secondaryDir.exists() || !secondaryDir.isDirectory()) {
                    continue;
                }

                // An id outside isValidUuid's forms is only reported; the volume can still be
                // returned if it is readable.
                if (isValidUuid(volId) == false) {
                    ErrorReport error = CrashReporter.newReport();
                    error.setSilent();
                    error.setWarning("INVALID UUID HAS FILE?? V23");
                    error.setDetail("uuid=" + volId
                            + ",desc=" + desc
                            + ",read=" + secondaryDir.canRead()
                            + ",state=" + state
                    );
                    error.send();
                }

                if (!secondaryDir.canRead()) {
                    continue;
                }

                return new StorageEntry(path, volume);
            }
        } catch (Exception e) {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setError("6.0 HIDDEN API EXCEPTION");
            error.setException(e);
            error.send();
        }

        return null;
    }

    /**
     * Main search on N and later. For each non-primary volume with a UUID it resolves a type and a
     * path, falling back to /storage/<uuid> when the reported path is unusable; paths of isUsable
     * types are set aside as exclusions. Short ids return at once. Other volumes return when
     * mounted and readable, or when forceMount is set, and SD types may also be found by scanning
     * /storage for the UUID. Failing all that, the external files dirs are searched with the
     * set-aside paths excluded.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static final StorageEntry findVolumeForApi24() {
        Context context = ApplicationHolder.getInstance().getAppContext();

        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolumeInfo> volumes = StorageManagerHelper.getVolumes(storageManager);

        boolean primaryIdentified = false;
        List<String> unresolvedPaths = new ArrayList<>();

        for (StorageVolumeInfo volume : volumes) {
            // forceMount lets a mounted, existing directory be returned even when canRead fails;
            // only the ChromeOS SD branch sets it.
            boolean forceMount = false;
            if (volume.isPrimary()) {
                continue;
            }

            String uuid = volume.getUuid();
            if (TextUtils.isEmpty(uuid)) {
                continue;
            }
            if ("Private".equals(uuid)) {
                continue;

            }

            String mountPointId = volume.getId();
            StorageType type = resolveVolumeType(storageManager, volume);
            String sdCardPath = volume.getPath();
            File file = sdCardPath != null ? new File(sdCardPath) : null;

            // On ChromeOS an unreadable SD path is replaced by the getRemovablePath result when
            // that exists. Otherwise, a missing file switches the type to SDCARD_DOCUMENT with a
            // /storage/<uuid> path, while an existing but unreadable file keeps its path with
            // forceMount set.
            if (DeviceCapabilities.isChromeOs() && type == StorageType.SDCARD) {
                if (file == null || !file.exists() || !file.canRead()) {
                    // for chrome os. we can use path directly.
                    String chromePath = getRemovablePath(mountPointId);
                    if (chromePath != null && new File(chromePath).exists()) {
                        sdCardPath = chromePath;
                        forceMount = true;
                    } else {
                        if (file == null || !file.exists()) {
                            ErrorReport error = CrashReporter.newReport();
                            error.setSilent();
                            error.setMessage("ChromeOS sd file not exist");
                            error.setDetail("path:" + sdCardPath + "," + chromePath);
                            error.send();
                            type = StorageType.SDCARD_DOCUMENT;
                            sdCardPath = getStoragePath(uuid);
                        } else {
                            forceMount = true;
                        }
                    }
                } else {
                    forceMount = true;
                }
            } else {
                // Elsewhere a missing or unreadable path is swapped for /storage/<uuid>, for
                // example "/storage/0001-BBA5".
                if (file == null || !file.exists() || !file.canRead()) {
                    sdCardPath = getStoragePath(uuid);
                }
            }

            // These paths become exclusion prefixes for the final external-files-dir search, so
            // that search cannot return them.
            if (StorageVolume.isUsable(type)) {
                unresolvedPaths.add(sdCardPath);
                continue;
            }

            String desc = volume.getDescription(context);
            String path = sdCardPath;
            File primaryDir = getPrimaryStorageDir();


            // Recorded so that the ChromeOS and managed-storage check after the loop knows a
            // volume matched the primary path.
            if (primaryDir != null && path.equals(primaryDir.getAbsolutePath())) {
                // this is primary storage
                primaryIdentified = true;
                continue;
            }

            File secondaryDir = new File(path);

            // When a short id's directory is missing, the real mount is first looked up by UUID
            // under /storage, then among the fixed SD paths. If both fail, the /storage names are
            // reported and the missing path is still returned.
            if (isShortVolumeId(uuid)) {
                if (!secondaryDir.exists()) {
                    // First, find correct /storage/<uuid> path
                    String uuidPath = findPathByUuid(context, uuid);

                    if (uuidPath != null) {
                        return new StorageEntry(uuidPath, volume);
                    }

                    String kpath = findKnownSdCardPath();
                    if (kpath != null) {
                        // use known volume path instead of uuid volume
                        return new StorageEntry(kpath, null);
                    }

                    String cnames = listStorageDirNames();
                    if (!TextUtils.isEmpty(cnames)) {
                        ErrorReport error = CrashReporter.newReport();
                        error.setSilent();
                        error.setWarning("UUID is OK but File Not Found. More Info v24");
                        error.setDetail("uuid:" + uuid + ",children:" + cnames + ",type:" + type + ",desc:" + desc + ",path:" + path);
                        error.send();
                    }
                }

                return new StorageEntry(path, volume);
            }


            String state = volume.getState();

            // Only a MEDIA_MOUNTED, existing directory qualifies here. The invalid-UUID report
            // skips ids in blacklistedUuids.
            if (Environment.MEDIA_MOUNTED.equals(state) && secondaryDir.exists()
                    && secondaryDir.isDirectory()) {
                if (!isValidUuid(uuid) && !isBlacklistedUuid(uuid)) {
                    ErrorReport error = CrashReporter.newReport();
                    error.setSilent();
                    error.setWarning("INVALID UUID HAS FILE??");
                    error.setDetail("uuid=" + uuid
                            + ",desc=" + desc
                            + ",state=" + state
                            + ",read=" + secondaryDir.canRead()
                            + ",path=" + path);
                    error.send();
                }

                if (secondaryDir.canRead()) {
                    return new StorageEntry(path, volume);
                }

                if (forceMount) {
                    return new StorageEntry(path, volume);
                }
            }

            // SD types that failed above get one more try: a /storage child that
            // StorageManagerHelper maps to the same UUID.
            if (StorageVolume.isSdCard(type)) {
                path = findPathByUuid(context, uuid);
                if (path != null) {
                    return new StorageEntry(path, volume);
                }
            }
        }

        // On ChromeOS, or on devices with managed, virtual or desktop storage, the
        // external-files-dir fallback runs only if a volume matched the primary path.
        if (!primaryIdentified && (DeviceCapabilities.isChromeOs()
                        || DeviceCapabilities.hasManagedStorage()
                        || DeviceCapabilities.hasVirtualStorage()
                        || DeviceCapabilities.hasDesktopStorage())) {
            return null;
        }

        // it may include sd card
        String path = findSecondaryStorageFromDevices(unresolvedPaths);

        // The search above used unresolvedPaths as exclusions. The path it finds is then rejected
        // when its volume resolves to USB, when it is non-primary with an isUsable type, or when
        // its mount id starts with "public:8".
        if (path == null) {
            return null;
        }

        // The emulated primary path is returned directly, with no volume lookup.
        if ("/storage/emulated/0".equals(path)) {
            return new StorageEntry(path, null);
        }

        // v may be null; the type checks are then skipped and the path is returned with a null
        // volume.
        StorageVolumeInfo v = StorageManagerHelper.getVolume(storageManager, new File(path));

        if (v != null) {
            v.getUuid();
        }

        String mounPointId = null;
        if (v != null) {
            mounPointId = v.getId();
        }

        if (v != null) {
            StorageType type = resolveVolumeType(storageManager, v);
            if (type == StorageType.USB) { // otg storage is not sdcard.
                return null;
            }

            if (!v.isPrimary()) {
                if (StorageVolume.isUsable(type)) {
                    return null;
                }
            }
        }

        // public:8 is a USB OTG mount point
        if (mounPointId != null && mounPointId.startsWith("public:8")) {
            return null;
        }

        return new StorageEntry(path, v);
    }

    /**
     * Branches on SDK: Lollipop through N share getStateFromEnvironment, KitKat applies the same
     * rules to EnvironmentCompat's state, and older releases only test for a readable directory. A
     * null path gives NO_DEVICE on every branch.
     */
    public static StorageState getStorageState(String storagePath) {
        StorageState state = StorageState.NOT_AVAILABLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            state = getStateApi24(storagePath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            state = getStateApi23(storagePath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = getStateApi21(storagePath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            state = getStateApi19(storagePath);
        } else {
            state = getStateFromFile(storagePath);
        }

        return state;
    }

    /**
     * Without a state API, a path that exists, is a directory and is readable counts as AVAILABLE.
     */
    private static final StorageState getStateFromFile(String path) {
        if (path == null) {
            return StorageState.NO_DEVICE;
        }

        File file = new File(path);
        if (file.exists() && file.isDirectory() && file.canRead()) {
            return StorageState.AVAILABLE;
        }

        return StorageState.NOT_AVAILABLE;
    }

    /**
     * Follows the same decision rules as getStateFromEnvironment, but takes the state from
     * EnvironmentCompat and sends a differently worded report.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static final StorageState getStateApi19(String path) {
        if (path == null) {
            return StorageState.NO_DEVICE;
        }

        String state = EnvironmentCompat.getStorageState(new File(path));

        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return StorageState.AVAILABLE;
        }

        if (Environment.MEDIA_UNKNOWN.equals(state)) {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                return StorageState.AVAILABLE;
            }

            return StorageState.NOT_AVAILABLE;
        }

        File file = new File(path);
        if (!file.exists() || !file.isDirectory() || !file.canRead()) {
            return StorageState.NOT_AVAILABLE;
        }

        // A non-empty listing counts as available whatever the reported state says. An empty
        // directory (length 0) or an unlistable one (length -1) does not.
        String[] children = file.list();
        int length = children == null ? -1 : children.length;

        File androidDir = new File(file, "Android");

        if (!Environment.MEDIA_EJECTING.equals(state) &&
                !Environment.MEDIA_CHECKING.equals(state)) {
            if (length > 0) {
                ErrorReport error = CrashReporter.newReport();
                error.setSilent();
                error.setWarning("UNEXPECTED SDCARD AVAILABLE 2");
                error.setDetail("path:" + path + ",state:" + state + ",canWrite:" + file.canWrite()
                        + ",children:" + (length > 0) + ",android:" + androidDir.exists());
                error.send();
            }
        }

        if (length > 0) {
            return StorageState.AVAILABLE;
        }

        return StorageState.NOT_AVAILABLE;
    }

    /**
     * getStateApi21, getStateApi23 and getStateApi24 all delegate to getStateFromEnvironment, so
     * the three levels give identical results.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final StorageState getStateApi21(String path) {
        return getStateFromEnvironment(path);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static final StorageState getStateApi23(String path) {
        return getStateFromEnvironment(path);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static final StorageState getStateApi24(String path) {
        return getStateFromEnvironment(path);
    }

    /**
     * Returns the first entry of sdCardPaths that exists, is a readable directory and differs from
     * the primary path. Exceptions, such as a SecurityException from the File checks, give null.
     */
    private static final String findKnownSdCardPath() {
        File file = getPrimaryStorageDir();
        String primarypath = null;
        if (file != null) {
            primarypath = file.getAbsolutePath();
        }

        try {
            for (String path : sdCardPaths) {
                if (path.equals(primarypath)) {
                    continue;
                }
                file = new File(path);
                if (file.exists() && file.isDirectory() && file.canRead()) {
                    return path;
                }
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * Maps Environment.getExternalStorageState onto StorageState. Mounted or read-only is
     * AVAILABLE, and MEDIA_UNKNOWN falls back to a readable-directory test. Any other state is
     * AVAILABLE only when the directory is readable and has at least one child, reported silently
     * unless ejecting or checking: "unmounted" with three children gives a report and AVAILABLE.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final StorageState getStateFromEnvironment(String path) {
        if (path == null) {
            return StorageState.NO_DEVICE;
        }

        // The initial text matches none of the Environment states compared below, so when the call
        // throws, the method falls through to the file checks.
        String state = "chrome os 9 null pointer error";
        try {
            state = Environment.getExternalStorageState(new File(path));
        } catch (NullPointerException ignore) {
            // getExternalStorageState may throw NPE here.
        }

        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return StorageState.AVAILABLE;
        }

        if (Environment.MEDIA_UNKNOWN.equals(state)) {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                return StorageState.AVAILABLE;
            }

            return StorageState.NOT_AVAILABLE;
        }

        File file = new File(path);
        if (!file.exists() || !file.isDirectory() || !file.canRead()) {
            return StorageState.NOT_AVAILABLE;
        }

        String[] children = file.list();
        // -1 marks an unlistable directory, keeping it apart from an empty one; both end as
        // NOT_AVAILABLE.
        int length = children == null ? -1 : children.length;

        File androidDir = new File(file, "Android");

        if (!Environment.MEDIA_EJECTING.equals(state) &&
                !Environment.MEDIA_CHECKING.equals(state)) {
            if (length > 0) {
                ErrorReport error = CrashReporter.newReport();
                error.setSilent();
                error.setWarning("UNEXPECTED SDCARD AVAILABLE");
                error.setDetail("path:" + path + ",state:" + state + ",canWrite:" + file.canWrite()
                        + ",children:" + (length > 0) + ",android:" + androidDir.exists());
                error.send();
            }
        }

        if (length > 0) {
            return StorageState.AVAILABLE;
        }

        return StorageState.NOT_AVAILABLE;
    }

    /**
     * Returns the mount point of the first /proc/mounts line whose device field is exactly
     * "/dev/block/vold/8" before any ',', '_' or ':', skipping mounts under /mnt/media_rw. Gives
     * null when AppSettings skips the scan, nothing matches or reading fails.
     */
    public static String findUsbMountPoint() {
        if (AppSettings.skipUsbMountScan()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.trim().toLowerCase(Locale.US);

                if (!lowerLine.startsWith("/dev/block/vold/8")) {
                    continue;
                }

                // The split isolates the device name, so "/dev/block/vold/8:1" passes while
                // "/dev/block/vold/80:1" fails the exact comparison below.
                String[] parts = lowerLine.split("[,_:]");

                if (!parts[0].equals("/dev/block/vold/8")) {
                    continue;
                }

                //  /dev/block/vold/178:106 /mnt/media_rw/0001-BBA5 vfat

                String[] split = line.split("\\s+");
                if (split.length < 2) {
                    continue;
                }

                String mountPoint = split[1];

                if (mountPoint.startsWith("/mnt/media_rw")) continue;

                return mountPoint;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return null;
    }

    /**
     * Gathers the ids of vold public:8 devices from /proc/mounts, taking the name
     * PathUtils.getFileName gives for each mount path. A name is kept when it is a short id,
     * passes isValidUuid, or sits under /mnt/media_rw/ with a matching /storage directory. The
     * ArraySet removes duplicates, and a read failure returns what was gathered so far.
     */
    private static Set<String> collectUsbVolumeIds() {
        Set<String> volumeIds = new ArraySet<>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.trim().toLowerCase(Locale.US);

                if (!lowerLine.startsWith("/dev/block/vold/public:8")) {
                    continue;
                }

                // After the 16-character "/dev/block/vold/" prefix is removed and the rest
                // normalized, "public:8,1" becomes "public:8", while "public:80,1" becomes
                // "public:80" and is skipped.
                String volString = lowerLine.split("\\s+")[0];
                volString = volString.substring(16);
                volString = normalizeVolumeId(volString);

                if (!"public:8".equals(volString)) {
                    continue;
                }

                // /dev/block/vold/public:8,1
                // /mnt/media_rw/49CD-67EB
                String mount = null;

                String[] parts = line.split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                mount = parts[1];
                String uuid = PathUtils.getFileName(mount);

                if (isShortVolumeId(uuid)) {
                    volumeIds.add(uuid);
                } else if (isValidUuid(uuid)) {
                    volumeIds.add(uuid);
                } else {
                    if (mount.startsWith("/mnt/media_rw/")) {
                        String path = getStoragePath(uuid);
                        if (new File(path).exists()) {
                            volumeIds.add(uuid);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return volumeIds;
    }

    /**
     * Lists mounted non-primary USB volumes, each marked removable. On SDK 23 only, when none are
     * found, it builds entries from collectUsbVolumeIds with the generic USB label, MEDIA_MOUNTED
     * and a null path. Exceptions are reported silently, and the entries collected before the
     * failure are returned.
     */
    public static List<StorageVolume> listUsbVolumes() {
        List<StorageVolume> result = new ArrayList<>();

        try {
            Context context = ApplicationHolder.getInstance().getAppContext();
            StorageManager storageManager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);

            List<StorageVolumeInfo> volumes = StorageManagerHelper.getVolumes(storageManager);
            for (StorageVolumeInfo volume : volumes) {
                if (volume.isPrimary()) {
                    continue;
                }
                String uuid = volume.getUuid();
                if (uuid == null) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(uuid)) {
                    continue;
                }

                StorageType type = resolveVolumeType(storageManager, volume);
                if (!StorageVolume.isUsb(type)) {
                    continue;
                }

                String state = volume.getState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    continue;
                }

                String path = volume.getPath();
                String desc = volume.getDescription(context);
                log.fine("USB VOLUME DETECTED : " + uuid + "," + path + "," + desc);
                StorageVolume contents = new StorageVolume(type, desc, uuid,
                        state, path, true);

                result.add(contents);
            }

            if (result.size() == 0 && Build.VERSION.SDK_INT == 23) {
                Set<String> usbIds = collectUsbVolumeIds();
                for (String uuid : usbIds) {
                    String desc = context.getString(R.string.location_usbstorage);
                    StorageVolume vol = new StorageVolume(StorageType.USB, desc,
                            uuid, Environment.MEDIA_MOUNTED, null, true);

                    result.add(vol);
                }
            }
        } catch (Exception e) {
            ErrorReport error = CrashReporter.newReport();
            error.setSilent();
            error.setError("6.0 HIDDEN API EXCEPTION");
            error.setException(e);
            error.send();
        }

        return result;
    }

    /**
     * Types a volume from its mount id, which is normalized and lowercased, so "public:179,1"
     * becomes "public:179" and maps to SDCARD. The raw id stays in orgID for cache keys and
     * reports. An AndroidVolume flagged as SD decides first, then the fixed ids, ChromeOS paths
     * and the AndroidVolume USB flag. Anything else is reported and returns null uncached, so
     * resolveVolumeType can try another source.
     */
    static StorageType resolveVolumeTypeFromMount(StorageVolumeInfo volume, String volumeUuid,
            String volumeId, AndroidVolume androidVolume) {
        if (volumeId == null) {
            return null;
        }

        String orgID = volumeId;
        volumeId = normalizeVolumeId(volumeId).toLowerCase();

        if (androidVolume != null && androidVolume.isSd()) {
            if ("public:8".equals(volumeId)) {
                cacheVolumeType(volumeUuid, orgID, StorageType.USB);
                return StorageType.USB;
            } else {
                cacheVolumeType(volumeUuid, orgID, StorageType.SDCARD);
                return StorageType.SDCARD;
            }
        }

        // Both the "public:N" form and the bare "N" form are accepted, since normalizeVolumeId can
        // leave either.
        if ("public:8".equals(volumeId) || "8".equals(volumeId)) {
            cacheVolumeType(volumeUuid, orgID, StorageType.USB);
            return StorageType.USB;
        }

        if ("public:179".equals(volumeId) || "179".equals(volumeId)) {
            cacheVolumeType(volumeUuid, orgID, StorageType.SDCARD);
            return StorageType.SDCARD;
        }

        if ("public:253".equals(volumeId) || "253".equals(volumeId)) {
            cacheVolumeType(volumeUuid, orgID, StorageType.SDCARD);
            return StorageType.SDCARD;
        }

        // Id 200 becomes IGNORE without being cached, so it is resolved again on every call. A
        // description that does not start with "U+" is reported.
        if ("public:200".equals(volumeId) || "200".equals(volumeId)) {
            try {
                Context context = ApplicationHolder.getInstance().getAppContext();
                String desc = volume.getDescription(context);
                if (desc != null && !desc.startsWith("U+")) {
                    ErrorReport error = CrashReporter.newReport();
                    error.setSilent();
                    error.setMessage("Unknown Volume Id 200:");
                    error.setDetail("volumeId:" + normalizeVolumeId(orgID)
                            + ",desc:" + desc);
                    error.send();
                }
            } catch (Exception e) {

            }
            return StorageType.IGNORE;
        }
        if ("public:11".equals(volumeId) || "11".equals(volumeId)) {
            cacheVolumeType(volumeUuid, orgID, StorageType.ODD);
            return StorageType.ODD;
        }

        if (DeviceCapabilities.isChromeOs()) {
            Context context = ApplicationHolder.getInstance().getAppContext();
            String desc = volume.getDescription(context);
            String path = volume.getPath();

            // The lowercased id is tested for "usb", so "/media/removable/USB Drive A" matches.
            // The cdrom and usb_dsd tests use orgID, because normalizeVolumeId would cut "usb_dsd"
            // at its '_'.
            if (volumeId.startsWith("/media/removable/")) {
                if (orgID.toLowerCase().startsWith("/media/removable/cdrom")
                        || orgID.toLowerCase().startsWith("/media/removable/usb_dsd")) {
                    cacheVolumeType(volumeUuid, orgID, StorageType.ODD);
                    return StorageType.ODD;
                }

                if (volumeId.contains("usb")) {
                    // "/media/removable/USB Drive A"
                    cacheVolumeType(volumeUuid, orgID, StorageType.USB);
                    return StorageType.USB;
                }

                if (androidVolume != null && androidVolume.isUsb()) {
                    cacheVolumeType(volumeUuid, orgID, StorageType.USB);
                    return StorageType.USB;
                }

                try {
                    logUnknownVolumeId(orgID, desc, path, androidVolume,
                            true, true);
                } catch (Exception e) {

                }

                cacheVolumeType(volumeUuid, orgID, StorageType.UNKNOWN_STORAGE);
                return StorageType.UNKNOWN_STORAGE;
            }

            // The ChromeOS MyFiles volume is recognised either by its raw mount id or by its
            // volume path.
            if ("/home/chronos/user/MyFiles".equals(orgID)) {
                cacheVolumeType(volumeUuid, orgID, StorageType.CHROMEOS);
                return StorageType.CHROMEOS;
            }

            if ("/storage/MyFiles".equals(path)) {
                cacheVolumeType(volumeUuid, orgID, StorageType.CHROMEOS);
                return StorageType.CHROMEOS;
            }

            if (androidVolume != null && androidVolume.isUsb()) {
                cacheVolumeType(volumeUuid, orgID, StorageType.USB);
                return StorageType.USB;
            }

            try {
                logUnknownVolumeId(orgID, desc, path, androidVolume,
                        true, false);
            } catch (Exception e) {

            }

            cacheVolumeType(volumeUuid, orgID, StorageType.UNKNOWN_STORAGE);
            return StorageType.UNKNOWN_STORAGE;
        }

        // Outside ChromeOS, an AndroidVolume flagged as USB is the last positive match before the
        // unknown-id report.
        if (androidVolume != null && androidVolume.isUsb()) {
            cacheVolumeType(volumeUuid, orgID, StorageType.USB);
            return StorageType.USB;
        }

        try {
            Context context = ApplicationHolder.getInstance().getAppContext();
            String desc = volume.getDescription(context);
            String path = volume.getPath();
            logUnknownVolumeId(orgID, desc, path, androidVolume,
                    false, false);
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Used when the volume has no mount id; types it only from the SD and USB flags and caches the
     * result with an empty mount part, so the key is "0001-BBA5:".
     */
    private static StorageType resolveVolumeTypeFromInfo(String volumeUuid,
            AndroidVolume androidVolume) {
        if (androidVolume != null && androidVolume.isSd()) {
            cacheVolumeType(volumeUuid, "", StorageType.SDCARD);
            return StorageType.SDCARD;
        }

        if (androidVolume != null && androidVolume.isUsb()) {
            cacheVolumeType(volumeUuid, "", StorageType.USB);
            return StorageType.USB;
        }

        return null;
    }

    /**
     * Scans the children of /storage and returns the first one whose StorageManagerHelper volume
     * has a UUID equal to flash. Gives null when none match or /storage cannot be listed.
     */
    private static final String findPathByUuid(Context context, String flash) {
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);

        File storage = new File("/storage");
        File[] files = storage.listFiles();

        if (files != null) {
            for (File file : files) {
                StorageVolumeInfo info = StorageManagerHelper.getVolume(storageManager, file);

                if (info != null && info.getUuid() != null && info.getUuid().equals(flash)) {
                    String path = file.getAbsolutePath();
                    return path;
                }
            }
        }

        return null;
    }

    /**
     * Maps a ChromeOS /media/removable mount point to "/storage/removable_" plus the name
     * PathUtils.getFileName gives for it; any other non-null mount point gives null.
     */
    private static final String getRemovablePath(String mountPoint) {
        if (mountPoint != null) {
            if (!mountPoint.startsWith("/media/removable")) {
                return null;
            }
        }

        return "/storage/removable_" + PathUtils.getFileName(mountPoint);
    }

    /**
     * Returns the app's external files dirs without null entries and without dirs under the
     * primary storage. getExternalFilesDirs holds null for storage that is not available, and a
     * NullPointerException or SecurityException yields an empty list.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static List<File> listExternalFilesDirsExceptPrimary() {
        List<File> resultList = new ArrayList<>();

        File[] sourceList = null;
        try {
            sourceList = ApplicationHolder.getInstance().getAppContext().getExternalFilesDirs(null);
        } catch (NullPointerException | SecurityException ignore) {
        }

        if (sourceList == null) {
            return resultList;
        }

        for (File someDir : sourceList) {
            if (someDir == null) {
                continue;
            }
            // The primary directory is read again for each dir; when it is null, nothing is
            // filtered by prefix.
            File primary = getPrimaryStorageDir();
            if (primary != null
                    && someDir.getAbsolutePath().startsWith(primary.getAbsolutePath())) {
                continue;
            }

            resultList.add(someDir);
        }

        return resultList;
    }

    /**
     * Counts only ASCII '0' to '9', unlike Character.isDigit.
     */
    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }
}
