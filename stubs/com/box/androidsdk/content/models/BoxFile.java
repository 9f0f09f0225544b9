// Stand-in for the Box Android SDK file model; see BoxItem.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFile extends BoxItem {
    protected Date contentModifiedAt;

    public BoxFile(String id, String name, Long size, Date contentModifiedAt, BoxFolder parent) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.contentModifiedAt = contentModifiedAt;
        this.modifiedAt = contentModifiedAt;
        this.parent = parent;
        this.itemStatus = "active";
    }

    public Date getContentModifiedAt() {
        return contentModifiedAt;
    }
}
