/*
 * Adapts the shared file-list page to Box storage. The root title is the label of the BoxHandler
 * account for this page's storage type, and a successful connect has the activity update its
 * location display before the base class handles the result.
 */
package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.intents.BoxHandler;

public class BoxFragment extends FileListFragment {
    @Override
    protected String getRootTitle() {
        return BoxHandler.getInstance(getAppContext()).getAccount(getStorageType()).getLabel();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.BOX;
    }

    @Override
    protected void onConnectResult(boolean isSuccess, Object result) {
        // Results can arrive after the fragment is detached, and then nothing is done.
        if (!isAdded()) return;
        if (isSuccess) {
            // The account's name is known once it has signed in: lists and title show it.
            ((MainActivity) getActivity()).updateLocation(getFileLocation(), getStorageType());
        }
        handleConnectResult(isSuccess, result);
    }
}
