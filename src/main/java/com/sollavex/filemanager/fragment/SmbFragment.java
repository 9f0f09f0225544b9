/*
 * Lists files on an SMB share; the root title and the connection path both come from the account
 * that SmbFileHelper returns for the current storage type. onCreate and onDetach only defer to the
 * base class, and connect results that arrive after detach are dropped.
 */
package com.sollavex.filemanager.fragment;

import android.os.Bundle;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.SmbFileHelper;

public class SmbFragment extends FileListFragment {

    @Override
    protected String getRootTitle() {
        return SmbFileHelper.getInstance(getAppContext())
                .getAccount(getStorageType())
                .getLabel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SMB;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onConnectResult(boolean success, Object data) {
        if (!isAdded()) {
            return;
        }
        handleConnectResult(success, data, SmbFileHelper.getInstance(getAppContext())
                .getAccount(getStorageType())
                .getPath());
    }

}
