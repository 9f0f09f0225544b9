/*
 * Tracks whether each local storage root (main storage, SD card, USB mounts, raw USB devices and
 * storage volumes) is available, keeps its path and volume info in sync, and broadcasts status
 * changes. Mount broadcasts, USB attach/detach broadcasts and a volume listener set needsRefresh
 * and call refreshAll. refreshAll re-reads the primary and secondary volumes, then the USB or
 * volume sources, and finally sends one broadcast for all queued changes. setStatus is the single
 * writer to statuses and queues changed roots in pendingChanges. A second part sizes and purges
 * recycle bins per root, caching results in UsageInfo keyed by the bin's last-modified time.
 */
package com.sollavex.filemanager.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.ApplicationReporter;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.UsbDetector;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.ByteRange;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LinkItem;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.StorageCompat;
import com.sollavex.filemanager.storage.StorageHelper;
import com.sollavex.filemanager.storage.StorageVolumeInfo;
import com.sollavex.filemanager.storage.VolumeListener;
import com.sollavex.filemanager.FeatureFlags;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * 로컬 저장소들(내부저장소, SD카드, USB 등)의 사용 가능 상태를 storage location 단위로 관리하고
 * 상태 변화를 broadcast하는 매니저
 *
 * 사용 가능한 location 목록과 각 location의 연결 경로를 동기화하며, 볼륨은 uuid의 hash 값으로 구분한다.
 */
public class LocalManager {
    private static final Logger log = AppLogger.getClassLogger(LocalManager.class);

    /**
     * Action names sent through LocalBroadcaster: EXTERNAL_STORAGE carries the changed root keys,
     * the two USB actions bracket the delayed refresh after a USB event, and MOUNT_CHANGED follows
     * each mount broadcast.
     */
    private final static String EXTERNAL_STORAGE = "local.intent.action.LOCAL_STORAGE_STATUS_CHANGED";
    private final static String USB_DETECTING = "local.intent.action.USB_DETECTING_STARTED";
    private final static String USB_OPERATION = "local.intent.action.USB_DETECTING_ENDED";
    private final static String MOUNT_CHANGED = "local.intent.action.MOUNT_CHANGED";

    /**
     * Set once by initialize; getInstance submits an error report and still returns null when this
     * is read before that.
     */
    private static LocalManager instance;

    private Context context;

    /**
     * Listens for volume state changes where storage volumes are supported, and turns each
     * relevant change into a full refresh.
     */
    private void setupVolumeListener() {
        if (!AppSettings.supportsStorageVolumes()) return;

        AppSettings.requireApiLevel(Build.VERSION_CODES.R);
        StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        VolumeListener listener = new VolumeListener() {
            @Override
            public void onVolumeStateChanged(final StorageVolumeInfo volume, int oldState, int newState, boolean primaryVolume) {
                log.fine("on volume state changed : " + oldState + "," + newState + "," + primaryVolume);
                // Repeated notifications for the same state are dropped so they do not trigger a
                // refresh.
                if (newState == oldState) return;

                // Only new states 1, 2 and 3 lead to a refresh; all others are ignored here.
                if (newState == 1 || newState == 2 || newState == 3) {
                    // A change on the primary volume also clears VolumeManager's unknown states,
                    // marks its USB state dirty and re-arms needsRefresh, so refreshUsb or
                    // refreshUsbRaw inside refreshAll do their work instead of returning early.
                    if (primaryVolume) {
                        VolumeManager.clearUnknownStates();
                        VolumeManager.markUsbStateDirty();
                        needsRefresh = true;
                    }
                    refreshAll();
                }
            }
        };
        // If the regular registration reports failure, the compat registration is tried, but only
        // on API level R or above.
        if (!StorageHelper.registerListener(sm, listener)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppSettings.requireApiLevel(Build.VERSION_CODES.R);
                StorageCompat.registerCompat(context, sm, listener);
            }
        }
    }

    /**
     * Returns the shared instance without creating it; initialize(Context) must have run first,
     * otherwise an error report is submitted and null is returned.
     */
    public static LocalManager getInstance() {
        if (instance == null) {
            ApplicationReporter.init(null);
            ErrorReport error = CrashReporter.getInstance();
            error.addMessage("LocalManager not initialized");
            error.prepare();
            error.submit();
        }
        return instance;
    }

    /**
     * Merges a fresh volume list into volumes and derives a StorageRoot for each entry. It first
     * reclassifies extra SD card entries, then matches old entries against new ones by label and
     * type, then registers each volume's status, path and info in statuses, locations,
     * usbVolumePaths and locationVolumes. The passed list is modified: matched entries are removed
     * from it and some types are rewritten.
     */
    private void updateVolumes(List<VolumeManager.VolumeInfo> result) {
        VolumeManager.VolumeInfo sdCardV = getSdCardVolume();
        // Multi-SD handling applies only while the secondary volume is available and more than one
        // SDCARD entry was reported.
        if (sdCardV.status == StorageState.AVAILABLE) {

            int detected = 0;
            for (VolumeManager.VolumeInfo iv : result) {
                if (StorageLocation.SDCARD == iv.type) detected++;
            }
            if (detected > 1) {

                for (VolumeManager.VolumeInfo iv : result) {
                    // getCanonicalPath can throw; the catch leaves that entry's type unchanged and
                    // moves on to the next entry.
                    try {
                        if (StorageLocation.SDCARD == iv.type) {
                            // Entries without a label, or carrying the secondary volume's own
                            // label, keep the SDCARD type.
                            if (!TextUtils.isEmpty(sdCardV.label) && !TextUtils.isEmpty(iv.label)) {
                                if (!sdCardV.label.equals(iv.label)) {
                                    log.fine("multi sd card check!!" + sdCardV.label + " != " + iv.label);
                                    String primaryPath = getPrimaryPath();
                                    if (iv.root != null && primaryPath != null) {
                                        String absolutePath = iv.root.getAbsolutePath();
                                        // SDCARD is kept when the entry's root lies under the
                                        // primary path, when the secondary volume has no root or
                                        // the root lies under it, or when both canonical paths are
                                        // equal; only a root elsewhere becomes SDCARD_VOLUME.
                                        // Example: secondary root /storage/A and an entry with
                                        // another label rooted at /storage/B gives SDCARD_VOLUME.
                                        if (absolutePath.startsWith(primaryPath)) {
                                            // volume is under the primary path
                                        } else if (sdCardV.root == null || absolutePath.startsWith(sdCardV.root.getAbsolutePath())) {
                                            // no sd card root, or volume is under the sd card root
                                        } else if (iv.root.getCanonicalPath().equals(sdCardV.root.getCanonicalPath())){
                                            // sd card root and sd volume is same
                                        } else {
                                            log.fine("multi sd card detected!!");
                                            iv.type = StorageLocation.SDCARD_VOLUME;
                                        }

                                    } else {
                                        // Without a root or primary path the entry becomes
                                        // SDCARD_DOCUMENT when document trees are supported, and
                                        // stays SDCARD otherwise.
                                        if (AppSettings.isDocumentTreeSupported()) {
                                            iv.type = StorageLocation.SDCARD_DOCUMENT;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {}
                }
            }
        }

        // Existing entries are updated in place so the same objects persist across refreshes; an
        // entry missing from the new list is kept but marked NOT_AVAILABLE with MEDIA_UNKNOWN
        // state, which makes setStatus queue its root below. Matched new entries are removed from
        // result so only unseen volumes are appended.
        for (VolumeManager.VolumeInfo old : volumes) {
            VolumeManager.VolumeInfo ni = findMatchingVolume(result, old);
            if (ni != null) {
                old.copyFrom(ni);
                result.remove(ni);
            } else {
                old.status = StorageState.NOT_AVAILABLE;
                old.state = Environment.MEDIA_UNKNOWN;
            }
        }

        // volumes only grows here: unseen entries are appended and old ones stay as unavailable.
        volumes.addAll(result);

        for (VolumeManager.VolumeInfo newV : volumes) {
            // A volume without a type cannot be mapped to a StorageRoot; it is logged and skipped.
            if (newV.type == null) {
                Logger2.logUnexpected();
                continue;
            }
            final StorageRoot location = toLocation(newV);

            // Main storage and the SD card get their status from refreshPrimary and refreshSdCard,
            // so volume entries mapping to them are not recorded here.
            if (location == StorageRoot.mainStorage || location == StorageRoot.sdCard) continue;

            setStatus(location, newV.status);

            // SD card volumes and documents are recorded only with a label. If the secondary
            // volume is not available, only SDCARD_DOCUMENT is kept (with document tree support);
            // otherwise a label different from the secondary's marks another card, and an equal
            // label means the same card, so its entry is dropped from locationVolumes.
            if (newV.type == StorageLocation.SDCARD_DOCUMENT || newV.type == StorageLocation.SDCARD_VOLUME) {
                if (newV.label == null) continue;

                if (sdCardV.status != StorageState.AVAILABLE) {
                    if (AppSettings.isDocumentTreeSupported() && newV.type == StorageLocation.SDCARD_DOCUMENT) {
                        locationVolumes.put(location, newV);
                    }
                    continue;
                }

                if (sdCardV.label != null && newV.label != null && !sdCardV.label.equals(newV.label)) {
                    log.fine("multi sd card added : " + location + "," + newV.label);
                    if (newV.type == StorageLocation.SDCARD_VOLUME) {
                        // SDCARD_VOLUME roots get a file path and join locations so findLocation
                        // can resolve paths under them; SDCARD_DOCUMENT roots are only added to
                        // locationVolumes.
                        location.setPath(newV.root.getAbsolutePath());
                        addLocation(location);
                    }
                    locationVolumes.put(location, newV);
                } else {
                    log.fine("sd card document or volume is ignored");
                    locationVolumes.remove(location);
                }
            } else if (newV.type == StorageLocation.USBVOLUME) {
                // The USB volume's path is remembered in usbVolumePaths so the mount receiver
                // recognises it and does not treat it as a raw USB mount.
                String usbV = newV.root.getAbsolutePath();
                location.setPath(usbV);
                addLocation(location);
                usbVolumePaths.add(usbV);
                locationVolumes.put(location, newV);
            } else if (newV.type == StorageLocation.USBDOCUMENT) {
                locationVolumes.put(location, newV);
            } else {
                // Remaining document types (see isDocumentType) are recorded only with document
                // tree support and a label.
                if (isDocumentType(newV.type)) {
                    if (AppSettings.isDocumentTreeSupported()) {
                        if (newV.label != null) locationVolumes.put(location, newV);
                    }
                }
            }
        }
    }

    /**
     * Maps a volume label to a numeric id kept for the life of this instance, so the same volume
     * keeps the same StorageRoot across refreshes.
     */
    private HashMap<String, Integer> uuidToId = new HashMap<>();
    /**
     * Returns 0 for volumes without a label and for fixed location types; otherwise the absolute
     * hash of the label, raised by one until no other label uses it. Example: if labels X and Y
     * both give 42 and X was seen first, X gets 42 and Y gets 43.
     */
    private int getVolumeId(VolumeManager.VolumeInfo iVolume) {
        // A missing label is expected only for main storage; for other types it is logged as a
        // warning.
        if (iVolume.label == null) {
            if (iVolume.type != StorageLocation.MAINSTORAGE) {
                Logger2.logWarning("no uuid : " + iVolume.type);
            }
            return 0;
        }

        StorageLocation type = iVolume.type;
        if (type != null && StorageRoot.isFixedLocation(type)) {
            return 0;
        }
        String uuid = iVolume.label;
        Integer id = uuidToId.get(uuid);
        if (id == null) {
            id = Math.abs(uuid.hashCode());
            while (uuidToId.containsValue(id)) {
                id++;

            }
            uuidToId.put(uuid, id);
        }
        return id;
    }

    /**
     * Combines the volume type with the label-based id; main storage and fixed types always get id
     * 0.
     */
    private StorageRoot toLocation(VolumeManager.VolumeInfo iVolume) {
        int id = getVolumeId(iVolume);
        return StorageRoot.of(iVolume.type, id);
    }


    /**
     * Every volume seen since startup, including ones no longer reported, updated in place by
     * updateVolumes.
     */
    private List<VolumeManager.VolumeInfo> volumes = new ArrayList<>();

    // available location volumes
    private HashMap<StorageRoot, VolumeManager.VolumeInfo> locationVolumes = new HashMap<>();

    // usb paths having volume
    private HashSet<String> usbVolumePaths = new HashSet<>();

    /**
     * Finds the new entry for an existing volume: same type and same label, where two null labels
     * also match. The first match wins.
     */
    private VolumeManager.VolumeInfo findMatchingVolume(List<VolumeManager.VolumeInfo> newVolumes, VolumeManager.VolumeInfo iVolume) {
        String label = iVolume.label;
        for (VolumeManager.VolumeInfo v : newVolumes) {
            if (label == null && v.label == null && iVolume.type == v.type) {
                return v;
            }
            if (label != null && label.equals(v.label) && iVolume.type == v.type) {
                return v;
            }
        }
        return null;
    }

    /**
     * True when any USB-family volume is available; refreshUsb uses this to prefer volume access
     * over raw device access.
     */
    private boolean hasAvailableDocumentVolume() {
        for (VolumeManager.VolumeInfo volume : volumes) {
            if (!StorageLocation.isUsbVolumeFamily(volume.type)) continue;
            if (volume.status == StorageState.AVAILABLE) return true;
        }
        return false;
    }

    /**
     * Cached paths and volume info filled by the refresh methods; the getters refresh lazily while
     * these are null.
     */
    private String sdCardPath;
    private String primaryPath;
    private String usbMountPath;
    private VolumeManager.VolumeInfo sdCardVolume;
    private VolumeManager.VolumeInfo primaryVolume;
    /**
     * usbVolumeSeen is set by setStatus when a USB mount, volume or document becomes available;
     * usbAttachPending is set by onUsbChanged and cleared on an attach broadcast. While either is
     * true the raw USB root is reported as not available.
     */
    private boolean usbVolumeSeen;
    private boolean usbAttachPending;
    private boolean initialized;

    /**
     * Runs at most once: registers both broadcast receivers and the volume listener before the
     * first refreshAll, so events arriving during the initial scan still lead to a refresh.
     */
    private void initOnce() {
        if (initialized) return;
        initialized = true;
        registerMountReceiver();
        registerUsbReceiver();
        setupVolumeListener();
        refreshAll();
    }

    /**
     * Creates and initializes the instance on the first call; later calls do nothing, even with a
     * different context.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LocalManager(context);
            instance.initOnce();
        }
    }

    /**
     * Gate for the USB checks: refreshUsb and refreshUsbRaw clear it and do their work only when
     * it was set; the receivers, the volume listener and onUsbChanged set it before calling
     * refreshAll.
     */
    private boolean needsRefresh = true;

    public LocalManager(Context context) {
        this.context = context;
        initialized = false;
    }

    /**
     * Re-reads primary and secondary storage, then either all volumes plus the raw USB check when
     * storage is unreachable by path, or the USB mount and USB checks otherwise. Changes made
     * along the way go out together in one broadcast at the end. Synchronized so overlapping
     * triggers from receivers and the listener run one after another.
     */
    public synchronized void refreshAll() {
        if (AppSettings.isStorageUnreachable()) {
            refreshPrimary();
            refreshSdCard();

            refreshAllVolumes();
            refreshUsbRaw();
        } else {
            refreshPrimary();
            refreshSdCard();

            refreshUsbMount();
            refreshUsb();
        }
        broadcastStatusChanges();
    }

    /**
     * Seeds locations in a fixed order so findLocation checks main storage, then the SD card, then
     * USB mount and volume 0, before any root added later. Callers hold the locations lock.
     */
    private void ensureDefaultLocations() {
        if (locations.size() == 0) {
            locations.add(StorageRoot.mainStorage);
            locations.add(StorageRoot.sdCard);
            locations.add(StorageRoot.of(StorageLocation.USBMOUNT, 0));
            locations.add(StorageRoot.of(StorageLocation.USBVOLUME, 0));
        }
    }

    /**
     * Adds a root once; the contains check keeps repeated refreshes from listing the same root
     * twice.
     */
    private void addLocation(StorageRoot iLocation) {
        synchronized (locations) {
            ensureDefaultLocations();
            if (!locations.contains(iLocation)) {
                locations.add(iLocation);
            }
        }
    }

    /**
     * Returns the shared list itself, not a copy, so callers iterate it while holding the
     * locations lock, as findLocation does.
     */
    private List<StorageRoot> getLocationsSnapshot() {
        synchronized (locations) {
            ensureDefaultLocations();
            return locations;
        }
    }

    /**
     * Records the new state, notes when a USB root becomes available, and queues the root for the
     * next broadcastStatusChanges only when the state differs, which includes the first time a
     * root gets any state (old is null).
     */
    private void setStatus(StorageRoot location, StorageState iState) {
        StorageState old = statuses.put(location, iState);

        if (iState == StorageState.AVAILABLE) {
            switch (location.getLocation()) {
                case USBMOUNT:
                case USBVOLUME:
                case USBDOCUMENT:
                    usbVolumeSeen = true;
                    break;
            }
        }
        if (old != iState) {
            // queued for broadcast
            log.fine("Local Storage Status Changed : " + location + ":" + old + " -> " + iState);
            synchronized (pendingChanges) {
                pendingChanges.add(location);
            }
        }
    }

    /**
     * Reads the primary volume and path from VolumeManager and updates the main storage root's
     * path before its status.
     */
    private void refreshPrimary() {
        primaryVolume = VolumeManager.getPrimaryVolume();
        primaryPath = VolumeManager.getMainStoragePath();
        StorageRoot.mainStorage.setPath(primaryPath);
        setStatus(StorageRoot.mainStorage, primaryVolume.status);
    }

    private void refreshSdCard() {
        sdCardVolume = VolumeManager.getSecondaryVolume();
        // The path changes only when the secondary volume has a root; otherwise the previous path
        // stays, but the status is still recorded.
        if (sdCardVolume.root != null) {
            sdCardPath = sdCardVolume.root.getAbsolutePath();
            StorageRoot.sdCard.setPath(sdCardPath);
        }
        setStatus(StorageRoot.sdCard, sdCardVolume.status);
    }

    /**
     * When a USB mount root exists, marks it available and every other USB form not available, so
     * only one USB form is offered, and broadcasts at once because this also runs outside
     * refreshAll, through refreshLocation and isUsbMountWritable.
     */
    private void refreshUsbMount() {
        if (VolumeManager.isUsbDetected()) {
            File path = VolumeManager.getUsbRoot();
            if (path != null) {
                usbMountPath = path.getAbsolutePath();
                StorageRoot.of(StorageLocation.USBMOUNT, 0).setPath(usbMountPath);

                // usbMountWritable is read back by isUsbMountWritable.
                if (FileUtils.isWritable(usbMountPath)) {
                    usbMountWritable = true;
                } else {
                    usbMountWritable = false;
                }

                StorageRoot usbVolume = StorageRoot.of(StorageLocation.USBVOLUME, 0);
                StorageRoot usbDoc = StorageRoot.of(StorageLocation.USBDOCUMENT, 0);

                setStatus(StorageRoot.usbMount, StorageState.AVAILABLE);
                setStatus(StorageRoot.usbStorage, StorageState.NOT_AVAILABLE);
                setStatus(usbVolume, StorageState.NOT_AVAILABLE);
                setStatus(usbDoc, StorageState.NOT_AVAILABLE);
                broadcastStatusChanges();

            } else {
                setStatus(StorageRoot.usbMount, StorageState.NOT_AVAILABLE);
            }
        } else {
            setStatus(StorageRoot.usbMount, StorageState.NOT_AVAILABLE);
        }
    }

    /**
     * Which kind of USB access refreshUsb found: a raw device only, or a volume or document root.
     */
    public enum UsbState {
        USB_RAW,
        USB_VOLUMEDOCUMENT
    }

    /**
     * Raw USB check used when storage is unreachable by path. Does nothing unless needsRefresh is
     * set, and clears it.
     */
    private void refreshUsbRaw() {
        if (!needsRefresh) return;

        needsRefresh = false;
        // A known USB volume or a pending attach takes precedence, so the raw device is not
        // offered alongside it.
        if (usbVolumeSeen || usbAttachPending) {
            setStatus(StorageRoot.usbStorage, StorageState.NOT_AVAILABLE);
            return;
        }

        UsbDevice v = UsbDetector.getInstance().findDevice(context);
        if (v != null) {
            log.fine("USB RAW DETECTED");
            setStatus(StorageRoot.usbStorage, StorageState.AVAILABLE);
        } else {
            setStatus(StorageRoot.usbStorage, StorageState.NOT_AVAILABLE);
        }
    }

    /**
     * Decides the raw USB storage status. When storage is unreachable it hands over to the full
     * volume path; otherwise it runs once per needsRefresh and leaves the status untouched while
     * the USB mount is available.
     */
    private void refreshUsb() {

        if (AppSettings.isStorageUnreachable()) {
            Logger2.logError("not reachable anymore");
            refreshAllVolumes();
            refreshUsbRaw();
            return;
        }

        if (!needsRefresh) return;
        needsRefresh = false;

        StorageState mountStatus = getStatus(StorageRoot.of(StorageLocation.USBMOUNT, 0));

        if (mountStatus == StorageState.AVAILABLE) {
            return;
        }

        // Defaults to NOT_AVAILABLE; only the raw-device case below can make it AVAILABLE.
        StorageState by = StorageState.NOT_AVAILABLE;

        UsbState usb_state = null;
        // With volume support, volumes are refreshed first and an available USB volume wins over a
        // raw device; without it only a raw device is looked for.
        if (AppSettings.supportsStorageVolumes()) {
            refreshVolumes();
            if (hasAvailableDocumentVolume()) {
                usb_state = UsbState.USB_VOLUMEDOCUMENT;
            } else {
                UsbDevice v = UsbDetector.getInstance().findDevice(context);
                if (v != null) {
                    usb_state = UsbState.USB_RAW;
                } else {
                    log.fine("NO USB DETECTED");
                }
            }

        } else {
            UsbDevice v = UsbDetector.getInstance().findDevice(context);
            if (v != null) {
                usb_state = UsbState.USB_RAW;
            }
        }

        // Example: a device is found, no USB volume is available, and usbAttachPending and
        // usbVolumeSeen are both false, so raw storage becomes AVAILABLE; if either flag is true
        // it stays NOT_AVAILABLE. A USB_VOLUMEDOCUMENT result also leaves it NOT_AVAILABLE.
        if (usb_state == UsbState.USB_RAW) {

            if (usbAttachPending) {
                by = StorageState.NOT_AVAILABLE;
            } else if (!usbVolumeSeen) {
                log.fine("USB RAW DETECTED");
                by = StorageState.AVAILABLE;
            } else {
                by = StorageState.NOT_AVAILABLE;
            }
        }
        setStatus(StorageRoot.usbStorage, by);
    }

    /**
     * Refreshes a root lazily the first time it is asked about. If the refresh still records
     * nothing, NOT_AVAILABLE is stored so the next call skips the refresh, and this call returns
     * false.
     */
    public synchronized boolean isAvailable(StorageRoot local) {
        StorageState status = getStatus(local);
        if (status == null) {
            refreshLocation(local);
            status = getStatus(local);
            if (status == null) {
                setStatus(local, StorageState.NOT_AVAILABLE);
            }
        }
        return status == StorageState.AVAILABLE;
    }

    /**
     * Volume refresh, only where storage volumes are supported: every volume when storage is
     * unreachable by path, otherwise only USB volumes.
     */
    private void refreshVolumes() {
        if (!AppSettings.supportsStorageVolumes()) {
            Logger2.logUnexpected();
            return;
        }
        if (AppSettings.isStorageUnreachable()) {
            refreshAllVolumes();
        } else {
            List<VolumeManager.VolumeInfo> v = VolumeManager.getUsbVolumes();
            updateVolumes(v);
        }
    }

    private void refreshAllVolumes() {
        List<VolumeManager.VolumeInfo> v = VolumeManager.getVolumes();
        updateVolumes(v);
    }

    /**
     * Does nothing unless storage is unreachable by path, since SD card volumes come only from the
     * full volume list.
     */
    private void refreshSdCardVolumes() {
        if (AppSettings.isStorageUnreachable()) {
            refreshAllVolumes();
        }
    }

    /**
     * Stays true until refreshUsbMount or a mount broadcast checks the mount path.
     */
    private boolean usbMountWritable = true;

    /**
     * Runs refreshUsbMount first when the mount root has no status yet.
     */
    private boolean isUsbMountWritable() {
        StorageState status = getStatus(StorageRoot.of(StorageLocation.USBMOUNT, 0));
        if (status == null) {
            refreshUsbMount();
        }
        return usbMountWritable;
    }

    /**
     * Refreshes volumes first when the root has no entry in locationVolumes; still false if none
     * appears.
     */
    private boolean isUsbVolumeWritable(StorageRoot root) {
        if (!locationVolumes.containsKey(root)) {
            refreshVolumes();
        }
        return isVolumeWritable(root);
    }

    /**
     * False for roots without a recorded volume.
     */
    private boolean isVolumeWritable(StorageRoot root) {
        VolumeManager.VolumeInfo volumeInfo = locationVolumes.get(root);
        if (volumeInfo != null) return volumeInfo.writable;
        return false;
    }

    /**
     * Only logs unexpected types; it never throws, so getStatus still returns whatever statuses
     * holds.
     */
    private void checkType(StorageLocation type) {
        switch(type) {
            case USBMOUNT:
            case USBSTORAGE:
            case MAINSTORAGE:
            case SDCARD:
            case USBVOLUME:
            case USBDOCUMENT:
            case SDCARD_VOLUME:
            case SDCARD_DOCUMENT:
            case ODD_DOCUMENT:
            case CHROME_DOCUMENT:
            case UNKNOWN_DOCUMENT:
                break;
            default:
                Logger2.logUnexpected();;
        }
    }

    /**
     * Refreshes only the source that owns the root's type; isAvailable calls this for roots
     * without a status. Apart from refreshUsbMount, which broadcasts itself, the changes stay
     * queued until the next broadcastStatusChanges.
     */
    private void refreshLocation(StorageRoot iLocation) {
        switch(iLocation.getLocation()) {
            case USBMOUNT:
                refreshUsbMount();
                break;

            case USBSTORAGE:
                refreshUsb();
                break;
            case MAINSTORAGE:
                refreshPrimary();
                break;

            case SDCARD:
                refreshSdCard();
                break;

            case USBVOLUME:
                refreshVolumes();
                break;

            case USBDOCUMENT:
                refreshVolumes();
                break;

            case SDCARD_VOLUME:
            case SDCARD_DOCUMENT:
            case ODD_DOCUMENT:
            case CHROME_DOCUMENT:
            case UNKNOWN_DOCUMENT:
                refreshSdCardVolumes();
                break;

            default:
                Logger2.logUnexpected();;
        }
    }

    /**
     * pendingChanges holds roots whose state changed since the last broadcast, in order and
     * possibly repeated; statuses holds the latest state of each root, and a missing key means not
     * yet determined.
     */
    private final ArrayList<StorageRoot> pendingChanges = new ArrayList<>();
    private final HashMap<StorageRoot, StorageState> statuses = new HashMap<>();

    /**
     * Sends one broadcast listing the keys of all queued roots under the extra CHANGED_STORAGES,
     * then empties the queue; nothing is sent when it is empty. Building the list and clearing
     * happen under the queue's lock, so a root queued from another thread lands in this broadcast
     * or the next.
     */
    private void broadcastStatusChanges() {

        synchronized(pendingChanges) {
            if (pendingChanges.size() > 0) {
                ArrayList<String> names = new ArrayList<>();
                for (StorageRoot location : pendingChanges) {
                    names.add(location.getKey());
                }
                pendingChanges.clear();
                Intent send = new Intent(EXTERNAL_STORAGE);
                send.putStringArrayListExtra("CHANGED_STORAGES", names);
                LocalBroadcaster.getInstance().sendBroadcast(send);
                log.fine("Local Storage Status Changed : Send Broadcast " + names.size() + " locations");
            }
        }
    }

    /**
     * Handles media mount and unmount broadcasts with file URIs. Each one first triggers a full
     * refresh and MOUNT_CHANGED, then updates the root for the reported path directly, and ends
     * with a broadcast of anything still queued.
     */
    private void registerMountReceiver() {
        BroadcastReceiver br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iContext, Intent iIntent) {
                // Clearing unknown states and setting needsRefresh lets the USB checks inside
                // refreshAll run again for this event.
                VolumeManager.clearUnknownStates();
                needsRefresh = true;
                refreshAll();
                LocalBroadcaster.getInstance().sendAction(MOUNT_CHANGED);

                String action = iIntent.getAction();
                // Without a data URI or path, only the full refresh above is done.
                if (iIntent.getData() == null) return;

                String path = iIntent.getData().getPath();
                if (path == null) return;

                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    // Known USB volume paths are checked before isUsbPath so a volume is not taken
                    // for a raw USB mount.
                    if (usbVolumePaths.contains(path)) {
                        log.fine("Usb Volume Mounted");
                    } else if (VolumeManager.isUsbPath(path)) {
                        // first is true only while no USB mount path was known, which limits the
                        // report below to the first unusual mount.
                        boolean first = usbMountPath == null;
                        usbMountPath = path;
                        StorageRoot.of(StorageLocation.USBMOUNT, 0).setPath(usbMountPath);

                        if (FileUtils.isWritable(usbMountPath)) {
                            usbMountWritable = true;
                        } else {
                            usbMountWritable = false;
                        }

                        // The mount becomes the active USB form, so raw USB storage is set not
                        // available, as in refreshUsbMount.
                        VolumeManager.setUsbRootPath(path);
                        setStatus(StorageRoot.usbMount, StorageState.AVAILABLE);
                        setStatus(StorageRoot.usbStorage, StorageState.NOT_AVAILABLE);

                        String parentPath = PathUtils.getParentPath(path);
                        // A USB mount whose parent is neither /storage nor /mnt is reported.
                        if (!"/storage".equals(parentPath) && !"/mnt".equals(parentPath)) {
                            if (first) {
                                ErrorReport error = CrashReporter.getInstance();
                                error.begin();
                                error.addTag("UNKNOWN USB MOUNT!!");
                                error.addValue(path);
                                error.submit();
                            }
                        }
                    } else if (path.equals(VolumeManager.getSecondaryPath())) {
                        sdCardPath = path;
                        StorageRoot.sdCard.setPath(sdCardPath);
                        setStatus(StorageRoot.sdCard, StorageState.AVAILABLE);
                    } else if (path.equals(VolumeManager.getMainStoragePath())) {
                        setStatus(StorageRoot.mainStorage, StorageState.AVAILABLE);
                    }

                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    // Unmounts are matched against the cached paths; a USB volume path is only
                    // logged since its status comes from the volume refresh.
                    if (path.equals(sdCardPath)) {
                        setStatus(StorageRoot.sdCard, StorageState.NOT_AVAILABLE);
                    } else if (path.equals(primaryPath)) {
                        setStatus(StorageRoot.mainStorage, StorageState.NOT_AVAILABLE);
                    } else if (usbVolumePaths.contains(path)) {
                        log.fine("Usb Volume Unmounted");
                    } else if (path.equals(usbMountPath)) {
                        setStatus(StorageRoot.usbMount, StorageState.NOT_AVAILABLE);
                    }
                }

                broadcastStatusChanges();

            }
        };

        // Media broadcasts carry a file URI, so the filter needs the file data scheme to match
        // them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        context.registerReceiver(br, filter);

    }

    /**
     * Handles USB attach and detach. When volumes or a USB mount are involved, the refresh is
     * delayed: 1500 ms after detach, 6000 ms after attach with volume support or when isSamsung(),
     * else 4000 ms. USB_DETECTING is sent at once and USB_OPERATION when the delayed refresh
     * starts.
     */
    private void registerUsbReceiver() {
        BroadcastReceiver by = new BroadcastReceiver() {
            public void onReceive(Context iContext, Intent iIntent) {
                String action = iIntent.getAction();
                UsbDevice rv = iIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A device extra resets UsbDetector so its next lookup searches again.
                if (rv != null) {
                    UsbDetector.getInstance().reset();
                }
                boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action);

                // An attach clears the pending flag set by onUsbChanged, so raw USB can be
                // reported again.
                if (attached) {
                    usbAttachPending = false;
                }
                if (AppSettings.supportsStorageVolumes() || VolumeManager.isUsbDetected()) {
                    int delayMs;
                    if (!attached) {
                        delayMs = 1500;
                    } else if (AppSettings.supportsStorageVolumes() || isSamsung()) {
                        delayMs = 6000;
                    } else {
                        delayMs = 4000;
                    }
                    // Posted to the main looper, so the delayed refresh runs on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcaster.getInstance().sendAction(USB_OPERATION);
                            VolumeManager.clearUnknownStates();
                            needsRefresh = true;
                            refreshAll();
                        }
                    }, delayMs);

                    LocalBroadcaster.getInstance().sendAction(USB_DETECTING);
                } else {
                    // Without volume support or a detected USB mount, the refresh runs
                    // immediately.
                    needsRefresh = true;
                    refreshAll();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(by, filter);
    }

    /**
     * Returns null for a root never given a state; isAvailable relies on that to trigger a lazy
     * refresh.
     */
    public StorageState getStatus(StorageRoot location) {
        checkType(location.getLocation());
        return statuses.get(location);
    }

    /**
     * One UsageInfo per root, created on first access and reused after.
     */
    private HashMap<StorageRoot, UsageInfo> usageCache = new HashMap<>();
    UsageInfo getUsage(StorageRoot iLocation) {
        if (!usageCache.containsKey(iLocation)) {
            usageCache.put(iLocation, new UsageInfo());
        }

        return usageCache.get(iLocation);
    }

    /**
     * Cached recycle bin totals for one root. lastState holds the bin's last-modified time when
     * last checked; computed becomes true after the first successful scan.
     */
    static class UsageInfo {
        long lastState;
        boolean computed;
        long totalSize;
        long fileCount;
    }

    /**
     * Returns the first root whose path is a prefix of the normalized path, scanning in locations
     * order, or StorageRoot.system when none matches; roots without a path are skipped. Example:
     * with main storage at /storage/emulated/0, /storage/emulated/0/Download resolves to main
     * storage.
     */
    public StorageRoot findLocation(String path) {
        Preconditions.checkArgument(PathUtils.isNormalizedPath(path));
        synchronized(locations) {
            for (StorageRoot root : getLocationsSnapshot()) {
                String rootPath = root.getRootPath();
                if (rootPath == null) continue;
                if (path.startsWith(rootPath)) {
                    return root;
                }
            }
        }
        return StorageRoot.system;
    }

    /**
     * Refreshes the primary volume only while no path is cached.
     */
    public String getPrimaryPath() {
        if (primaryPath == null) {
            refreshPrimary();
        }
        return primaryPath;
    }

    public float getPrimaryUsedRatio() {
        return getUsedRatio(StorageRoot.mainStorage);
    }

    /**
     * Item count from cached usage; it does not rescan, so getLocationSize must have run for
     * current numbers. null means main storage plus the SD card when available. Any other root is
     * reported and gives 0.
     */
    public long getRecycleBinCount(StorageRoot iLocation) {
        if (iLocation == null) {
            if (LocalManager.getInstance().isSdCardAvailable() == false) {
                return getUsage(StorageRoot.mainStorage).fileCount;
            } else {
                return getUsage(StorageRoot.mainStorage).fileCount + getUsage(StorageRoot.sdCard).fileCount;
            }
        }
        if (iLocation == StorageRoot.mainStorage) {
            return getUsage(StorageRoot.mainStorage).fileCount;
        }
        if (iLocation == StorageRoot.sdCard) {
            return getUsage(StorageRoot.sdCard).fileCount;
        }
        ErrorReport error = CrashReporter.getInstance();
        error.addMessage("INVALID RECYCLE BIN LOCATION 3");
        error.addValue(iLocation.toString());
        error.submit();
        return 0;
    }

    /**
     * -1 means no total has been taken yet.
     */
    private long lastTotal = -1;

    /**
     * Change in total recycle bin size since the previous call. The first call, or one where sizes
     * are not computed yet (-1), only stores the value and returns 0. Example: 500 then 800 bytes
     * returns 0, then 300.
     */
    public long getUsageDelta() {
        long now = getRecycleBinSize(null);

        if (lastTotal == -1 || now == -1) {
            lastTotal = now;
            return 0;
        }

        long delta = now - lastTotal;
        lastTotal = now;
        return delta;
    }

    /**
     * Cached size in bytes, or -1 while a needed root has not been scanned, or for any other root.
     * For null, main storage and, when available, the SD card must both be computed.
     */
    public long getRecycleBinSize(StorageRoot iLocation) {
        if (iLocation == null) {
            if (getUsage(StorageRoot.mainStorage).computed == false) {
                return -1;
            }
            if (LocalManager.getInstance().isSdCardAvailable() == false) {
                return getUsage(StorageRoot.mainStorage).totalSize;
            } else {
                if (getUsage(StorageRoot.sdCard).computed == false) {
                    return -1;
                }
                return getUsage(StorageRoot.mainStorage).totalSize + getUsage(StorageRoot.sdCard).totalSize;
            }
        } else if (iLocation == StorageRoot.mainStorage) {
            if (getUsage(StorageRoot.mainStorage).computed == false) {
                return -1;
            }
            return getUsage(StorageRoot.mainStorage).totalSize;

        } else if (iLocation == StorageRoot.sdCard){
            if (getUsage(StorageRoot.sdCard).computed == false) {
                return -1;
            }
            return getUsage(StorageRoot.sdCard).totalSize;

        } else {
            ErrorReport error = CrashReporter.getInstance();
            error.addMessage("INVALID RECYCLE BIN LOCATION 2");
            error.addValue(iLocation.toString());
            error.submit();
        }
        return -1;
    }

    /**
     * Lazy getters: refreshSdCard runs only while no secondary volume is cached.
     */
    public VolumeManager.VolumeInfo getSdCardVolume() {
        if (sdCardVolume == null) {
            refreshSdCard();
        }
        return sdCardVolume;
    }

    public String getSdCardPath() {
        if (sdCardVolume == null) {
            refreshSdCard();
        }
        return sdCardPath;
    }

    public float getSdCardUsedRatio() {
        return getUsedRatio(StorageRoot.sdCard);
    }

    /**
     * Returns 100 × range.end ÷ range.start after connecting the root's storage if needed; for
     * start 64000 and end 16000 it gives 25.0. Returns -1 when start is 0 or the storage throws.
     */
    public float getUsedRatio(StorageRoot iLocation) {
        try {
            FileStorage fs = ViewerRegistry.getOrCreate(iLocation);
            if (!fs.isConnected()) {
                fs.connect(null);
            }
            ByteRange range = fs.getStorageSpace();
            if (range.start == 0) {
                return -1;
            }
            return (float)(100d * (double) range.end / (double) range.start);
        } catch (FileSystemException e) {
        }
        return -1;
    }

    /**
     * Returns the volume's extra field: from the cached secondary volume for SDCARD, otherwise
     * from locationVolumes; null if unknown.
     */
    public String getVolumeName(StorageRoot iLocation) {
        if (iLocation.getLocation() == StorageLocation.SDCARD) {
            if (sdCardVolume != null) {
                return sdCardVolume.extra;
            }
        } else {
            VolumeManager.VolumeInfo v = locationVolumes.get(iLocation);
            if (v != null) return v.extra;
        }
        return null;
    }

    /**
     * A new list of the roots with recorded volumes, or null rather than an empty list.
     */
    public List<StorageRoot> getVolumeLocations() {
        if (locationVolumes.size() > 0) {
            return new ArrayList<StorageRoot>(locationVolumes.keySet());
        }
        return null;
    }

    /**
     * Same lookup as getVolumeName but returns the label, which is what getVolumeId hashes.
     */
    public String getVolumeUuid(StorageRoot iLocation) {
        if (iLocation.getLocation() == StorageLocation.SDCARD) {
            if (sdCardVolume != null) {
                return sdCardVolume.label;
            }
        } else {
            VolumeManager.VolumeInfo v = locationVolumes.get(iLocation);
            if (v != null) return v.label;
        }
        return null;
    }

    /**
     * Guards recycle bin scans and purges so updateUsage and purgeOldRecycleItems do not overlap.
     */
    private final Object lock = new Object();

    /**
     * Any state except NO_DEVICE counts as present, including no state at all if the refresh
     * records none.
     */
    public boolean isSdCardPresent() {
        StorageState state = getStatus(StorageRoot.sdCard);
        if (state == null) {
            refreshSdCard();
            state = getStatus(StorageRoot.sdCard);
        }
        return state != StorageState.NO_DEVICE;
    }

    private boolean hasSdCardWritable() {
        if (sdCardVolume == null) {
            refreshSdCard();
        }
        return sdCardVolume.writable;
    }

    /**
     * SD card, SD card volumes, USB volumes and the USB mount are checked; every other type is
     * treated as writable.
     */
    public boolean isLocationWritable(StorageRoot location) {
        StorageLocation type = location.getLocation();
        if (type == StorageLocation.SDCARD) {
            return hasSdCardWritable();
        } else if (type == StorageLocation.SDCARD_VOLUME) {
            return isVolumeWritable(location);
        } else if (type == StorageLocation.USBVOLUME) {
            return isUsbVolumeWritable(location);
        } else if (type == StorageLocation.USBMOUNT) {
            return isUsbMountWritable();
        } else {
            return true;
        }
    }

    public boolean isPrimaryReadOnly() {
        if (primaryVolume == null) {
            refreshPrimary();
        }
        return !primaryVolume.writable;
    }

    public boolean isSdCardReadOnly() {
        return !hasSdCardWritable();
    }

    public boolean isPrimaryRemovable() {
        if (primaryVolume == null) {
            refreshPrimary();
        }
        return primaryVolume.removable;
    }

    /**
     * Reads the flag once and reuses it for the life of the instance.
     */
    private Boolean cachedFlag;
    public boolean isFeatureEnabled() {
        if (cachedFlag == null) {
            cachedFlag = FeatureFlags.isEnabled();
        }
        return cachedFlag;
    }

    /**
     * True only when the primary volume is removable and the SD card is neither present nor
     * removable.
     */
    public boolean isPrimaryOnly() {
        return LocalManager.getInstance().isPrimaryRemovable() && !LocalManager.getInstance().isSdCardPresent() && !LocalManager.getInstance().isSdCardRemovable();
    }


    public boolean isSdCardAvailable() {
        return isAvailable(StorageRoot.sdCard);
    }

    /**
     * Both space checks return true when the used percentage is at or above the user storage tier;
     * a failed read gives -1.
     */
    public boolean hasEnoughSdCardSpace(Context iContext) {
        float tier = VolumeManager.getUserStorageTierAlt(iContext);
        return getSdCardUsedRatio() >= tier;
    }

    public boolean hasEnoughSpace(Context iContext) {
        float tier = VolumeManager.getUserStorageTierAlt(iContext);
        return getPrimaryUsedRatio() >= tier;
    }

    /**
     * False without secondary detection support or when an SD card is already present; otherwise
     * VolumeManager decides.
     */
    public boolean canUseExternal() {
        if (!AppSettings.supportsSecondaryDetect()) return false;
        if (LocalManager.getInstance().isSdCardPresent() == true) {
            return false;
        }
        return VolumeManager.isSecondaryDetected();
    }

    public boolean isSdCardRemovable() {
        if (sdCardVolume == null) {
            refreshSdCard();
        }
        return sdCardVolume.removable;
    }

    boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Rescans bins that changed, then returns byte totals like getRecycleBinSize, but without its
     * -1 check for roots not computed yet.
     */
    public long getLocationSize(StorageRoot iLocation) {
        if (iLocation == null) {
            updateUsage(StorageRoot.mainStorage);
            if (LocalManager.getInstance().isSdCardAvailable() == false) {
                return getUsage(StorageRoot.mainStorage).totalSize;
            } else {
                updateUsage(StorageRoot.sdCard);
                return getUsage(StorageRoot.mainStorage).totalSize + getUsage(StorageRoot.sdCard).totalSize;
            }
        } else if (iLocation.getLocation() == StorageLocation.MAINSTORAGE) {
            updateUsage(StorageRoot.mainStorage);
            return getUsage(StorageRoot.mainStorage).totalSize;

        } else if (iLocation.getLocation() == StorageLocation.SDCARD){
            updateUsage(StorageRoot.sdCard);
            return getUsage(StorageRoot.sdCard).totalSize;

        } else {
            ErrorReport error = CrashReporter.getInstance();
            error.addMessage("INVALID RECYCLE BIN LOCATION 1");
            error.addValue(iLocation.toString());
            error.submit();
        }
        return -1;
    }

    /**
     * Every known root, seeded by ensureDefaultLocations and extended by addLocation; guarded by
     * its own monitor.
     */
    private final ArrayList<StorageRoot> locations = new ArrayList<>();
    /**
     * Rescans a root's recycle bin when hasUsageChanged reports a change. A root without a path
     * counts as empty. A bin root that is not a directory leaves earlier totals in place.
     */
    private void updateUsage(StorageRoot location) {
        synchronized(lock) {
            if (!hasUsageChanged(location)) return;
            UsageInfo info = getUsage(location);
            String path = location.getRootPath();
            if (path == null) {
                info.totalSize = 0;
                info.fileCount = 0;
                info.computed = true;
                return;
            }

            // The recycle bin of this volume. Index 0 lists the bins of main storage and the SD
            // card together, so there only this volume's entries are counted.
            StorageRoot usageLocation = StorageRoot.of(StorageLocation.RECYCLE_BIN,
                    Analysis.getLocationId(location));

            FileStorage fs = ViewerRegistry.getOrCreate(usageLocation);
            try {

                long fileCount = 0;
                long totalSize = 0;
                // The totals are written only after the whole listing is summed, so a failure
                // midway keeps the previous values.
                FileObject file = fs.getFile(fs.getRootPath());
                if (file.isDirectory()) {
                    List<FileObject> recycleItems = fs.listFiles(file);
                    if (recycleItems != null) {
                        for (FileObject ri : recycleItems) {
                            if (!location.equals(ri.getStorageRoot())) continue;
                            totalSize += ri.getSize();
                            fileCount ++;
                        }
                    }
                    info.totalSize = totalSize;
                    info.fileCount = fileCount;
                    info.computed = true;
                }
            } catch (FileSystemException e) {
                // Resetting lastState makes the next hasUsageChanged call report a change, unless
                // the bin's last-modified time is 0, so the scan is retried.
                info.lastState = 0;
            }

        }
    }

    /**
     * Compares the bin's last-modified time with the cached one and stores the new value when it
     * differs, so a second call right after returns false. Any FileSystemException counts as
     * changed.
     */
    boolean hasUsageChanged(StorageRoot location) {
        UsageInfo info = getUsage(location);

        FileStorage fs = ViewerRegistry.getOrCreate(location);

        try {
            long lastModified;
            if (location.getRootPath() == null) {
                lastModified = 0;
            } else {
                lastModified = fs.getFile(RecycleBinFileSystem.getRecycleBinPath(location)).getLastModified();
            }
            if (lastModified == info.lastState) {
                return false;
            } else {
                info.lastState = lastModified;
                return true;
            }

        } catch (FileSystemException e) {
        }
        return true;
    }

    // 60 days in milliseconds
    private static final long RECYCLE_BIN_MAX_AGE = 1000L * 60 * 60 * 24 * 60;
    // 2GB
    private static final long RECYCLE_BIN_LIMIT_SIZE = 2L * 1024 * 1024 * 1024;

    /**
     * Deletes items older than RECYCLE_BIN_MAX_AGE, but only when the bins together hold at least
     * RECYCLE_BIN_LIMIT_SIZE. Example: 3 GiB in total with 500 MiB of old items deletes those
     * items; 1 GiB in total deletes nothing, however old. Each item's stored file and its index
     * link are both deleted.
     */
    public void purgeOldRecycleItems() {
        synchronized(lock) {
            // RECYCLE_BIN index 0 lists the bins of every volume
            FileStorage fs = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.RECYCLE_BIN, 0));

            try {
                long totalSize = 0;
                ArrayList<LinkItem> purgeItems = new ArrayList<>();
                FileObject file = fs.getFile(fs.getRootPath());
                if (file.isDirectory()) {
                    List<FileObject> recycleItems = fs.listFiles(file);
                    if (recycleItems != null) {
                        for (FileObject i : recycleItems) {
                            // Only LinkItem entries carry the recycled and index paths needed
                            // below; others are logged and skipped.
                            if (!(i instanceof LinkItem)) {
                                Logger2.logUnexpected();
                                continue;
                            }
                            LinkItem ri = (LinkItem) i;
                            totalSize += ri.getSize();
                            long age = System.currentTimeMillis() - ri.getLastModified();

                            if (age > RECYCLE_BIN_MAX_AGE) {
                                ri.getSize();
                                purgeItems.add(ri);
                            }
                        }
                    }
                }
                // The total includes recent items too, so the whole bin size is what is checked
                // against the limit.
                if (totalSize < RECYCLE_BIN_LIMIT_SIZE) {
                    return;
                }
                // The stored file is deleted before its index entry; a FileSystemException stops
                // the loop and leaves the remaining items.
                for (LinkItem i : purgeItems) {
                    FileObject target = fs.getFile(i.getRecycledPath());
                    FileObject link = fs.getFile(i.getIndexPath());
                    fs.delete(target);
                    fs.delete(link);

                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing lastState makes the next updateUsage rescan; the SD card is reset only while it is
     * available.
     */
    public void resetUsage() {
        getUsage(StorageRoot.mainStorage).lastState = 0;
        if (LocalManager.getInstance().isSdCardAvailable()) {
            getUsage(StorageRoot.sdCard).lastState = 0;
        }
    }

    /**
     * When UsbDetector reports an attached device, raw USB is held back through usbAttachPending
     * and a refresh is forced; the attach broadcast clears the flag again.
     */
    public void onUsbChanged() {
        if (UsbDetector.getInstance().isAttached()) {
            usbAttachPending = true;
            needsRefresh = true;
            refreshAll();
        }
    }

    /**
     * Available document roots from locationVolumes, or null when none; none at all without
     * document tree support.
     */
    public List<StorageRoot> getAvailableDocumentLocations() {
        List<StorageRoot> result = null;
        for (StorageRoot root : locationVolumes.keySet()) {
            if (AppSettings.isDocumentTreeSupported() && isDocumentType(root.getLocation())) {
                if (getStatus(root) == StorageState.AVAILABLE) {
                    if (result == null) result = new ArrayList<>();
                    result.add(root);
                }
            }
        }
        return result;
    }

    /**
     * Available SD card volume and document roots, or null when none.
     */
    public List<StorageRoot> getAvailableSdCardLocations() {
        List<StorageRoot> result = null;
        for (StorageRoot root : locationVolumes.keySet()) {
            if (root.getLocation() != StorageLocation.SDCARD_DOCUMENT && root.getLocation() != StorageLocation.SDCARD_VOLUME) continue;
            if (getStatus(root) == StorageState.AVAILABLE) {
                if (result == null) result = new ArrayList<>();
                result.add(root);
            }
        }
        return result;
    }

    /**
     * The available roots beside main storage and the SD card: USB, then SD card volumes, then
     * documents. Returns null when there are none.
     */
    public List<StorageRoot> getExtraRoots() {
        List<StorageRoot> result = null;
        List<StorageRoot> usb = getAvailableUsbLocations();
        List<StorageRoot> sdCards = getAvailableSdCardLocations();
        List<StorageRoot> documents = getAvailableDocumentLocations();
        // Null groups are skipped, and result stays null when all three are null.
        for (List<StorageRoot> roots : new List[] {usb, sdCards, documents}) {
            if (roots == null) continue;
            if (result == null) result = new ArrayList<>();
            result.addAll(roots);
        }
        return result;
    }

    /**
     * Document types other than the USB and SD card ones.
     */
    private boolean isDocumentType(StorageLocation type) {
        return type == StorageLocation.ODD_DOCUMENT || type == StorageLocation.CHROME_DOCUMENT || type == StorageLocation.UNKNOWN_DOCUMENT;
    }

    /**
     * Offers one USB form: the mount alone when it is available, otherwise the available USB
     * volumes and documents, and raw USB storage only if none of those exist. Returns null when
     * nothing is available.
     */
    public List<StorageRoot> getAvailableUsbLocations() {
        StorageRoot usbMount = StorageRoot.of(StorageLocation.USBMOUNT, 0);
        StorageRoot usbStorage = StorageRoot.of(StorageLocation.USBSTORAGE, 0);

        List<StorageRoot> result = null;
        if (getStatus(usbMount) == StorageState.AVAILABLE) {
            result = new ArrayList<StorageRoot>();
            result.add(usbMount);
        } else {

            for (StorageRoot root : locationVolumes.keySet()) {
                if (root.getLocation() == StorageLocation.USBVOLUME || root.getLocation() == StorageLocation.USBDOCUMENT) {
                    if (getStatus(root) == StorageState.AVAILABLE) {
                        if (result == null) result = new ArrayList<StorageRoot>();
                        result.add(root);
                    }
                }
            }
            if (result == null && getStatus(usbStorage) == StorageState.AVAILABLE) {
                result = new ArrayList<>();
                result.add(usbStorage);
            }
        }

        return result;
    }

}
