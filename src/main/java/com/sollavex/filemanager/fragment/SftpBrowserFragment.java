/*
 * Specialises the file list for an SFTP account, taking the root title and the connect path from
 * the SftpFileHelper account for this storage type. Each created view registers the fragment with
 * NetworkMonitor until the view is destroyed, and refresh reruns the preparation task.
 */
package com.sollavex.filemanager.fragment;

import android.os.Bundle;
import android.view.View;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.SftpFileHelper;
import com.sollavex.filemanager.network.NetworkMonitor;

/**
 * A Fragment class to manage SFTP files.
 */
public class SftpBrowserFragment extends FileListFragment {

    @Override
    protected String getRootTitle() {
        return SftpFileHelper
                .getInstance(getAppContext())
                .getAccount(getStorageType())
                .getLabel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView, so each recreated view registers the
        // fragment again.
        NetworkMonitor.getInstance().addFileServer(this);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SFTP;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NetworkMonitor.getInstance().removeFileServer(this);
    }

    /**
     * The shared path is removed from NetworkMonitor before the isAdded check, so it is released
     * even when the result arrives after the fragment has left.
     */
    @Override
    protected void onConnectResult(boolean granted, Object data) {
        NetworkMonitor.getInstance().removeSharedPath(getSharedPath());
        if (!isAdded()) return;

        handleConnectResult(granted, data,
                SftpFileHelper.getInstance(getAppContext())
                        .getAccount(getStorageType()).getPath());
    }

    @Override
    public void refresh() {
        new PrepareTask().execute();
    }
}
