package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.util.PermissionUtils;

/**
 * Asks for storage permission with request code 11, answered in
 * BaseDesktopFragment.onRequestPermissionsResult. Does nothing once getActivity() returns null.
 */
class StoragePermissionRunnable implements Runnable {
    final BaseDesktopFragment fragment;
    StoragePermissionRunnable(BaseDesktopFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        if (fragment.getActivity() == null) {
            return;
        }
        PermissionUtils.requestStoragePermission(fragment, 11);
    }
}
