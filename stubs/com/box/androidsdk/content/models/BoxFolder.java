// Stand-in for the Box Android SDK folder model; see BoxItem.
package com.box.androidsdk.content.models;

public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String name) {
        this.id = id;
        this.name = name;
        this.itemStatus = "active";
    }
}
