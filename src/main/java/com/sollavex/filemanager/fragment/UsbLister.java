/*
 * Lists files on USB storage and leaves the listing when that storage is no longer available. A
 * receiver registered in onAttach and removed in onDetach hears local storage status broadcasts;
 * while attached, if the source has become unavailable, it ends action mode and navigates away.
 * Resuming first refreshes USB detection, and a failed connection shows a toast and navigates
 * away.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.UsbDetector;
import com.sollavex.filemanager.activity.MainActivityNavigator;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.util.LocalBroadcaster;

public class UsbLister extends FileListFragment {
    /**
     * Non-null only between onAttach and onDetach.
     */
    BroadcastReceiver storageStatusReceiver;

    @Override
    protected String getRootTitle() {
        return getFileSource().getLabel(getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered through LocalBroadcaster and unregistered in onDetach, so only local status
        // broadcasts reach it.
        storageStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A status change that leaves this source available is ignored.
                if (LocalManager.getInstance().isAvailable(getFileSource())) {
                    return;
                }
                if (isAdded()) {
                    finishActionMode();
                    ((MainActivityNavigator) getActivity()).navigate(getFileLocation(), getStorageType(), "usb_storage");
                }
            }
        };
        LocalBroadcaster.getInstance().register("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageStatusReceiver);
    }

    @Override
    public void onResume() {
        // USB detection is refreshed before the base class resumes.
        UsbDetector.getInstance().refresh();
        super.onResume();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.USBSTORAGE;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (storageStatusReceiver != null) {
            LocalBroadcaster.getInstance().unregister(storageStatusReceiver);
            storageStatusReceiver = null;
        }
    }

    @Override
    protected void updateSingleMenu(FileObject file) {
        super.updateSingleMenu(file);
        // Bookmark is hidden for single selections here, after the base class has set up the menu.
        getBottomMenu().setItemVisible(R.id.menu_bookmark, false);
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        // Results that arrive after detach are dropped.
        if (!isAdded()) {
            return;
        }
        if (success) {
            showList();
        } else {

            // A String result is shown as the error text; any other result gets a generic message
            // naming the source.
            if (result instanceof String) {
                Toast.makeText(getActivity(), (String)result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_connection_failed, getFileSource().getLabel(getActivity())),
                               Toast.LENGTH_LONG).show();
            }
            // After either message the fragment navigates away.
            navigateTo("on_connect_result");
        }
    }
}
