package com.sollavex.filemanager.listener;

/**
 * Hears how far a byte transfer has come. Called on the working thread.
 */
public interface ProgressListener {
    void onProgress(long done, long total);
}
