package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * An upload's bytes for OkHttp (Box, Yandex Disk): the source's stream, sent once with its size as
 * Content-Length, reporting progress and stopping when cancelled.
 */
class SourceRequestBody extends RequestBody {
    private final StreamSource source;
    private final long size;
    private final CancelSignal cancel;
    private final ProgressListener progress;

    SourceRequestBody(StreamSource source, long size, CancelSignal cancel, ProgressListener progress) {
        this.source = source;
        this.size = size;
        this.cancel = cancel;
        this.progress = progress;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        return size;
    }

    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (InputStream in = new ProgressInputStream(source.openStream(), 0, size, cancel, progress)) {
            sink.writeAll(Okio.source(in));
        } catch (FileSystemException e) {
            throw new IOException(e);
        }
    }
}
