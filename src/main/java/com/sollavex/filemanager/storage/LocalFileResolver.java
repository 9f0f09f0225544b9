package com.sollavex.filemanager.storage;

import android.content.Context;

import java.io.File;

/** Turns a local path into a file that exists now, or null. */
public final class LocalFileResolver {
    private LocalFileResolver() {
    }

    public static File resolveFile(Context context, String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }
}
