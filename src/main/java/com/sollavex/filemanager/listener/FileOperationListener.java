package com.sollavex.filemanager.listener;

import com.sollavex.filemanager.StorageLocation;

/**
 * A page that lists accounts or servers: told when the one at (location, key) was renamed,
 * edited or removed, so it reloads.
 */
public interface FileOperationListener {
    void onLocationChanged(StorageLocation location, int key);
}
