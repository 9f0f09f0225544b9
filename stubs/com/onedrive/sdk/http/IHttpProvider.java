// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.http;

import com.onedrive.sdk.concurrency.ChunkedUploadResponseHandler;
import com.onedrive.sdk.core.ClientException;

public interface IHttpProvider {
    <Result, Body, Upload> Result send(IHttpRequest request, Class<Result> resultClass, Body body,
                                       ChunkedUploadResponseHandler<Upload> handler) throws ClientException;
}
