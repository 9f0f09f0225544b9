/*
 * Lists the platform's storage volumes and finds the one holding a file. From API 24 it uses the
 * public StorageManager calls; below that it uses the hidden getVolumeList method, and for a file
 * it picks the longest mount path that contains it.
 */
package com.sollavex.filemanager.storage;

import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The storage volumes the platform lists, as {@link StorageVolumeInfo}. */
public final class StorageManagerHelper {
    private StorageManagerHelper() {
    }

    /** Every volume, primary first as the platform orders them; empty when none can be read. */
    public static List<StorageVolumeInfo> getVolumes(StorageManager sm) {
        List<StorageVolumeInfo> result = new ArrayList<>();
        if (sm == null) {
            return result;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<StorageVolume> volumes = sm.getStorageVolumes();
            if (volumes != null) {
                for (StorageVolume v : volumes) {
                    result.add(new StorageVolumeInfo(v));
                }
            }
            return result;
        }
        // Below API 24 the list comes from a method outside the SDK, read by reflection; any
        // failure leaves the list empty.
        try {
            Method m = StorageManager.class.getMethod("getVolumeList");
            Object[] volumes = (Object[]) m.invoke(sm);
            if (volumes != null) {
                for (Object v : volumes) {
                    result.add(new StorageVolumeInfo((StorageVolume) v));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // No list on this platform.
        }
        return result;
    }

    /** The volume that holds the file, or null. */
    public static StorageVolumeInfo getVolume(StorageManager sm, File file) {
        if (sm == null || file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageVolume v = sm.getStorageVolume(file);
            return v == null ? null : new StorageVolumeInfo(v);
        }
        String path = file.getAbsolutePath();
        StorageVolumeInfo best = null;
        int bestLength = -1;
        for (StorageVolumeInfo v : getVolumes(sm)) {
            String root = v.getPath();
            // Requiring root + "/" keeps "/storage/emulated0/x" from matching root
            // "/storage/emulated". The longest root wins, so a file under "/storage/emulated/0"
            // picks that volume over one mounted at "/storage".
            if (root != null && (path.equals(root) || path.startsWith(root + "/"))
                    && root.length() > bestLength) {
                best = v;
                bestLength = root.length();
            }
        }
        return best;
    }
}
