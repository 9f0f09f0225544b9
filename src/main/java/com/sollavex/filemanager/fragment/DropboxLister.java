package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.DropboxHandler;

public class DropboxLister extends FileListFragment {

    @Override
    public StorageLocation getStorageType() {
        return StorageLocation.DROPBOX;
    }

    @Override
    protected String getTitleText() {
        // The title is the display name of the Dropbox account for this file manager type.
        return DropboxHandler.getInstance(getAppContext()).getAccount(getFileManagerType()).getDisplayName();
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        // Results that arrive while I0() is false are dropped.
        if (!I0()) {
            return;
        }
        handleConnectResult(success, result);
    }

    @Override
    public void t1() {
        // The session is cast to DropboxHandler, so the operator must hold one.
        super.t1();
        ((DropboxHandler)getOperator().getSession()).resume();
    }
}
