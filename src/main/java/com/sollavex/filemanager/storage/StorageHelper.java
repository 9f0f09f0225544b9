package com.sollavex.filemanager.storage;

import android.os.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

/** The platform's hidden volume list (VolumeInfo), read through reflection. */
public final class StorageHelper {
    private StorageHelper() {
    }

    /** Every volume the platform knows, or null when the hidden list cannot be read. */
    public static List<AndroidVolume> listAndroidVolumes(StorageManager sm) {
        if (sm == null) {
            return null;
        }
        Object list = AndroidVolume.call(sm, "getVolumes");
        if (!(list instanceof List)) {
            return null;
        }
        List<AndroidVolume> result = new ArrayList<>();
        for (Object info : (List<?>) list) {
            if (info != null) {
                result.add(new AndroidVolume(info));
            }
        }
        return result;
    }

    /** The hidden volume with the same file system uuid or mount id as the volume, or null. */
    public static AndroidVolume findAndroidVolume(StorageManager sm, StorageVolumeInfo volume) {
        List<AndroidVolume> volumes = listAndroidVolumes(sm);
        if (volumes == null || volume == null) {
            return null;
        }
        String uuid = volume.getUuid();
        String id = volume.getId();
        for (AndroidVolume v : volumes) {
            if (uuid != null && uuid.equals(v.getFsUuid())) {
                return v;
            }
            if (id != null && id.equals(v.getId())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Registers the listener with the platform's hidden storage event listener. Apps cannot reach
     * that listener class (it is not part of the SDK, and hidden APIs are closed to apps from
     * API 28), so this returns false and callers use {@link StorageCompat#registerCompat}.
     */
    public static boolean registerListener(StorageManager sm, VolumeListener listener) {
        return false;
    }
}
