/*
 * Hands a single already-open InputStream to one reader: openStreamAt returns the same stream
 * object and marks it consumed, and release closes the stream only while nobody has taken it,
 * leaving a taken stream to its receiver.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream that can be handed out only once.
 * If it is never handed out, release closes it.
 */
public class OneShotStreamFile extends ReleasableStreamSource {
    private InputStream stream;
    private boolean consumed;

    public OneShotStreamFile(InputStream stream, long length) {
        this.stream = stream;
        this.consumed = false;
    }

    @Override
    public InputStream openStreamAt(long offset) throws FileSystemException {
        if (this.consumed) {
            Logger2.d("openStreamAt called twice");
        }
        // The stream cannot seek, so a nonzero offset is only reported, and the stream is still
        // returned from its current position.
        if (offset > 0) {
            ErrorReport report = CrashReporter.newReport();
            report.setMessage("offset > 0");
            report.withStackTrace();
            report.submit();
        }
        this.consumed = true;
        return stream;
    }

    @Override
    public void release() {
        if (! consumed) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public boolean isRandomAccess() {
        return false;
    }
}
