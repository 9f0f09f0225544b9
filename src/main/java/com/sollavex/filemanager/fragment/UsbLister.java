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
import com.sollavex.filemanager.intents.FileItem;
import com.sollavex.filemanager.util.LocalBroadcaster;

/**
 * Lister for raw USB storage. It leaves the screen once its source stops being available.
 */
public class UsbLister extends FileListFragment {
    BroadcastReceiver storageStatusReceiver;

    @Override
    protected String getTitleText() {
        return getFileSource().getName(e0());
    }

    @Override
    public void V0(Activity activity) {
        super.V0(activity);
        // Registered through LocalBroadcaster and unregistered in h1, so only local status
        // broadcasts reach it.
        storageStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Changes that leave this source available are ignored. Otherwise action mode is
                // closed and navigation moves on.
                if (LocalManager.getInstance().isAvailable(getFileSource())) {
                    return;
                }
                if (I0()) {
                    finishActionMode();
                    ((MainActivityNavigator) X()).navigateToStorage(getStorageType(), getFileManagerType(), "usb_storage");
                }
            }
        };
        LocalBroadcaster.getInstance().register("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageStatusReceiver);
    }

    @Override
    public void t1() {
        // The USB device list is refreshed before the super call.
        UsbDetector.getInstance().refresh();
        super.t1();
    }

    @Override
    public StorageLocation getStorageType() {
        return StorageLocation.USBSTORAGE;
    }

    @Override
    public void x1(View view, Bundle savedInstanceState) {
        super.x1(view, savedInstanceState);
    }

    @Override
    public void h1() {
        super.h1();
        if (storageStatusReceiver != null) {
            LocalBroadcaster.getInstance().unregister(storageStatusReceiver);
            storageStatusReceiver = null;
        }
    }

    @Override
    protected void updateSingleMenu(FileItem file) {
        super.updateSingleMenu(file);
        // Single items on USB storage get no bookmark action.
        B5().setItemVisible(R.id.menu_bookmark, false);
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        if (!I0()) {
            return;
        }
        if (success) {
            loadAfterConnect();
        } else {

            // A String result is shown as it is. Anything else gets a generic message naming the
            // source, then the view navigates away.
            if (result instanceof String) {
                Toast.makeText(X(), (String)result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(X(), A0(R.string.msg_connection_failed, getFileSource().getName(X())),
                               Toast.LENGTH_LONG).show();
            }
            navigateTo("on_connect_result");
        }
    }
}
