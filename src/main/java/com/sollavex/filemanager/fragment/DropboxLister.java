package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.intents.DropboxHandler;

public class DropboxLister extends FileListFragment {

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.DROPBOX;
    }

    @Override
    protected String getRootTitle() {
        // The title is the display name of the Dropbox account for this file manager type.
        return DropboxHandler.getInstance(getAppContext()).getAccount(getStorageType()).getLabel();
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        // Results that arrive while isAdded() is false are dropped.
        if (!isAdded()) {
            return;
        }
        if (success) {
            // The account's name is known once it has signed in: lists and title show it.
            ((MainActivity) getActivity()).updateLocation(getFileLocation(), getStorageType());
        }
        handleConnectResult(success, result);
    }

    @Override
    public void onResume() {
        // The file system is cast to DropboxHandler, so the operator must hold one.
        super.onResume();
        ((DropboxHandler)getOperator().getFileSystem()).resume();
    }
}
