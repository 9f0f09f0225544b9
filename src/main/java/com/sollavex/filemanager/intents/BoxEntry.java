/*
 * Represents one Box item as a FileObject for a BoxHandler, answering permission, size, time, name
 * and identity queries from the attached BoxItem and falling back to the path when no item is
 * attached. The path "/" is a folder with id "0" in every case, and it exists even without an
 * item. Size, modified time and MIME type are worked out on first request and then cached in
 * fields, so later changes to the item are not picked up. Entries are ordered by their Box id.
 */
package com.sollavex.filemanager.intents;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;

import com.sollavex.filemanager.util.Logger2;

import java.util.EnumSet;

public class BoxEntry extends FileObject {
    private boolean isFolder;
    private String path;
    private BoxItem boxItem;
    /**
     * Cache for getLastModified; null until the first call, then the resolved milliseconds or -1.
     */
    private Long modifiedTime;
    /**
     * Cache for getSize; null until the first call.
     */
    private Long size;
    /**
     * Set only through the constructors; getParentId returns it before looking at the item's
     * parent.
     */
    private String fileId;
    private String mimeType;

    public BoxEntry(BoxHandler fs, String path) {
        // With no item and no id, getName falls back to the path and exists is false unless the
        // path is "/".
        this(fs, null, null, path);
    }

    public BoxEntry(BoxHandler fs, BoxEntry parent, String path) {
        // Stores the parent's id as fileId, so getParentId on the new entry returns it; parent
        // must be non-null, and its id is null when it has no item and is not the root.
        this(fs, parent.getId(), null, path);
    }

    public BoxEntry(BoxHandler fs, String fileId, BoxItem file, String path) {
        super(fs);
        this.fileId = fileId;
        this.boxItem = file;
        this.path = path;
        // The root path is a folder whatever the item; otherwise only a BoxFolder item makes a
        // folder, so a null item yields a file.
        if ("/".equals(path)) {
            this.isFolder = true;
        } else {
            if (file instanceof BoxFolder) {
                this.isFolder = true;
            } else {
                this.isFolder = false;
            }
        }
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(this.path);
    }

    @Override
    public boolean canRead() {
        // No item or no permission set means readable; when a set is present, CAN_DOWNLOAD
        // decides.
        EnumSet<BoxItem.Permission> permissionSet = boxItem == null ? null : boxItem.getPermissions();

        if (permissionSet != null) {
            return permissionSet.contains(BoxItem.Permission.CAN_DOWNLOAD);
        } else {
            return true;
        }
    }

    @Override
    public boolean canWrite() {
        EnumSet<BoxItem.Permission> permissionSet = boxItem == null ? null : boxItem.getPermissions();
        // Writable if either upload or delete is granted; for example, a set holding only
        // CAN_DELETE still returns true.
        if(permissionSet != null)
            return
                permissionSet.contains(BoxItem.Permission.CAN_UPLOAD) ||
                permissionSet.contains(BoxItem.Permission.CAN_DELETE)
                ;
        else
            return true;
    }

    @Override
    public int compareTo(FileObject another) {
        try {
            // getId may return null; null ids sort before all others and equal each other.
            String id = this.getId();
            String otherId = another.getId();
            if (id == null || otherId == null) {
                return id == null ? (otherId == null ? 0 : -1) : 1;
            }
            return id.compareTo(otherId);
        } catch (Exception e) {
        }
        // Reached only when an exception is thrown during the comparison, such as a null argument,
        // and the result is then -1 whatever the order.
        return -1;
    }

    public String getParentId() {
        if (fileId != null) {
            return fileId;
        }

        // Falls back to the item's parent id; null when there is no item or the item has no
        // parent.
        return boxItem != null && boxItem.getParent() != null ? boxItem.getParent().getId() : null;
    }

    @Override
    public String getName() {
        return boxItem != null ? boxItem.getName() : PathUtils.getFileName(this.path);
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public boolean isDirectory() {
        return this.isFolder;
    }

    @Override
    public boolean isHidden() {
        String name = getName();
        // Names starting with a dot count as hidden; a null name is not hidden.
        return name == null ? false : name.startsWith(".");
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean exists() {
        if (boxItem == null) {
            if ("/".equals(this.path)) {
                return true;
            }

            return false;
        }

        // An attached item exists only while its status is exactly "active".
        return "active".equals(boxItem.getItemStatus());
    }

    @Override
    public long getSize() {
        if (size == null) {
            // Cached after the first call; 0 without an item or when the size is null.
            size = boxItem != null && boxItem.getSize() != null ? boxItem.getSize() : 0;
        }
        return size;
    }

    @Override
    public long getLastModified() {
        if (modifiedTime == null) {
            // For files, the content time takes precedence over the item time; -1 is cached when neither is available.
            if (boxItem instanceof BoxFile && ((BoxFile) boxItem).getContentModifiedAt() != null) {
                modifiedTime = ((BoxFile) boxItem).getContentModifiedAt().getTime();
            } else if (boxItem != null && boxItem.getModifiedAt() != null) {
                modifiedTime = boxItem.getModifiedAt().getTime();
            } else {
                modifiedTime = -1L;
            }
        }
        return modifiedTime;
    }

    @Override
    public int countChildren(boolean showHidden) {
        if (!isFolder) {
            // 폴더가 아님
            return -2;
        }
        // Folders defer to the FileObject default count; showHidden is not used here.
        return getDefaultChildCount();
    }

    @Override
    public String getMimeType() {
        if (this.mimeType == null) {
            // Resolved once through FileUtils with application/octet-stream as the fallback, then
            // cached.
            this.mimeType = FileUtils.resolveMime(this, "application/octet-stream");
        }
        return this.mimeType;
    }

    @Override
    public String getId() {
        // The root check comes first, so a root entry reports "0" even when an item is attached.
        if ("/".equals(this.path)) {
            return "0";
        }

        if (this.boxItem != null) {
            return this.boxItem.getId();
        }

        Logger2.debug("getFileId called but file is not exists.");
        // Non-root entries without an item have no id, and callers such as compareTo must cope
        // with null.
        return null;
    }
}
