package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.util.PermissionUtils;

/**
 * Asks for storage permission with request code 11, answered in
 * BaseDesktopFragment.onRequestPermissionsResult. Does nothing once X() returns null.
 */
class StoragePermissionRunnable implements Runnable {
    final BaseDesktopFragment fragment;
    StoragePermissionRunnable(BaseDesktopFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        if (fragment.X() == null) {
            return;
        }
        PermissionUtils.requestStoragePermission(fragment, 11);
    }
}
