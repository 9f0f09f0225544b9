package com.sollavex.filemanager.fragment;

import android.os.Bundle;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FtpHandler;
import com.sollavex.filemanager.network.NetworkMonitor;

public class FtpLister extends FileListFragment {

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.FTP;
    }

    @Override
    protected String getRootTitle() {
        return FtpHandler.getInstance(getAppContext()).getAccount(getStorageType()).getLabel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers with NetworkMonitor; onDetach removes it again, so keep the two paired.
        super.onCreate(savedInstanceState);
        NetworkMonitor.getInstance().addFileServer(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        NetworkMonitor.getInstance().removeFileServer(this);
    }

    @Override
    public void refresh() {
        // Refresh runs PrepareTask instead of the inherited behaviour.
        new PrepareTask().execute();
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        // The shared path is removed before the isAdded() check, so it is cleared even when the result
        // is dropped.
        NetworkMonitor.getInstance().removeSharedPath(getSharedPath());
        if (!isAdded()) {
            return;
        }
        handleConnectResult(success, result, FtpHandler.getInstance(getAppContext()).getAccount(getStorageType()).getPath());
    }
}
