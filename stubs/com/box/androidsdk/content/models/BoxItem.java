// Stand-in for the Box Android SDK item model (com.box:box-android-sdk), which is not used here:
// there is no network or Box sign-in. Holds the fields the Box pages read.
package com.box.androidsdk.content.models;

import java.util.Date;
import java.util.EnumSet;

public abstract class BoxItem {
    public enum Permission {
        CAN_PREVIEW, CAN_DOWNLOAD, CAN_UPLOAD, CAN_RENAME, CAN_DELETE, CAN_SHARE, CAN_SET_SHARE_ACCESS, CAN_COMMENT
    }

    protected String id;
    protected String name;
    protected String itemStatus;
    protected Long size;
    protected Date modifiedAt;
    protected BoxFolder parent;
    protected EnumSet<Permission> permissions;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "active", "trashed" or "deleted". */
    public String getItemStatus() {
        return itemStatus;
    }

    public Long getSize() {
        return size;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public BoxFolder getParent() {
        return parent;
    }

    public EnumSet<Permission> getPermissions() {
        return permissions;
    }
}
