package com.sollavex.filemanager.listener;

import com.sollavex.filemanager.StorageLocation;

/**
 * Hears the outcome of saving (and optionally verifying) a server account.
 */
public interface ResultListener {
    /** The connection check has started. */
    void onConnecting(StorageLocation location);

    /** The account was saved under index. */
    void onConnected(StorageLocation location, int index);

    /** The connection check failed; message may be null. */
    void onConnectFailed(StorageLocation location, String host, int port, String user, String message);
}
