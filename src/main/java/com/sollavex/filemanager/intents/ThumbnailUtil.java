package com.sollavex.filemanager.intents;

/**
 * Thumbnail source of a remote entry: the entry's own path, which AbstractFileSystem.openStream
 * (openThumbnail) later reads through a cached local copy.
 */
public class ThumbnailUtil {

    public static String getThumbnailPath(FileObject file) {
        if (file == null) {
            return null;
        }
        return file.getPath();
    }
}
