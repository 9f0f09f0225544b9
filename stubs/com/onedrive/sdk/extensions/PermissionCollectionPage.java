// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.extensions;

import java.util.ArrayList;
import java.util.List;

public class PermissionCollectionPage {
    private final List<Permission> currentPage = new ArrayList<>();

    public List<Permission> getCurrentPage() {
        return currentPage;
    }
}
