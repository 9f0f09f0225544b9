package com.sollavex.filemanager.activity;

import com.sollavex.filemanager.StorageLocation;

/**
 * Lets a page close itself: the host leaves the page of (location, key) and shows the previous one.
 */
public interface StorageNavigator {
    void navigate(StorageLocation location, int key, String from);
}
