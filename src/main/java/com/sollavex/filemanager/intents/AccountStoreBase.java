package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.cache.FileDetails;
import com.sollavex.filemanager.listener.ResultListener;

/**
 * The saved server accounts of one protocol (FTP, SFTP, SMB, WebDAV), by index.
 */
public abstract class AccountStoreBase extends StorageProviders {

    /** The connection settings of account idx. */
    public abstract FileDetails getServer(int idx);

    /**
     * Saves details as account idx (-100 adds a new one). With verify, a connection is tried first
     * and the account is saved only when it works; listener hears how it went.
     */
    public abstract void saveServer(int idx, FileDetails details, ResultListener listener, boolean verify);
}
