package com.sollavex.filemanager.listener;

/**
 * A page whose items a delete dialog removes: told of each removed account (through
 * {@link FileOperationListener#onLocationChanged}) and then of how many were removed.
 */
public interface DeletionCallback extends FileOperationListener {
    void onItemsDeleted(int count);
}
