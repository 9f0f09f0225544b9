package com.sollavex.filemanager.intents;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.services.drive.model.File;
import com.sollavex.filemanager.StorageLocation;

/**
 * Google Drive handler. Stand-in: this build has no Drive SDK, network access or Google sign-in
 * (see OfflineCloudFileSystem). Connecting an account that has no Google account chosen yet asks
 * the page for one (AccountRequest: the system account picker); once chosen, connecting reports
 * failure. Accounts are kept in "GoogleDrivePrefs".
 */
public class GoogleDriveHandler extends OfflineCloudFileSystem {
    static AccountStore instance;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Connect result asking the page to let the user pick a Google account (account = the one to
     * preselect, may be null).
     */
    public static class AccountRequest {
        public final Account account;

        public AccountRequest(Account account) {
            this.account = account;
        }
    }

    /** The title of a Drive file, its name in the list. */
    public static String extractName(File file) {
        return file.getTitle();
    }

    @Override
    protected Object getConnectFailure() {
        if (getInstance(getContext()).getAccountName(getIndex()) == null) {
            return new AccountRequest(null);
        }
        return null;
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.GOOGLEDRIVE, "GoogleDrivePrefs", "https://www.googleapis.com");
        }

        /** The system picker for a Google account. */
        public Intent getAccountIntent(Account selected) {
            return AccountManager.newChooseAccountIntent(selected, null, new String[]{"com.google"},
                    null, null, null, null);
        }
    }
}
