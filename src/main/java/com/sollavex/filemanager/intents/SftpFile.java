package com.sollavex.filemanager.intents;

import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * attrs may be null. Then isReadable is false, getSize is 0 and getLastModified is -1.
 */
public class SftpFile extends FileObject {
    private SftpATTRS attrs;
    private String path;
    private String name;
    private Long lastModified;
    private boolean linkResolved;
    private String owner;

    public SftpFile(SftpFileHelper fileOperation, String fullPath) {
        this(fileOperation, null, null, fullPath);
    }

    private void loadOwner() {
        owner = FileUtils.resolveOwner(this, "");
    }

    public String getDisplayPath() {
        return PathUtils.getParentPath(path);
    }

    /**
     * Orders by path only against another SftpFile. Any other type compares as -1.
     */
    public int compareTo(FileObject another) {
        try {
            return path.compareTo(((SftpFile) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return path;
    }

    public boolean isDirectory() {
        return attrs != null && attrs.k();
    }

    public boolean isHidden() {
        return name != null && name.startsWith(".");
    }

    public boolean exists() {
        return attrs != null && (attrs.g() & 0x04) != 0;
    }

    public boolean isRemote() {
        return attrs != null && (attrs.g() & 0x02) != 0;
    }

    public boolean isReadable() {
        return attrs != null;
    }

    public boolean hasDetails() {
        return linkResolved;
    }

    public long getSize() {
        return attrs != null ? attrs.i() : 0;
    }

    public long getLastModified() {
        if (lastModified == null) {
            if (attrs != null) {
                // Scaled by 1000 and cached on first call.
                lastModified = attrs.e() * 1000L;
            } else {
                lastModified = -1L;
            }
        }
        return lastModified;
    }

    /**
     * Non-directories always return -2.
     */
    public int getPermission(boolean propAcl) {
        if (!isDirectory()) {
            return -2;
        } else {
            return getUnixMode();
        }
    }

    public String getOwner() {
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
        loadOwner();

        // loadOwner has already run with the original attrs. linkResolved is set even if the
        // no-follow lookup fails, and in that case the original attrs stay.
        if (attrs != null && attrs.l()) {
            linkResolved = true;
            try {
                this.attrs = wrapper.getAttributesNoFollow(path);
            } catch (SftpException ignored) {
            }
        }
    }

}
