/*
 * Sends one chunk of an upload session as an HTTP PUT and retries it until it completes or the
 * attempts run out. The constructor builds the request once and gives it a Content-Range header.
 * With offset 0, chunkSize 327680 and size 1000000, the header is "bytes 0-327679/1000000".
 * uploadWithRetry reads the chunk body from the shared session stream. After a failed attempt it
 * reopens that stream at the chunk's offset, so each retry sends the same bytes again. Progress is
 * passed on to the listener as a position in the whole file.
 */
package com.sollavex.filemanager.intents;

import com.onedrive.sdk.concurrency.ChunkedUploadResponseHandler;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.ChunkedUploadResult;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.http.BaseRequest;
import com.onedrive.sdk.http.HttpMethod;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.options.Option;
import com.sollavex.filemanager.error.FileSystemException;

import java.io.IOException;
import java.util.List;

public class ChunkUploader {
    private final BaseRequest request;
    private final int maxRetries;
    private final UploadState.Session session;
    private final int chunkSize;
    private int retryCount;
    private final com.sollavex.filemanager.util.CancelSignal cancelSignal;
    IProgressCallback listener;
    long totalSize;
    long offset;

    public ChunkUploader(
            String url, IOneDriveClient httpclient,
            List<Option> defaultHeaders, UploadState.Session session, int chunkSize,
            com.sollavex.filemanager.util.CancelSignal cancelSignal,
            int retries, long offset, long size,
            IProgressCallback listener) {

        this.session = session;
        this.chunkSize =chunkSize;
        this.cancelSignal = cancelSignal;
        this.listener = listener;
        this.totalSize = size;
        this.offset = offset;
        this.retryCount = 0;
        this.maxRetries = retries;

        request = new BaseRequest(url, httpclient, defaultHeaders, ChunkedUploadResult.class) {};
        request.setHttpMethod(HttpMethod.PUT);

        request.addHeader("Content-Range", String.format(
                "bytes %1$d-%2$d/%3$d", offset, offset + chunkSize - 1, size));
    }

    public <UploadType> ChunkedUploadResult uploadWithRetry(ChunkedUploadResponseHandler<UploadType> uploader) throws FileSystemException {
        ChunkedUploadResult response = null;
        // The loop makes at most maxRetries attempts. If maxRetries is 0, no request is sent and
        // the failure result below is returned at once.
        while (this.retryCount < this.maxRetries) {

            // The wait is retryCount squared times 2000 ms: 0 ms, then 2000 ms, 8000 ms and 18000
            // ms. An interrupt during the wait is only logged, and the attempt still goes ahead.
            try {
                // wait longer before each further attempt
                Thread.sleep(this.retryCount * 2000 * this.retryCount);
            } catch (InterruptedException e) {
                request.getClient().getLogger().logError("Exception while waiting upload file retry", e);
            }

            IProgressCallback uploadProgress = new IProgressCallback() {
                @Override
                public void failure(ClientException error) {}

                @Override
                public void progress(long contentLength, long bytesWritten) {
                    if (listener != null) {
                        // Adds the chunk's starting offset to the first argument, so the listener
                        // sees progress through the whole upload rather than through this chunk
                        // alone.
                        listener.progress(offset + contentLength, totalSize);
                    }
                }

                @Override
                public void success(Object result) {}
            };

            try {
                IHttpProvider httpclient = request.getClient().getHttpProvider();

                CloudContext.ChunkBody chunk = new CloudContext.ChunkBody(
                        session.stream, chunkSize, cancelSignal, uploadProgress);
                response = httpclient.send(request, ChunkedUploadResult.class, chunk, uploader);

            } catch (ClientException e) {
                request.getClient().getLogger().logDebug("Request failed with, retry if necessary.");
                response = null;
            }

            if (response == null || !response.chunkCompleted()) {
                // The loop gives up on cancellation, or when the retry source can't seek. Without
                // seeking, the stream can't be rewound to the chunk start.
                if ((cancelSignal != null && cancelSignal.isCancelled()) || !session.retry.isRandomAccess()) {
                    break;
                }

                try {
                    session.stream.close();
                } catch (IOException e) {
                }

                // Replaces the session's shared stream, so later chunks read from this reopened
                // stream.
                session.stream = session.retry.openStreamAt(offset);
                retryCount++;
            } else {
                return response;
            }
        }

        // Reached when the attempts run out, on cancellation, or when the stream can't be
        // reopened. The failure is returned as a result carrying UploadSessionIncomplete rather
        // than thrown.
        return new ChunkedUploadResult<>(new ClientException(
                "Upload session failed to many times.",
                null, OneDriveErrorCodes.UploadSessionIncomplete));
    }

}
