/*
 * Wraps one Dropbox item for the file list: attributes come from the SDK metadata held at
 * construction, and a null metadata stands for a missing item, except "/", which is the root and
 * needs no server request.
 */
package com.sollavex.filemanager.intents;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

/**
 * Dropbox entry: the Dropbox API's metadata of a file (FileMetadata: size, client_modified) or a
 * folder, or the path alone for a missing one ("/" is the root and always a folder).
 */
public class DropboxEntry extends FileObject {
    /**
     * Path in this file system's form, "/" for the root and "/a/b" below it.
     */
    final String path;
    /**
     * Null when the item does not exist or for the root built without a request.
     */
    final Metadata metadata;

    DropboxEntry(DropboxHandler fs, String path, Metadata metadata) {
        super(fs);
        this.path = path;
        this.metadata = metadata;
    }

    /**
     * The metadata as a file's, or null for folders and missing items, so the size and date
     * getters fall back to 0 and -1.
     */
    private com.dropbox.core.v2.files.FileMetadata file() {
        return metadata instanceof com.dropbox.core.v2.files.FileMetadata ? (com.dropbox.core.v2.files.FileMetadata) metadata : null;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        // The root is a directory even with null metadata.
        return "/".equals(path) || metadata instanceof FolderMetadata;
    }

    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean exists() {
        return "/".equals(path) || metadata != null;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public long getSize() {
        return file() == null ? 0 : file().getSize();
    }

    @Override
    public long getLastModified() {
        return file() == null ? -1 : file().getClientModified().getTime();
    }

    @Override
    public int countChildren(boolean showHidden) {
        // Directories report the cached count (-1 until set), files -2.
        return isDirectory() ? getDefaultChildCount() : -2;
    }

    @Override
    public String getMimeType() {
        return FileUtils.resolveMime(this, "application/octet-stream");
    }
}
