/*
 * Shows Yandex Disk through ProviderFragment. The root title is the account label for this storage
 * type, while the source name comes from the file source label.
 */
package com.sollavex.filemanager.fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.YandexDiskHandler;

public class YandexFragment extends ProviderFragment {
    @Override
    protected String getRootTitle() {
        return YandexDiskHandler.getInstance(getAppContext()).getAccount(getStorageType())
                .getLabel();
    }

    @Override
    String getSourceName() {
        return getFileSource().getLabel(requireContext());
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.YANDEX;
    }
}
