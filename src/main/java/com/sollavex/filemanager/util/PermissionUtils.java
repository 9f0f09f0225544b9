package com.sollavex.filemanager.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * The storage permission: checking it, asking for it from a fragment (the answer comes to the
 * fragment's onRequestPermissionsResult), and the snackbar and app-details screen used when it
 * was refused. The helpers taking a permission name serve {@link PermissionHelper} too.
 */
public final class PermissionUtils {
    static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PermissionUtils() {
    }

    /** Storage is open to the app: all-files access (API 30+) or the storage permission. */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            return true;
        }
        return has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(STORAGE_PERMISSIONS, requestCode);
    }

    /** Whether the system would explain the storage permission (it was refused once, not blocked). */
    public static boolean shouldShowRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** True when every result is PERMISSION_GRANTED (and there is at least one). */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** An indefinite snackbar with the message and an OK action. */
    public static Snackbar showPermissionSnackbar(View view, int messageRes, View.OnClickListener action) {
        Snackbar snackbar = Snackbar.make(view, messageRes, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, action);
        snackbar.show();
        return snackbar;
    }

    /** Opens the system screen of this app, where permissions can be turned on. */
    public static void openAppDetails(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", fragment.requireContext().getPackageName(), null));
        fragment.startActivityForResult(intent, requestCode);
    }

    static boolean has(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
