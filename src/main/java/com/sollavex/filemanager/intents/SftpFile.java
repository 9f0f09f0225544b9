/*
 * Wraps one SFTP path and its attributes as a FileObject. At construction a symbolic link is
 * followed once, so size, type and permissions describe the target when that lookup succeeds. The
 * MIME type is resolved once during construction. The modification time is computed on first use
 * and then cached.
 */
package com.sollavex.filemanager.intents;

import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * attrs may be null. Then exists is false, getSize is 0 and getLastModified is -1.
 */
public class SftpFile extends FileObject {
    private SftpATTRS attrs;
    private String path;
    private String name;
    private Long lastModified;
    private boolean linkResolved;
    private String owner;

    /**
     * With null attrs no link lookup runs, so the null wrapper is never used.
     */
    public SftpFile(SftpFileHelper fileOperation, String fullPath) {
        this(fileOperation, null, null, fullPath);
    }

    private void loadOwner() {
        owner = FileUtils.resolveMime(this, "");
    }

    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    public int compareTo(FileObject another) {
        try {
            // Orders by path string; any other FileObject type compares as less (-1).
            return path.compareTo(((SftpFile) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return attrs != null && attrs.isDir();
    }

    public boolean isHidden() {
        return name != null && name.startsWith(".");
    }

    public boolean canRead() {
        // Tests bit 0x04 of the permission mask the server reported; canWrite tests 0x02 the same
        // way.
        return attrs != null && (attrs.getPermissions() & 0x04) != 0;
    }

    public boolean canWrite() {
        return attrs != null && (attrs.getPermissions() & 0x02) != 0;
    }

    public boolean exists() {
        return attrs != null;
    }

    public boolean isSymbolicLink() {
        return linkResolved;
    }

    public long getSize() {
        return attrs != null ? attrs.getSize() : 0;
    }

    public long getLastModified() {
        if (lastModified == null) {
            if (attrs != null) {
                // getMTime is in seconds. Multiplying by 1000L widens to long before the product,
                // giving milliseconds, so 1500 s becomes 1,500,000 ms.
                lastModified = attrs.getMTime() * 1000L;
            } else {
                lastModified = -1L;
            }
        }
        return lastModified;
    }

    public int countChildren(boolean propAcl) {
        if (!isDirectory()) {
            // -2 marks a non-directory; directories report getDefaultChildCount.
            return -2;
        } else {
            return getDefaultChildCount();
        }
    }

    public String getMimeType() {
        return owner;
    }

    public String getId() {
        return path;
    }

    public SftpFile(SftpFileHelper fileOperation, SftpFileHelper.ChannelWrapper wrapper, SftpATTRS attrs, String path) {
        super(fileOperation);
        this.attrs = attrs;
        this.path = path;
        name = PathUtils.getFileName(path);

        // linkResolved is set even if the link-following lookup fails, and in that case the
        // original attrs stay.
        if (attrs != null && attrs.isLink()) {
            linkResolved = true;
            try {
                this.attrs = wrapper.getAttributes(path);
            } catch (SftpException ignored) {
            }
        }
        // Runs last, once path, name and the possibly replaced attrs are set.
        loadOwner();
    }

}
