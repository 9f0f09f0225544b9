// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.extensions;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class Item {
    public String id;
    public String name;
    public Calendar lastModifiedDateTime;
    public ItemReference parentReference;
    public Deleted deleted;
    public File file;
    public Folder folder;
    public RemoteItem remoteItem;
    public Long size;
    @SerializedName("package")
    public Package packageFacet;
    public PermissionCollectionPage permissions;
    private transient String rawObject;

    /** The item's JSON as received (null for items built here). */
    public String getRawObject() {
        return rawObject;
    }
}
