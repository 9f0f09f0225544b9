package com.sollavex.filemanager.storage;

/**
 * Told when a storage volume changes state. The states are the platform's volume states:
 * 0 unmounted, 1 checking, 2 mounted, 3 mounted read-only, 4 formatting, 5 ejecting,
 * 6 unmountable, 7 removed, 8 bad removal.
 */
public interface VolumeListener {
    int STATE_UNMOUNTED = 0;
    int STATE_CHECKING = 1;
    int STATE_MOUNTED = 2;
    int STATE_MOUNTED_READ_ONLY = 3;
    int STATE_FORMATTING = 4;
    int STATE_EJECTING = 5;
    int STATE_UNMOUNTABLE = 6;
    int STATE_REMOVED = 7;
    int STATE_BAD_REMOVAL = 8;

    void onVolumeStateChanged(StorageVolumeInfo volume, int oldState, int newState, boolean primaryVolume);
}
