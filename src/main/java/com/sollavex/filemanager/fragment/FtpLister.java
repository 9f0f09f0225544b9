package com.sollavex.filemanager.fragment;

import android.os.Bundle;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FtpHandler;
import com.sollavex.filemanager.network.NetworkMonitor;

public class FtpLister extends FileListFragment {

    @Override
    public StorageLocation getStorageType() {
        return StorageLocation.FTP;
    }

    @Override
    protected String getTitleText() {
        return FtpHandler.getInstance(getAppContext()).getAccount(getFileManagerType()).getDisplayName();
    }

    @Override
    public void Z0(Bundle savedInstanceState) {
        // Registers with NetworkMonitor; h1 removes it again, so keep the two paired.
        super.Z0(savedInstanceState);
        NetworkMonitor.getInstance().addFileServer(this);
    }


    @Override
    public void h1() {
        super.h1();
        NetworkMonitor.getInstance().removeFileServer(this);
    }

    @Override
    public void refresh() {
        // Refresh runs PrepareTask instead of the inherited behaviour.
        new PrepareTask().execute();
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        // The shared path is removed before the I0() check, so it is cleared even when the result
        // is dropped.
        NetworkMonitor.getInstance().removeSharedPath(getSharedPathKey());
        if (!I0()) {
            return;
        }
        processConnectResult(success, result, FtpHandler.getInstance(getAppContext()).getAccount(getFileManagerType()).getPath());
    }
}
