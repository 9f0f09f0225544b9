package com.sollavex.filemanager.callback;

import com.sollavex.filemanager.intents.StorageRoot;

/**
 * The activity that hosts the home page (DesktopFragment): a tapped storage tile is opened there.
 */
public interface DesktopHost {
    void openStorage(StorageRoot root);
}
