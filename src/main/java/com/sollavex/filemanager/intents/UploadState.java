package com.sollavex.filemanager.intents;

import java.io.InputStream;

/**
 * State of a chunked upload.
 */
public class UploadState {

    /**
     * The stream being uploaded and the source it came from; ChunkUploader reopens the source at
     * the chunk's offset to retry a chunk.
     */
    public static class Session {
        public InputStream stream;
        public StreamSource retry;

        public Session(InputStream stream, StreamSource retry) {
            this.stream = stream;
            this.retry = retry;
        }
    }
}
