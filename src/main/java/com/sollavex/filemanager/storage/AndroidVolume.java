package com.sollavex.filemanager.storage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A volume as the platform's hidden VolumeInfo describes it: what kind of disk it sits on (SD card
 * or USB), its mount flags and state. Read through reflection; a part that cannot be read gives
 * false, 0 or null.
 */
public class AndroidVolume {
    private final Object info;

    AndroidVolume(Object volumeInfo) {
        this.info = volumeInfo;
    }

    public int getFlags() {
        try {
            Field f = info.getClass().getField("mountFlags");
            return f.getInt(info);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** The flags of the disk the volume sits on (DiskInfo.flags), 0 when unknown. */
    public int getDiskFlags() {
        Object disk = call(info, "getDisk");
        if (disk == null) {
            return 0;
        }
        try {
            Field f = disk.getClass().getField("flags");
            return f.getInt(disk);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    public boolean isSd() {
        return diskIs("isSd");
    }

    public boolean isUsb() {
        return diskIs("isUsb");
    }

    public boolean isMounted() {
        Object r = call(info, "isMountedReadable");
        return r instanceof Boolean && (Boolean) r;
    }

    public String getPath() {
        Object r = call(info, "getPath");
        return r instanceof File ? ((File) r).getPath() : null;
    }

    public String getFsUuid() {
        Object r = call(info, "getFsUuid");
        return r instanceof String ? (String) r : null;
    }

    public String getId() {
        Object r = call(info, "getId");
        return r instanceof String ? (String) r : null;
    }

    private boolean diskIs(String method) {
        Object disk = call(info, "getDisk");
        if (disk == null) {
            return false;
        }
        Object r = call(disk, method);
        return r instanceof Boolean && (Boolean) r;
    }

    static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(info);
    }
}
