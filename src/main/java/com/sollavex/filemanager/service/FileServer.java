package com.sollavex.filemanager.service;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileStorage;

/**
 * The host of a FileRequestHandler: it hears how many clients are being served and hands out the
 * storage a request path points at.
 */
public interface FileServer {
    void notifyConnectionCount(int count);

    FileStorage resolveStorage(StorageLocation location, int index);
}
