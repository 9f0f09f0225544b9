/*
 * Shows a local storage location, taken from the "location" argument, as a file list on top of
 * FileListFragment. When the view is created it may ask for storage access to the source, unless
 * LocalFileHelper says none is needed or the SD card prompt has been cancelled three or more
 * times. On attach it creates the Download root if missing and, for USB locations, registers
 * storageReceiver; the receiver's handler leaves the screen once LocalManager reports the source
 * unavailable. Selection is limited inside SYSTEM storage.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivityNavigator;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

public class StorageFragment extends FileListFragment {
    /**
     * Null until the first getFileLocation call reads it from the arguments and keeps it.
     */
    StorageLocation location;

    @Override
    protected String getRootTitle() {
        return getFileSource().getLabel(getContext());
    }

    /**
     * Stops when the source has no root path or needs no SAF root. On the SD card, a cancel count
     * of 3 or more suppresses the request, so a count of 2 still prompts and 3 does not.
     */
    private void autoMountIfNeeded() {
        if (getFileSource().getRootPath() == null) {
            return;
        }
        if (!LocalFileHelper.requiresSafRoot(getAppContext(), getFileSource())) {
            return;
        }

        if (getFileLocation() == StorageLocation.SDCARD) {
            int count = AppSession.getSdcardCancelCount(getAppContext());
            if (count >= 3) {
                return;
            }
        }
        requestStorageAccess(getFileSource(), true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Download root is created if it is missing; a failure is only printed.
        if (getFileLocation() == StorageLocation.DOWNLOAD) {
            try {
                FileObject item = getOperator().getFile(getFileSource().getRootPath());
                if (!item.exists()) {
                    getOperator().createDirectory(item, true);
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }
        if (getFileLocation() == StorageLocation.USBVOLUME || getFileLocation() == StorageLocation.USBMOUNT) {
            // Registered in onAttach and unregistered in onDetach. The flag ensures
            // unregister runs only after a registration.
            LocalBroadcaster.getInstance().register(
                    "local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageReceiver );
            receiverRegistered = true;
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        if (location == null) {
            location = (StorageLocation) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (receiverRegistered) {
            LocalBroadcaster.getInstance().unregister(storageReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        if (!super.isSelectionEnabled()) {
            return false;
        }
        // The cast requires the current folder to be a LocalFileInfo; with no current folder,
        // selection is off.
        LocalFileInfo info = (LocalFileInfo) getCurrentFolder();
        if (info == null) {
            return false;
        }
        // Without a storage root the folder cannot be classified, so this is reported and
        // selection is off.
        if (info.getStorageRoot() == null) {
            ErrorReport reporter = CrashReporter.newReport();
            reporter.setTitle("BASE LOCATION UNIT NULL");
            reporter.setDetail("loc:" + info.getLocation() + ",path:" + info.getPath());
            reporter.send();
            return false;
        }
        // Outside SYSTEM storage selection is always on; inside it, it needs a writable folder or
        // root access mode with the LocalManager feature enabled.
        return info.getStorageRoot().getLocation() != StorageLocation.SYSTEM || info.canWrite() ||
                (SettingsStore.isRootAccessMode(getContext()) && LocalManager.getInstance().isFeatureEnabled());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (StorageLocation.isMainOrSdcard(getFileLocation())) {
            MenuItem menuAnalyze = menu.findItem(R.id.menu_analyze);
            if (menuAnalyze != null) {
                // For main storage or the SD card, the analyze item is hidden only when this
                // screen was reached from storage analysis.
                if (getOriginLocation() != StorageLocation.STORAGE_ANALYSIS) {
                    menuAnalyze.setVisible(true);
                } else {
                    menuAnalyze.setVisible(false);
                }
            }
        }
    }

    /**
     * Registered in onAttach only for USBVOLUME or USBMOUNT, so the 1000 ms branch applies to
     * USBMOUNT.
     */
    BroadcastReceiver storageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int delay;
            if (getFileLocation() == StorageLocation.USBVOLUME) {
                delay = 0;
            } else {
                delay = 1000;
            }
            if (delay > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onStorageStateChanged();
                    }
                }, delay);
            } else {
                onStorageStateChanged();
            }
        }
    };

    void onStorageStateChanged() {
        // The delayed call can arrive after the fragment has been detached, so nothing runs unless
        // it is still added.
        if (!isAdded()) {
            return;
        }
        // Storage went away: leave this location
        if (!LocalManager.getInstance().isAvailable(getFileSource())) {
            finishActionMode();
            // The hosting activity must implement MainActivityNavigator.
            MainActivityNavigator navigator = (MainActivityNavigator) getActivity();
            navigator.navigate(getFileLocation(), getStorageType(), "usb_storage");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        autoMountIfNeeded();
    }

    /**
     * Set in onAttach when the receiver is registered and cleared in onDetach after unregistering.
     */
    boolean receiverRegistered = false;
}
