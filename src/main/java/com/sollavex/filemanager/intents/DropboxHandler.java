package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;

/**
 * Dropbox handler. Stand-in: this build has no Dropbox SDK, network access or sign-in (see
 * OfflineCloudFileSystem); accounts are kept in "DropboxPrefs".
 */
public class DropboxHandler extends OfflineCloudFileSystem {
    static AccountStore instance;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Called when the page comes back to the front, where a sign-in started in the browser would
     * be picked up; none is ever started here.
     */
    public void resume() {
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.DROPBOX, "DropboxPrefs", "https://api.dropboxapi.com");
        }
    }
}
