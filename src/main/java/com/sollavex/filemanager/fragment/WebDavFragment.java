package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.WebDavFileSystem;

/**
 * WebDAV provider list; the title and source name both come from the WebDAV configuration chosen
 * by getStorageType().
 */
public class WebDavFragment extends ProviderFragment {
    @Override
    protected String getRootTitle() {
        return WebDavFileSystem.getInstance(getAppContext()).forType(getStorageType())
                .getTitle();
    }

    @Override
    String getSourceName() {
        return WebDavFileSystem.getInstance(getAppContext()).forType(getStorageType())
                .getName();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.WEBDAV;
    }
}
