/*
 * A storage-access fragment whose only change is to report CHROME_DOCUMENT as its location, and it
 * is marked for API 23.
 */
package com.sollavex.filemanager.fragment;

import android.annotation.TargetApi;

import com.sollavex.filemanager.StorageLocation;

@TargetApi(23)
public class ChromeDocumentFragment extends StorageAccessFragment {
    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.CHROME_DOCUMENT;
    }
}
