/*
 * Storage-access list fragment for the SD card document location, annotated to target API level
 * 23.
 */
package com.sollavex.filemanager.fragment;

import android.annotation.TargetApi;

import com.sollavex.filemanager.StorageLocation;

@TargetApi(23)
public class SdcardDocumentViewer extends StorageAccessFragment {

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SDCARD_DOCUMENT;
    }
}
