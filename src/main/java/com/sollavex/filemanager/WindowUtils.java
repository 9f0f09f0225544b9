package com.sollavex.filemanager;

/**
 * Holder of small interfaces shared by pages and services. (Its former ClickListener is
 * listener.ClickListener.)
 */
public final class WindowUtils {
    private WindowUtils() {
    }

    /** A page that shares a path on the network (FTP, SFTP); stop() ends the sharing. */
    public interface FileServer {
        String getSharedPath();

        void stop();
    }
}
