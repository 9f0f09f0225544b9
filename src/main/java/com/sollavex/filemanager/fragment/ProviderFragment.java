package com.sollavex.filemanager.fragment;

import android.app.Activity;

import com.sollavex.filemanager.activity.MainActivity;

/**
 * Base for list fragments whose load results are handled under the name from getSourceName.
 */
public abstract class ProviderFragment extends FileListFragment {

    boolean pendingTitleUpdate = false;

    public void refreshTitle() {
        titleBar.setRootTitle(getRootTitle());
        // When getActivity() is null the location update is only flagged. onAttach then sends it once and clears
        // the flag.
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

    abstract String getSourceName();
    @Override
    protected void onConnectResult(boolean success, Object data) {
        // Results arriving while isAdded() is false are dropped.
        if (!isAdded()) {
            return;
        }
        if (success) {
            // The account's name is known once it has signed in.
            refreshTitle();
        }
        handleConnectResult(success, data, getSourceName());
    }

}
