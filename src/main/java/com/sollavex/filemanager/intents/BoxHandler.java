package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;

/**
 * Box handler. Stand-in: this build has no Box SDK, network access or sign-in (see
 * OfflineCloudFileSystem); accounts are kept in "BoxPrefs".
 */
public class BoxHandler extends OfflineCloudFileSystem {
    static AccountStore instance;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.BOX, "BoxPrefs", "https://api.box.com");
        }
    }
}
