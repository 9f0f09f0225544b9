// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.extensions;

import java.util.ArrayList;
import java.util.List;

public class PermissionCollectionPage {
    private final List<Permission> currentPage = new ArrayList<>();

    public List<Permission> getCurrentPage() {
        return currentPage;
    }
}
