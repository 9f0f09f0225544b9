// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.extensions;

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
    public Package packageFacet;
    public PermissionCollectionPage permissions;
    private String rawObject;

    /** The item's JSON as received (null for items built here). */
    public String getRawObject() {
        return rawObject;
    }
}
