// Stand-in for the Box Android SDK file model; see BoxItem.
package com.box.androidsdk.content.models;

import com.google.gson.JsonObject;

import java.util.Date;

public class BoxFile extends BoxItem {
    protected Date contentModifiedAt;

    public BoxFile(JsonObject json) {
        super(json);
        contentModifiedAt = date(json, "content_modified_at");
    }

    public Date getContentModifiedAt() {
        return contentModifiedAt;
    }
}
