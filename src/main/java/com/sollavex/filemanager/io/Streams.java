package com.sollavex.filemanager.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class Streams {

    private Streams() {
    }

    /** A stream with no bytes, handed out where no thumbnail or content could be made. */
    public static InputStream emptyStream() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
