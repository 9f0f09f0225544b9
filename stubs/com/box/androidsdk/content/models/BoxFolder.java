// Stand-in for the Box Android SDK folder model; see BoxItem.
package com.box.androidsdk.content.models;

import com.google.gson.JsonObject;

public class BoxFolder extends BoxItem {
    public BoxFolder(JsonObject json) {
        super(json);
    }
}
