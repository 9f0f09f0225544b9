package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;

import java.io.IOException;
import java.util.List;

public class ChunkUploader {
    private final d.j.a.f.c_2 request;
    private final int maxRetries;
    private final UploadState.Session session;
    private final int chunkSize;
    private int retryCount;
    private final com.sollavex.filemanager.util.CancelSignal cancelSignal;
    d.j.a.b.e_2 listener;
    long totalSize;
    int offset;

    public ChunkUploader(
            String url, d.j.a.d.z1 httpclient,
            List<d.j.a.i.c_2> defaultHeaders, UploadState.Session session, int chunkSize,
            com.sollavex.filemanager.util.CancelSignal cancelSignal,
            int retries, int offset, long size,
            d.j.a.b.e_2 listener) {

        this.session = session;
        this.chunkSize =chunkSize;
        this.cancelSignal = cancelSignal;
        this.listener = listener;
        this.totalSize = size;
        this.offset = offset;
        this.retryCount = 0;
        this.maxRetries = retries;

        request = new d.j.a.f.c_2(url, httpclient, defaultHeaders, d.j.a.d.k_2.class) {};
        request.t(d.j.a.f.l_2.PUT);

        // The range is inclusive and fixed once, so every retry resends the same span. For
        // example, offset 0, chunkSize 10 and size 25 give "bytes 0-9/25".
        request.addHeader("Content-Range", String.format(
                "bytes %1$d-%2$d/%3$d", offset, offset + chunkSize - 1, size));
    }

    public <UploadType> d.j.a.d.k_2 uploadWithRetry(d.j.a.b.a<UploadType> uploader) throws FileSystemException {
        d.j.a.d.k_2 response = null;
        // With maxRetries of zero or less no attempt is made, and the failure response below is
        // returned at once.
        while (this.retryCount < this.maxRetries) {

            try {
                // wait longer before each further attempt
                Thread.sleep(this.retryCount * 2000 * this.retryCount);
            } catch (InterruptedException e) {
                // An interrupted wait is only logged, and the attempt still goes ahead.
                request.m().a().b("Exception while waiting upload file retry", e);
            }

            d.j.a.b.e_2 uploadProgress = new d.j.a.b.e_2() {
                @Override
                public void a(d.j.a.c.d_2 error) {}

                @Override
                public void b(long contentLength, long bytesWritten) {
                    if (listener != null) {
                        // Progress is reported against the whole upload by adding this chunk's
                        // starting offset.
                        listener.b(offset + contentLength, totalSize);
                    }
                }

                @Override
                public void c(Object result) {}
            };

            try {
                d.j.a.f.p httpclient = request.m().b();

                CloudContext.ChunkBody chunk = new CloudContext.ChunkBody(
                        session.stream, chunkSize, cancelSignal, uploadProgress);
                response = httpclient.a(request, d.j.a.d.k_2.class, chunk, uploader);

            } catch (d.j.a.c.d_2 e) {
                request.m().a().a("Request failed with, retry if necessary.");
                response = null;
            }

            if (response == null || !response.a()) {
                // Retrying stops at once when the upload is cancelled or the session says it
                // cannot retry.
                if ((cancelSignal != null && cancelSignal.isCancelled()) || !session.retry.canRetry()) {
                    break;
                }

                try {
                    session.stream.close();
                } catch (IOException e) {
                }

                // The old stream is closed before reopening at the same offset, so the retried
                // chunk starts from its first byte.
                session.stream = session.retry.reopen(offset);
                retryCount++;
            } else {
                return response;
            }
        }

        // Failure is returned as an error response rather than thrown.
        return new d.j.a.d.k_2<>(new d.j.a.c.d_2(
                "Upload session failed to many times.",
                null, d.j.a.c.e_2.UploadSessionIncomplete));
    }

}
