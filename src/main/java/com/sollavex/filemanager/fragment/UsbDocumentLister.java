/*
 * Storage access fragment that reports USBDOCUMENT as its location; all listing behaviour comes
 * from StorageAccessFragment.
 */
package com.sollavex.filemanager.fragment;

import android.annotation.TargetApi;
import android.os.Build;

import com.sollavex.filemanager.StorageLocation;

@TargetApi(Build.VERSION_CODES.M)
public class UsbDocumentLister extends StorageAccessFragment {

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.USBDOCUMENT;
    }
}
