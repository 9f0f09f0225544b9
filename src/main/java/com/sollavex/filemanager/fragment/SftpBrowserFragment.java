package com.sollavex.filemanager.fragment;

import android.os.Bundle;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.SftpFileHelper;
import com.sollavex.filemanager.server.FileServerRegistry;

/**
 * A Fragment class to manage SFTP files.
 */
public class SftpBrowserFragment extends FileListFragment {

    @Override
    protected String getScreenTitle() {
        return SftpFileHelper
                .getInstance(getAppContext())
                .forStorageType(getStorageType())
                .getDisplayName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroyView, so a recreated view keeps the fragment
        // registered only once created again.
        FileServerRegistry.getInstance().addFileServer(this);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SFTP;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FileServerRegistry.getInstance().removeFileServer(this);
    }

    @Override
    protected void onPermissionResult(boolean granted, Object data) {
        // Released before the isAdded check, so the shared path is freed even when the fragment is
        // detached.
        FileServerRegistry.getInstance().removeSharedPath(getSharedPath());
        if (!isAdded()) return;

        // The result is resolved against the remote root of this fragment's storage type.
        onResultReady(granted, data,
                SftpFileHelper.getInstance(getAppContext())
                        .forStorageType(getStorageType()).getRemoteRoot());
    }

    @Override
    public void startLoading() {
        // Each call starts a new PrepareTask.
        new PrepareTask().execute();
    }
}
