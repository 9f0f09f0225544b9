package com.sollavex.filemanager.fragment;

import android.app.Activity;

import com.sollavex.filemanager.activity.MainActivity;

/**
 * Base for list fragments whose load results are handled under the name from getSourceName.
 */
public abstract class ProviderFragment extends FileListFragment {

    boolean pendingTitleUpdate = false;

    public void refreshTitle() {
        PasswordCipher.setRootTitle(getTitle2());
        // When X() is null the location update is only flagged. V0 then sends it once and clears
        // the flag.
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

    abstract String getSourceName();
    @Override
    protected void onDataLoaded(boolean success, Object data) {
        // Results arriving while I0() is false are dropped.
        if (!I0()) {
            return;
        }
        handleSourceLoadResult(success, data, getSourceName());
    }

}
