package com.sollavex.filemanager.fragment;

import android.app.Activity;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.intents.CloudContext;

public class OneDriveFragment extends FileListFragment {

    boolean pendingTitleUpdate = false;

    @Override
    protected String getTitle2() {
        // The title is the name of the cloud account for this storage type.
        return CloudContext.getInstance(getAppContext()).getAccount(getStorageType()).getName();
    }

    public void refreshTitle() {
        PasswordCipher.setRootTitle(getTitle2());
        // When X() is null the location update waits for V0, which clears the flag before sending
        // so it goes out once.
        if (X() != null) {
            ((MainActivity) X()).updateLocation(getFileLocation(), getStorageType());
        } else {
            pendingTitleUpdate = true;
        }
    }

    @Override
    public void V0(Activity activity) {
        super.V0(activity);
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
    protected void onDataLoaded(boolean success, Object data) {
        // Load results are ignored while I0() is false.
        if (!I0()) {
            return;
        }
        handleLoadResult(success, data);
    }

}
