/*
 * Shows a WebDAV server through ProviderFragment, using the label of the account stored for this
 * storage type as both the root title and the source name.
 */
package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.WebDavFileSystem;

public class WebDavFragment extends ProviderFragment {
    @Override
    protected String getRootTitle() {
        return WebDavFileSystem.getInstance(getAppContext()).getAccount(getStorageType())
                .getLabel();
    }

    @Override
    String getSourceName() {
        return WebDavFileSystem.getInstance(getAppContext()).getAccount(getStorageType())
                .getLabel();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.WEBDAV;
    }
}
