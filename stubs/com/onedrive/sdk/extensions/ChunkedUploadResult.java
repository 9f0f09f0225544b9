// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

public class ChunkedUploadResult<UploadType> {
    private final UploadType uploadedItem;
    private final UploadSession session;
    private final ClientException error;

    public ChunkedUploadResult(UploadType uploadedItem) {
        this(uploadedItem, null, null);
    }

    /** A chunk the service took in, the upload not yet whole. */
    public ChunkedUploadResult(UploadSession session) {
        this(null, session, null);
    }

    public ChunkedUploadResult(ClientException error) {
        this(null, null, error);
    }

    private ChunkedUploadResult(UploadType uploadedItem, UploadSession session, ClientException error) {
        this.uploadedItem = uploadedItem;
        this.session = session;
        this.error = error;
    }

    /** True when the chunk went through: the session took it in, or the whole item came back. */
    public boolean chunkCompleted() {
        return uploadedItem != null || session != null;
    }

    /** True when the last chunk went through and the item came back. */
    public boolean uploadCompleted() {
        return uploadedItem != null;
    }

    public UploadType getItem() {
        return uploadedItem;
    }

    public ClientException getError() {
        return error;
    }
}
