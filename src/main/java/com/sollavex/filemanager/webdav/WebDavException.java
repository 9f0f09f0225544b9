package com.sollavex.filemanager.webdav;

import java.io.IOException;

/**
 * A failed WebDAV request. getStatusCode() is the HTTP status, or 0 when no response came back
 * (the transport error is then the cause).
 */
public class WebDavException extends IOException {
    private final int statusCode;

    public WebDavException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public WebDavException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
