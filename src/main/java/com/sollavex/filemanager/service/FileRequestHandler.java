package com.sollavex.filemanager.service;

import android.net.Uri;
import android.text.TextUtils;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileItem;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class FileRequestHandler extends e.a.a.a {
    private static final Logger LOG = AppLogger.getClassLogger(FileRequestHandler.class);

    private FileServer server;

    // Reports the number of running client connections to the server
    class ConnectionCounter extends g_2 {

        @Override
        public void b(c_2 handler) {
            super.b(handler);
            FileRequestHandler.this.server.notifyConnectionCount(d().size());
        }

        @Override
        public void c(c_2 handler) {
            super.c(handler);
            FileRequestHandler.this.server.notifyConnectionCount(d().size());
        }

    }

    public FileRequestHandler(FileServer server, int port) {
        super(port);
        s(new ConnectionCounter());
        this.server = server;
    }

    public static String buildUriPath(FileItem item) {
        return "/" + item.getStorage().getKey() + "/" + item.getVolumeId() + item.getRelativePath();
    }

    private FileStorage resolveStorage(StorageLocation resolver, int index) {
        return server.resolveStorage(resolver, index);
    }


    private o serveRequestPath(Map<String, String> headers, m session, String uriPath) {
        uriPath = uriPath.trim();
        String path = uriPath;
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
        if(TextUtils.isEmpty(filePath)) {
            ErrorReport errorReport = CrashReporter.getReport();
            errorReport.start();
            errorReport.setTitle("HTTP SERVER EMPTY PATH");
            errorReport.addInfo("uri:" + path);
            errorReport.submit();
            return notFound();
        }
        if(!PathUtils.isNormalizedPath(filePath)) {
            filePath = PathUtils.addLeadingSeparator(filePath);
        }
        FileItem item;
        try {
            item = storage.getItem(filePath);
        } catch (FileSystemException e) {
            return internalError("Internal Error : " + e.getMessage());
        }

        if (item == null || !item.isAvailable()) {
            return notFound();
        } else if(item.isDirectory()) {
            return forbidden("No directory listing.");
        } else {
            String mimeType = item.getMimeType();


            o response = serveFileContent(storage, path, headers, item, mimeType);
            if(response == null) {
                response = notFound();
            }
            return response;
        }
    }

    public static o createBytesResponse(o.c_2 status, String mimeType, String content) {
        o response = o(status, mimeType, content);
        response.j("Accept-Ranges", "bytes");
        return response;
    }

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

            String uriStr = parseUriFromPath(path.substring(1));
            if(uriStr == null) {
                return null;
            }
            Uri uri = Uri.parse(uriStr);

            return ResourceUri.parse(uri);
        } catch (IllegalArgumentException e) {
            ErrorReport errorReport = CrashReporter.getReport();
            errorReport.start();
            errorReport.setMessage("INVALID URI 3");
            errorReport.addInfo("" + path);
            errorReport.submit();
            return null;
        }
    }


    protected o forbidden(String s) {
        return o(o.d_2.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    protected o internalError(String s) {
        return o(o.d_2.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + s);
    }

    protected o notFound() {
        return o(o.d_2.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    o serveFileContent(FileStorage storage, String uriPath, Map<String, String> headers,
                                     FileItem item, String mimeType) {
        o response;
        try {
            // ETag built from path, modification time and size
            String eTag = Integer.toHexString((item.getRelativePath() +
                    item.getModified() +
                    item.getSize()).hashCode());

            long startFrom = 0;
            long endAt = -1;
            String rangeHeader = headers.get("range");
            if (rangeHeader != null) {
                if (rangeHeader.startsWith("bytes=")) {
                    rangeHeader = rangeHeader.substring("bytes=".length());
                    int minus = rangeHeader.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(rangeHeader.substring(0, minus));
                            endAt = Long.parseLong(rangeHeader.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            boolean headerIfRangeMissingOrMatching = true;
            String headerIfRange = headers.get("if-range");
            if (headerIfRange != null) {
                headerIfRangeMissingOrMatching = eTag.equals(headerIfRange);
            }

            boolean headerIfNoneMatchPresentAndMatching = false;
            String headerIfNoneMatch = headers.get("if-none-match");
            if (headerIfNoneMatch != null) {
                headerIfNoneMatchPresentAndMatching = "*".equals(headerIfNoneMatch) || headerIfNoneMatch.equals(eTag);
            }

            long fileLen = item.getSize();

            if (headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= 0 && startFrom < fileLen) {

                if (headerIfNoneMatchPresentAndMatching) {
                    response = createBytesResponse(o.d_2.NOT_MODIFIED, mimeType, "");
                    response.j("ETag", eTag);
                } else {

                    // no If-Range, or If-Range's value is right
                    // Range, No Match
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    InputStream inputStream = storage.openStream(item, startFrom);
                    response = n(o.d_2.PARTIAL_CONTENT, mimeType, inputStream, newLen);
                    response.j("Accept-Ranges", "bytes");
                    response.j("Content-Length", "" + newLen);
                    response.j("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.j("ETag", eTag);
                }
            } else if (headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= fileLen) {
                // Range starts beyond the end of the file
                response = createBytesResponse(o.d_2.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.j("Content-Range", "bytes */" + fileLen);
                response.j("ETag", eTag);
                LOG.fine("HTTP response : Range not satisfiable");
            } else if (rangeHeader == null && headerIfNoneMatchPresentAndMatching) {
                // No Range, Match
                response = createBytesResponse(o.d_2.NOT_MODIFIED, mimeType, "");
                response.j("ETag", eTag);
                LOG.fine("HTTP response : Not modified");
            } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                // If-Range, Match
                response = createBytesResponse(o.d_2.NOT_MODIFIED, mimeType, "");
                response.j("ETag", eTag);
                LOG.fine("HTTP response : Not modified");
            } else {
                // No usable range: send the whole file
                InputStream inputStream = storage.openStream(item, 0L);
                response = n(o.d_2.OK, mimeType, inputStream, item.getSize());
                response.j("Accept-Ranges", "bytes");
                response.j("Content-Length", "" + fileLen);
                response.j("ETag", eTag);
            }
        } catch (FileSystemException e) {
            response = forbidden("Reading file failed : " + e.getMessage());
        }
        return response;
    }

    @Override
    public o q(m session) {
        Map<String, String> headers = session.a();
        session.d();
        String uriPath = session.F();
        return serveRequestPath(Collections.unmodifiableMap(headers), session, uriPath);
    }
}
