package com.sollavex.filemanager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AppLogger {
    /**
     * Makes initLogging run its body once even when loggers are requested from several threads.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Creates a Logger for a class, e.g. FileListFragment.class -> FileManager.FileListFragment
     */
    public static Logger getClassLogger(Class<?> clazz) {
        initLogging();
        return Logger.getLogger("FileManager." + clazz.getSimpleName());
    }

    /**
     * Creates a Logger by name. e.g. "FileListFragment" -> FileManager.FileListFragment
     */
    public static Logger getNamedLogger(String name) {
        initLogging();
        return Logger.getLogger("FileManager." + name);
    }

    public static void initLogging() {
        // getAndSet lets only the first caller through, so the handler is never installed twice.
        if (!initialized.getAndSet(true)) {
            // Installs the log handler for the FileManager tag
            commons.logging.android.handler.AndroidLogHandler.install("FileManager", 25, 30);

            Logger root = LogManager.getLogManager().getLogger("");

            // Set on the root logger, so every FileManager.* logger inherits it unless it sets its
            // own level.
            if (FeatureFlags.isEnabled()) {
                root.setLevel(Level.FINEST);
            } else {
                root.setLevel(Level.WARNING);
            }
        }
    }
}
