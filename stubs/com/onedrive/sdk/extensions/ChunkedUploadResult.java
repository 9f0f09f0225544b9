// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

public class ChunkedUploadResult<UploadType> {
    private final UploadType uploadedItem;
    private final ClientException error;

    public ChunkedUploadResult(UploadType uploadedItem) {
        this.uploadedItem = uploadedItem;
        this.error = null;
    }

    public ChunkedUploadResult(ClientException error) {
        this.uploadedItem = null;
        this.error = error;
    }

    /** True when the chunk went through (the item came back). */
    public boolean chunkCompleted() {
        return uploadedItem != null;
    }

    public UploadType getItem() {
        return uploadedItem;
    }

    public ClientException getError() {
        return error;
    }
}
