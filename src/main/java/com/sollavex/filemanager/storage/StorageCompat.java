/*
 * Reports volume state changes through the public callback from API 30. registerCompat first
 * records each volume's current state, then on every callback passes the old and new states to the
 * listener on the main executor, both mapped through stateOf. The map of last states is owned by
 * this one callback and keyed by keyOf.
 */
package com.sollavex.filemanager.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/** Volume state changes through the public StorageVolumeCallback (API 30). */
public final class StorageCompat {
    private StorageCompat() {
    }

    @TargetApi(Build.VERSION_CODES.R)
    public static void registerCompat(Context context, StorageManager sm, final VolumeListener listener) {
        // Seeding the map with the states at registration time gives the first callback for a
        // known volume its real old state instead of unmounted.
        final Map<String, Integer> lastStates = new HashMap<>();
        for (StorageVolume v : sm.getStorageVolumes()) {
            lastStates.put(keyOf(v), stateOf(v.getState()));
        }
        sm.registerStorageVolumeCallback(ContextCompat.getMainExecutor(context),
                new StorageManager.StorageVolumeCallback() {
                    @Override
                    public void onStateChanged(StorageVolume volume) {
                        int newState = stateOf(volume.getState());
                        Integer old = lastStates.put(keyOf(volume), newState);
                        // A volume not seen before, e.g. a USB drive attached after registration,
                        // counts as previously unmounted.
                        int oldState = old == null ? VolumeListener.STATE_UNMOUNTED : old;
                        listener.onVolumeStateChanged(new StorageVolumeInfo(volume), oldState,
                                newState, volume.isPrimary());
                    }
                });
    }

    private static String keyOf(StorageVolume v) {
        // The primary volume can have a null uuid, so it gets its own key; any other volume with a
        // null uuid maps to "null" and shares one entry.
        return v.isPrimary() ? "primary" : String.valueOf(v.getUuid());
    }

    /** The Environment.MEDIA_* state as a VolumeListener state. */
    static int stateOf(String state) {
        if (state == null) {
            return VolumeListener.STATE_UNMOUNTED;
        }
        switch (state) {
            case Environment.MEDIA_CHECKING:
                return VolumeListener.STATE_CHECKING;
            case Environment.MEDIA_MOUNTED:
                return VolumeListener.STATE_MOUNTED;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                return VolumeListener.STATE_MOUNTED_READ_ONLY;
            case Environment.MEDIA_EJECTING:
                return VolumeListener.STATE_EJECTING;
            case Environment.MEDIA_UNMOUNTABLE:
                return VolumeListener.STATE_UNMOUNTABLE;
            case Environment.MEDIA_REMOVED:
                return VolumeListener.STATE_REMOVED;
            case Environment.MEDIA_BAD_REMOVAL:
                return VolumeListener.STATE_BAD_REMOVAL;
            // Unknown states and MEDIA_UNMOUNTED both end up as unmounted.
            default:
                return VolumeListener.STATE_UNMOUNTED;
        }
    }
}
