// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.concurrency;

import com.google.gson.Gson;
import com.onedrive.sdk.extensions.ChunkedUploadResult;
import com.onedrive.sdk.extensions.UploadSession;

public class ChunkedUploadResponseHandler<UploadType> {
    private final Class<UploadType> uploadType;

    public ChunkedUploadResponseHandler(Class<UploadType> uploadType) {
        this.uploadType = uploadType;
    }

    public Class<UploadType> getUploadType() {
        return uploadType;
    }

    /** A chunk's reply: 202 names the ranges still expected, else the uploaded item came back. */
    public ChunkedUploadResult<UploadType> generateResult(int status, String json, Gson gson) {
        if (status == 202) {
            return new ChunkedUploadResult<UploadType>(gson.fromJson(json, UploadSession.class));
        }
        return new ChunkedUploadResult<UploadType>(gson.fromJson(json, uploadType));
    }
}
