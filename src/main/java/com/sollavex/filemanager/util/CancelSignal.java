package com.sollavex.filemanager.util;

/**
 * Lets long work ask whether it should stop. A {@link BackgroundTask} is one; file-system calls
 * take one and check it between blocks.
 */
public interface CancelSignal {
    boolean isCancelled();
}
