/*
 * Represents a WebDAV resource as a FileObject for a WebDavFileSystem, reading directory status,
 * size, modification time and the visible, favorite and read-only flags from its DavResource
 * metadata. The path, taken from the resource href through the file system or given directly,
 * serves as the name source, the id and the sort key. Entries built from a path alone have no
 * metadata: they are writable and unmarked, with size 0 and time -1, and only "/" exists or is a
 * directory.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.webdav.DavResource;

public class ServerFile extends FileObject {
    String mimeType;

    /**
     * Null for path-only entries; the getters check it before reading any flag.
     */
    DavResource metadata;

    String path;

    public ServerFile(WebDavFileSystem fs, DavResource file)
            throws FileSystemException {
        super(fs);
        metadata = file;
        // parsePath turns the resource href into this file system's path form and may throw
        // FileSystemException.
        this.path = fs.parsePath(file.getHref());
    }

    public ServerFile(WebDavFileSystem fs, String path) {
        super(fs);
        this.path = path;
    }

    /**
     * Visible unless the "visible" flag is present and is not the integer 1; missing metadata or
     * flag counts as visible.
     */
    private boolean isVisible() {
        if (metadata == null) {
            return true;
        }

        if (metadata.getVisibleFlag() == null) {
            return true;
        }
        return parseFlag(metadata.getVisibleFlag());
    }

    // "1" 이면 true, 숫자가 아니면 false
    private static boolean parseFlag(String f) {
        try {
            // Only text parsing to the integer 1 counts; "01" gives true, while "yes" or " 1"
            // throws and gives false.
            return Integer.parseInt(f) == 1;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public int compareTo(FileObject another) {
        try {
            // Orders by path string; comparing with anything that is not a ServerFile throws
            // ClassCastException and yields -1.
            return this.path.compareTo(((ServerFile) another).path);
        } catch (ClassCastException e) {
        }
        return -1;
    }

    public boolean isMarked() {
        if (metadata == null) {
            return false;
        }

        if (metadata.getFavoriteFlag() == null) {
            return false;
        }
        return parseFlag(metadata.getFavoriteFlag());
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(this.path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        if ("/".equals(this.path)) {
            return true;
        }
        return metadata == null ? false : metadata.isDirectory();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean isHidden() {
        // Dot names are hidden whatever the visible flag says.
        if (getName().startsWith(".")) {
            return true;
        }

        return !isVisible();
    }

    @Override
    public boolean canWrite() {
        if (metadata == null) {
            return true;
        }

        if (metadata.getReadOnlyFlag() == null) {
            return true;
        }
        // Only a read-only flag equal to "true", ignoring case, makes the entry read-only; a flag
        // of "1" leaves it writable.
        return !Boolean.parseBoolean(metadata.getReadOnlyFlag());
    }

    @Override
    public boolean exists() {
        if ("/".equals(this.path)) {
            return true;
        }

        // Any attached metadata counts as existing.
        return metadata == null ? false : true;
    }

    @Override
    public long getSize() {
        // Path-only entries report size 0.
        return metadata == null ? 0 : metadata.getContentLength();
    }

    @Override
    public long getLastModified() {
        if (metadata == null) {
            // -1 means no timestamp, either without metadata or when the modified date is null.
            return -1;
        }

        if (metadata.getModified() == null) {
            return -1;
        }
        return metadata.getModified().getTime();
    }

    @Override
    public int countChildren(boolean showHidden) {
        if (!isDirectory()) {
            // 폴더가 아님
            return -2;
        }
        return getDefaultChildCount();
    }

    @Override
    public String getMimeType() {
        if (this.mimeType == null) {
            this.mimeType = FileUtils.resolveMime(this,
                    "application/octet-stream");
        }
        return this.mimeType;
    }

    @Override
    public String getId() {
        // The path doubles as the id, so two entries with the same path share an id.
        return this.path;
    }
}
