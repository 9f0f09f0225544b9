/*
 * Adds storage-access checks to the file list. A local broadcast about storage status sends the
 * user elsewhere once the source is no longer available. A denied connect result shows an error
 * with a retry button and starts automatic retries. Retries ask for tree access again while the
 * source is available and this fragment is current. After five counted attempts, the activity
 * shows an access error and the list moves to "etc".
 */
package com.sollavex.filemanager.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.FileActivity;
import com.sollavex.filemanager.activity.StorageNavigator;
import com.sollavex.filemanager.intents.SafUtils;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.util.LocalBroadcaster;

/**
 * Shared logic for requesting storage access, hooked up with the retry button UI.
 */
@TargetApi(23)
public abstract class StorageAccessFragment extends FileListFragment {

    /**
     * Counts only the retries that actually ran; the retry button resets it to 0.
     */
    private int retryCount;

    BroadcastReceiver storageReceiver;

    /**
     * When access is gone, any action mode is closed and the host, which must implement
     * StorageNavigator, navigates to this location using its enum name as the label.
     */
    private void checkStorageAccess() {
        if (!this.isAdded()) return;
        if (!hasStorageAccess()) {
            finishActionMode();
            ((StorageNavigator) getActivity()).navigate(getFileLocation(), getStorageType(), getFileLocation().name());
        }
    }

    private boolean hasStorageAccess() {
        return LocalManager.getInstance().isAvailable(getFileSource());
    }

    private void retryStorageCheck() {
        // A busy activity skips the attempt without counting it.
        if (((FileActivity) getActivity()).isBusy()) {
            return;
        }
        retryCount++;

        if (LocalManager.getInstance().isAvailable(this.getFileSource())) {
            if (getBaseActivity().getCurrentFragment() != this) return;
            boolean hasPermission = SafUtils.isTreeGranted(getAppContext(), this.getFileSource());
            if (!hasPermission) {
                requestStorageAccess(getFileSource(), false);
            }
        }
    }

    private void handleAccessFailure() {
        // Starting from 0, retries run until retryCount reaches 5; the next failure after that
        // shows the error instead.
        if (retryCount < 5) {
            retryStorageCheck();
        } else {
            ((FileActivity) getActivity()).showAccessError();
            this.navigateTo("etc");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach and released in onDetach. The null check and reset keep it from
        // being unregistered twice.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkStorageAccess();
            }
        };

        LocalBroadcaster.getInstance().register(
                "local.intent.action.LOCAL_STORAGE_STATUS_CHANGED",
                storageReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (storageReceiver != null) {
            LocalBroadcaster.getInstance().unregister(storageReceiver);
            storageReceiver = null;
        }
    }

    @Override
    protected void onConnectResult(boolean granted, Object data) {
        if (!isAdded()) return;
        if (granted) { // Permission granted
            showList();
            setRetryListener(null);
        } else {
            showErrorMessage(R.string.error_access_denied, 0);
            setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryCount = 0;
                    handleAccessFailure();
                }
            });
            handleAccessFailure();
        }
    }

    @Override
    protected String getRootTitle() {
        return null;
    }
}
