// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
package com.onedrive.sdk.http;

import com.onedrive.sdk.concurrency.ChunkedUploadResponseHandler;
import com.onedrive.sdk.core.ClientException;

public interface IHttpProvider {
    <Result, Body, Upload> Result send(IHttpRequest request, Class<Result> resultClass, Body body,
                                       ChunkedUploadResponseHandler<Upload> handler) throws ClientException;
}
