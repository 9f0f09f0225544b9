package com.sollavex.filemanager.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;

/**
 * One storage volume as the platform lists it (android.os.storage.StorageVolume), with its mount
 * id and path, which the platform hides, read where they can be.
 */
public class StorageVolumeInfo {
    private final StorageVolume volume;

    public StorageVolumeInfo(StorageVolume volume) {
        this.volume = volume;
    }

    /** The file system uuid (e.g. "1A2B-3C4D"), null for the primary emulated volume. */
    public String getUuid() {
        return volume.getUuid();
    }

    /** The mount id, e.g. "public:179,1" or "emulated;0"; null when it cannot be read. */
    public String getId() {
        Object id = callHidden("getId");
        return id instanceof String ? (String) id : null;
    }

    /** Where the volume is mounted, e.g. "/storage/1A2B-3C4D"; null when not mounted. */
    public String getPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File dir = volume.getDirectory();
            if (dir != null) {
                return dir.getPath();
            }
        }
        Object path = callHidden("getPath");
        return path instanceof String ? (String) path : null;
    }

    public String getDescription(Context context) {
        return volume.getDescription(context);
    }

    /** One of the Environment.MEDIA_* states. */
    public String getState() {
        return volume.getState();
    }

    public boolean isRemovable() {
        return volume.isRemovable();
    }

    public boolean isPrimary() {
        return volume.isPrimary();
    }

    /** The flags of the disk this volume sits on, 0 when they cannot be read. */
    public int getDiskFlags(StorageManager sm) {
        AndroidVolume v = StorageHelper.findAndroidVolume(sm, this);
        return v == null ? 0 : v.getDiskFlags();
    }

    private Object callHidden(String name) {
        try {
            Method m = StorageVolume.class.getMethod(name);
            return m.invoke(volume);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageVolumeInfo && volume.equals(((StorageVolumeInfo) o).volume);
    }

    @Override
    public int hashCode() {
        return volume.hashCode();
    }

    @Override
    public String toString() {
        return volume.toString();
    }
}
