// Stand-in for the Box Android SDK item model (com.box:box-android-sdk, not served): an item of the
// Box API 2.0 JSON (id, name, item_status, size, modified_at, parent, permissions.can_*), read by
// fromJson. Only what the Box handler and its entry read.
package com.box.androidsdk.content.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * Reads one Box item from Gson JSON in the constructor: missing or JSON-null keys and unparseable
 * dates give null, parent becomes a BoxFolder, and permissions keeps true keys matching a
 * Permission name, ignoring case; fromJson picks the subclass by "type".
 */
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

    protected BoxItem(JsonObject json) {
        id = string(json, "id");
        name = string(json, "name");
        itemStatus = string(json, "item_status");
        size = json.has("size") && !json.get("size").isJsonNull() ? json.get("size").getAsLong() : null;
        modifiedAt = date(json, "modified_at");
        if (json.has("parent") && json.get("parent").isJsonObject()) {
            parent = new BoxFolder(json.getAsJsonObject("parent"));
        }
        if (json.has("permissions") && json.get("permissions").isJsonObject()) {
            permissions = EnumSet.noneOf(Permission.class);
            for (Map.Entry<String, JsonElement> can : json.getAsJsonObject("permissions").entrySet()) {
                for (Permission p : Permission.values()) {
                    if (p.name().equalsIgnoreCase(can.getKey()) && can.getValue().getAsBoolean()) permissions.add(p);
                }
            }
        }
    }

    /** A folder for type "folder", else a file. */
    public static BoxItem fromJson(JsonObject json) {
        return "folder".equals(string(json, "type")) ? new BoxFolder(json) : new BoxFile(json);
    }

    static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    static Date date(JsonObject json, String key) {
        try {
            String value = string(json, key);
            return value == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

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
