// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.extensions;

public class RemoteItem {
    public Folder folder;
    public File file;
    public ItemReference parentReference;
    @com.google.gson.annotations.SerializedName("package")
    public Package packageFacet;
}
