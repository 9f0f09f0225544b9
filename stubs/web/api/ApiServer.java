/*
 * Shared part of the stand-ins for the cloud providers' web API servers (the providers' servers
 * can't be had here). Serves on 127.0.0.1 at a free port over nanohttpd: issues tokens at its
 * sign-in address (where the web sign-in stand-in posts), refuses every other request without a
 * token it issued (401) and hands the rest to the provider's server with the signed-in account.
 * Each provider's server serves a folder on disk (root) with the helpers below.
 */
package web.api;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ApiServer extends NanoHTTPD {
    protected final File root;
    private final String signInPath;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Starts serving root; signInPath is the path of the provider's authorize address. */
    protected ApiServer(File root, String signInPath) throws IOException {
        super("127.0.0.1", 0);
        this.root = root;
        this.signInPath = signInPath;
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** What the handler's address setting is set to. */
    public String getAddress() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** A request that carries a token this server issued, for that token's account. */
    protected abstract Response serve(IHTTPSession session, String account) throws IOException;

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getUri().equals(signInPath) && session.getMethod() == Method.POST) {
                return signIn(session);
            }
            String auth = session.getHeaders().get("authorization");
            String account = auth == null ? null : tokens.get(auth.substring(auth.lastIndexOf(' ') + 1));
            if (account == null) {
                return error(Response.Status.UNAUTHORIZED, "invalid token");
            }
            return serve(session, account);
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, e.toString());
        }
    }

    private Response signIn(IHTTPSession session) throws Exception {
        session.parseBody(new HashMap<>());
        String account = session.getParms().get("account");
        if (account == null || account.isEmpty()) {
            return error(Response.Status.BAD_REQUEST, "no account");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return json(Response.Status.OK, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    /** The file at a path of the served folder ("/" or "" is the folder); null outside it. */
    protected File file(String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        String top = root.getCanonicalPath();
        return f.getPath().equals(top) || f.getPath().startsWith(top + File.separator) ? f : null;
    }

    /** A file's bytes, from the request's "Range: bytes=a-[b]" when it has one (206). */
    protected static Response content(IHTTPSession session, File f) throws IOException {
        long length = f.length(), start = 0, end = length - 1;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", -1);
            start = Long.parseLong(ab[0]);
            if (!ab[1].isEmpty()) end = Math.min(end, Long.parseLong(ab[1]));
            if (start > end && start != length) {
                return error(Response.Status.RANGE_NOT_SATISFIABLE, "bad range");
            }
        }
        InputStream in = new FileInputStream(f);
        in.skip(start);
        Response r = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                "application/octet-stream", in, end - start + 1);
        if (range != null) r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        return r;
    }

    /** The request body (Content-Length bytes). */
    protected static byte[] body(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        long left = length == null ? 0 : Long.parseLong(length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; left > 0 && (n = session.getInputStream().read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected static Response json(Response.IStatus status, String json) {
        return newFixedLengthResponse(status, "application/json", json);
    }

    /** A JSON error {"error": message} with that status. */
    protected static Response error(Response.IStatus status, String message) {
        return json(status, "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }
}
