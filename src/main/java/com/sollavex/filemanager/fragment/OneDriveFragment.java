package com.sollavex.filemanager.fragment;

import android.app.Activity;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.intents.CloudContext;

public class OneDriveFragment extends FileListFragment {

    boolean pendingTitleUpdate = false;

    @Override
    protected String getRootTitle() {
        // The title is the name of the cloud account for this storage type.
        return CloudContext.getInstance(getAppContext()).getAccount(getStorageType()).getLabel();
    }

    public void refreshTitle() {
        titleBar.setRootTitle(getRootTitle());
        // When getActivity() is null the location update waits for onAttach, which clears the flag before sending
        // so it goes out once.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateLocation(getFileLocation(), getStorageType());
        } else {
            pendingTitleUpdate = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingTitleUpdate) {
            pendingTitleUpdate = false;
            ((MainActivity) activity).updateLocation(getFileLocation(), getStorageType());
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.ONEDRIVE;
    }

    @Override
    protected void onConnectResult(boolean success, Object data) {
        // Load results are ignored while isAdded() is false.
        if (!isAdded()) {
            return;
        }
        if (success) {
            // The account's name is known once it has signed in.
            refreshTitle();
        }
        handleConnectResult(success, data);
    }

}
