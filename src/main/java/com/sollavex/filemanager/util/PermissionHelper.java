/*
 * Checks, requests and handles the GET_ACCOUNTS permission from a fragment by passing that single
 * permission name to the PermissionUtils helpers, so it uses the same request, result and snackbar
 * flow as storage.
 */
package com.sollavex.filemanager.util;

import android.Manifest;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/** The accounts permission (cloud sign-in picks an account): as PermissionUtils does for storage. */
public final class PermissionHelper {
    private static final String PERMISSION = Manifest.permission.GET_ACCOUNTS;

    private PermissionHelper() {
    }

    public static boolean hasPermission(Context context) {
        return PermissionUtils.has(context, PERMISSION);
    }

    public static void requestPermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{PERMISSION}, requestCode);
    }

    public static boolean shouldShowRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(PERMISSION);
    }

    /**
     * False for a null or empty array, as delivered when a request is cancelled, and false if any
     * entry is denied.
     */
    public static boolean isGranted(int[] grantResults) {
        return PermissionUtils.isAllGranted(grantResults);
    }

    public static Snackbar showSnackbar(View view, int messageRes, View.OnClickListener action) {
        return PermissionUtils.showPermissionSnackbar(view, messageRes, action);
    }

    /**
     * The fragment gets the return from the settings screen in onActivityResult under requestCode.
     */
    public static void openAppDetails(Fragment fragment, int requestCode) {
        PermissionUtils.openAppDetails(fragment, requestCode);
    }
}
