/*
 * Supplies the ODD_DOCUMENT storage location to the StorageAccessFragment base, with the class
 * marked for API level M.
 */
package com.sollavex.filemanager.fragment;

import android.annotation.TargetApi;
import android.os.Build;

import com.sollavex.filemanager.StorageLocation;

@TargetApi(Build.VERSION_CODES.M)
public class OddDocumentFragment extends StorageAccessFragment {

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.ODD_DOCUMENT;
    }

}
