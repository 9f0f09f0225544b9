package com.sollavex.filemanager.util;

/**
 * Work run once at application start, after the app's stores are set up. This build has no work
 * of its own to add there.
 */
public final class StartupTasks {
    private StartupTasks() {
    }

    public static void run() {
    }
}
