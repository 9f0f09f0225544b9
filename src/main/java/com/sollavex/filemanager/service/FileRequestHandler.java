/*
 * Serves files from the app's storage locations over a local HTTP server built on NanoHTTPD. Each
 * request's URI is split into a location key, a storage index and a file path, which are turned
 * into a FileObject through the owning FileServer. serveFileContent then answers with the full
 * file, a byte range or a not-modified reply, based on the Range, If-Range and If-None-Match
 * headers. The ConnectionCounter runner reports the number of open client connections back to the
 * same FileServer.
 */
package com.sollavex.filemanager.service;

import android.net.Uri;
import android.text.TextUtils;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

/**
 * HTTP front end whose request path format is produced by buildUriPath and parsed back by
 * resolveLocation.
 */
public class FileRequestHandler extends NanoHTTPD {
    private static final Logger LOG = AppLogger.getClassLogger(FileRequestHandler.class);

    /**
     * Owner that resolves storages and receives connection counts; set once in the constructor.
     */
    private FileServer server;

    // Reports the number of running client connections to the server
    class ConnectionCounter extends DefaultAsyncRunner {

        /**
         * Reports the count after the base runner has dropped the handler, so it no longer
         * includes the closed connection.
         */
        @Override
        public void closed(ClientHandler handler) {
            super.closed(handler);
            FileRequestHandler.this.server.notifyConnectionCount(getRunning().size());
        }

        /**
         * Reports the count after the base runner has started the handler, so it includes the new
         * connection.
         */
        @Override
        public void exec(ClientHandler handler) {
            super.exec(handler);
            FileRequestHandler.this.server.notifyConnectionCount(getRunning().size());
        }

    }

    /**
     * Listens only on HttpServerService.LOCAL_HOST; the runner is installed before the server is
     * started.
     */
    public FileRequestHandler(FileServer server, int port) {
        super(HttpServerService.LOCAL_HOST, port);
        setAsyncRunner(new ConnectionCounter());
        this.server = server;
    }

    /**
     * Builds "/key/index/path", e.g. key "x", index 2, path "/a.mp3" gives "/x/2/a.mp3", which
     * resolveLocation can parse back.
     */
    public static String buildUriPath(FileObject item) {
        return "/" + item.getLocation().getKey() + "/" + item.getIndex() + item.getPath();
    }

    private FileStorage resolveStorage(StorageLocation resolver, int index) {
        return server.resolveStorage(resolver, index);
    }


    /**
     * Resolves the URI to a storage and file, rejects missing files and directories, then hands
     * regular files to serveFileContent.
     */
    private Response serveRequestPath(Map<String, String> headers, IHTTPSession session, String uriPath) {
        uriPath = uriPath.trim();
        String path = uriPath;
        // Drops any query string so that it does not become part of the file path.
        if(uriPath.indexOf('?') >= 0) {
            path = uriPath.substring(0, uriPath.indexOf('?'));
        }

        ResourceUri resourceUri = resolveLocation(path);
        if(resourceUri == null) {
            return notFound();
        }

        FileStorage storage = resolveStorage(resourceUri.getResolver(), resourceUri.getIndex());
        if(storage == null) {
            return internalError("Internal Error : Invalid Location");
        }

        String filePath = resourceUri.getPath();
        // An empty path can't name a file; it is reported to the crash reporter before answering
        // 404.
        if(TextUtils.isEmpty(filePath)) {
            ErrorReport errorReport = CrashReporter.getReport();
            errorReport.start();
            errorReport.setTitle("HTTP SERVER EMPTY PATH");
            errorReport.addInfo("uri:" + path);
            errorReport.submit();
            return notFound();
        }
        // Gives the path a leading separator when PathUtils does not consider it normalized.
        if(!PathUtils.isNormalizedPath(filePath)) {
            filePath = PathUtils.addLeadingSeparator(filePath);
        }
        FileObject item;
        try {
            item = storage.getFile(filePath);
        } catch (FileSystemException e) {
            return internalError("Internal Error : " + e.getMessage());
        }

        if (item == null || !item.exists()) {
            return notFound();
        } else if(item.isDirectory()) {
            return forbidden("No directory listing.");
        } else {
            String mimeType = item.getMimeType();


            // A null result from serveFileContent is mapped to 404 so a response is always
            // returned.
            Response response = serveFileContent(storage, path, headers, item, mimeType);
            if(response == null) {
                response = notFound();
            }
            return response;
        }
    }

    /**
     * Fixed-length text response that also advertises byte-range support.
     */
    public static Response createBytesResponse(Response.IStatus status, String mimeType, String content) {
        Response response = newFixedLengthResponse(status, mimeType, content);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Turns "key/index/rest" into a URI string: "x/3/a/b.txt" becomes scheme "x", authority "3"
     * and path "/a/b.txt". Without a second slash the path is "/". Returns null if there is no
     * slash at all or the authority is not an integer.
     */
    public static String parseUriFromPath(String path) {
        if(path == null) {
            return null;
        }

        String encodedAuthority;
        String encodedPath;

        int pos;
        int from;

        from = 0;
        pos = path.indexOf("/");
        if(pos < 0) {
            return null;
        }
        String scheme = path.substring(from, pos);

        from = pos + 1;
        pos = path.indexOf("/", from);
        if (pos < 0) {
            encodedAuthority = path.substring(from);
            encodedPath = "/";
        } else {
            encodedAuthority = path.substring(from, pos);
            encodedPath = path.substring(pos);
        }

        // Only checks that the index is numeric; the parsed value is discarded.
        try {
            Integer.parseInt(encodedAuthority);
        } catch (NumberFormatException e) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(encodedAuthority);
        builder.path(encodedPath);
        Uri uri = builder.build();
        return uri.toString();
    }

    /**
     * Reverses buildUriPath: strips the leading slash, rebuilds the URI and lets ResourceUri parse
     * it. Returns null for any path that is empty, lacks a leading slash or fails to parse.
     */
    public static ResourceUri resolveLocation(String path) {

        try {
            if(TextUtils.isEmpty(path) || path.length() <= 0 || !path.startsWith("/")) {
                ErrorReport errorReport = CrashReporter.getReport();
                errorReport.start();
                errorReport.setMessage("INVALID URI 2");
                errorReport.addInfo("" + path);
                errorReport.submit();
                return null;
            }

            // The leading "/" is removed so that the first segment becomes the scheme.
            String uriStr = parseUriFromPath(path.substring(1));
            if(uriStr == null) {
                return null;
            }
            Uri uri = Uri.parse(uriStr);

            return ResourceUri.parse(uri);
        } catch (IllegalArgumentException e) {
            // Malformed input that makes URI parsing throw is reported and treated as
            // unresolvable.
            ErrorReport errorReport = CrashReporter.getReport();
            errorReport.start();
            errorReport.setMessage("INVALID URI 3");
            errorReport.addInfo("" + path);
            errorReport.submit();
            return null;
        }
    }


    protected Response forbidden(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    protected Response internalError(String s) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + s);
    }

    protected Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * Picks the response from the Range and conditional headers against an ETag derived from the
     * file. A failure opening the file becomes a 403 response instead of an exception.
     */
    Response serveFileContent(FileStorage storage, String uriPath, Map<String, String> headers,
                                     FileObject item, String mimeType) {
        Response response;
        try {
            // ETag built from path, modification time and size
            String eTag = Integer.toHexString((item.getPath() +
                    item.getLastModified() +
                    item.getSize()).hashCode());

            // Defaults mean "whole file"; an endAt of -1 means "up to the last byte".
            long startFrom = 0;
            long endAt = -1;
            String rangeHeader = headers.get("range");
            if (rangeHeader != null) {
                if (rangeHeader.startsWith("bytes=")) {
                    rangeHeader = rangeHeader.substring("bytes=".length());
                    int minus = rangeHeader.indexOf('-');
                    try {
                        // Only "start-end" forms with a start are parsed. "bytes=500-" sets
                        // startFrom 500 and then fails on the empty end, leaving endAt -1.
                        // "bytes=-500" has minus at 0 and keeps startFrom 0.
                        if (minus > 0) {
                            startFrom = Long.parseLong(rangeHeader.substring(0, minus));
                            endAt = Long.parseLong(rangeHeader.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // A Range is honoured only when If-Range is absent or equals the current ETag.
            boolean headerIfRangeMissingOrMatching = true;
            String headerIfRange = headers.get("if-range");
            if (headerIfRange != null) {
                headerIfRangeMissingOrMatching = eTag.equals(headerIfRange);
            }

            // "*" or the exact ETag means the client's copy is current.
            boolean headerIfNoneMatchPresentAndMatching = false;
            String headerIfNoneMatch = headers.get("if-none-match");
            if (headerIfNoneMatch != null) {
                headerIfNoneMatchPresentAndMatching = "*".equals(headerIfNoneMatch) || headerIfNoneMatch.equals(eTag);
            }

            long fileLen = item.getSize();

            // Start lies inside the file: a 206 is sent unless If-None-Match matched.
            if (headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= 0 && startFrom < fileLen) {

                if (headerIfNoneMatchPresentAndMatching) {
                    response = createBytesResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                    response.addHeader("ETag", eTag);
                } else {

                    // no If-Range, or If-Range's value is right
                    // Range, No Match
                    if (endAt < 0) {
                        // Open-ended range: for a 1000-byte file with start 500, endAt becomes 999
                        // and newLen 500.
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    // The stream is opened at the range start; the fixed length limits how much of
                    // it is sent.
                    InputStream inputStream = storage.openInputStream(item, startFrom);
                    response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, newLen);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", eTag);
                }
            } else if (headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= fileLen) {
                // Range starts beyond the end of the file
                response = createBytesResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.addHeader("Content-Range", "bytes */" + fileLen);
                response.addHeader("ETag", eTag);
                LOG.fine("HTTP response : Range not satisfiable");
            } else if (rangeHeader == null && headerIfNoneMatchPresentAndMatching) {
                // No Range, Match
                response = createBytesResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                response.addHeader("ETag", eTag);
                LOG.fine("HTTP response : Not modified");
            } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                // If-Range, Match
                response = createBytesResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                response.addHeader("ETag", eTag);
                LOG.fine("HTTP response : Not modified");
            } else {
                // No usable range: send the whole file
                InputStream inputStream = storage.openInputStream(item, 0L);
                // Full content with status 200.
                response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, item.getSize());
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", "" + fileLen);
                response.addHeader("ETag", eTag);
            }
        } catch (FileSystemException e) {
            // Storage read errors become a 403 carrying the error message.
            response = forbidden("Reading file failed : " + e.getMessage());
        }
        return response;
    }

    /**
     * Entry point called by NanoHTTPD for each request. Header keys are looked up in lower case,
     * as NanoHTTPD stores them, and the map is wrapped read-only before it is passed on.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String uriPath = session.getUri();
        return serveRequestPath(Collections.unmodifiableMap(headers), session, uriPath);
    }
}
