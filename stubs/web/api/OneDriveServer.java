/*
 * Stand-in for the OneDrive web API server (Microsoft Graph, graph.microsoft.com/v1.0/me/drive, the
 * upload session addresses it hands out, and the Microsoft sign-in authorize address the web sign-in
 * posts to), serving a folder on disk as the signed-in account's drive. Items are addressed by path
 * ("/drive/root:/a/b.txt:") or by id ("/drive/items/<id>", the id being the item's encoded path).
 * Only the requests the handler sends.
 */
package web.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OneDriveServer extends ApiServer {
    private static final String ME = "/v1.0/me";
    /** Open upload sessions by id: the target file and the bytes taken in so far. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    public OneDriveServer(File root) throws IOException {
        super(root, "/common/oauth2/v2.0/authorize");
    }

    @Override
    public Response serve(IHTTPSession session) {
        // An upload session's address is its own key: its chunks carry no token.
        if (session.getUri().startsWith("/upload/")) {
            try {
                return upload(session);
            } catch (Exception e) {
                return error(Response.Status.INTERNAL_ERROR, e.toString());
            }
        }
        return super.serve(session);
    }

    @Override
    protected Response serve(IHTTPSession session, String account) throws IOException {
        try {
            String method = session.getHeaders().getOrDefault("x-http-method-override", session.getMethod().name());
            JSONObject in = new JSONObject(session.getMethod() == Method.PUT ? "{}" : orEmpty(body(session)));
            String uri = session.getUri().startsWith(ME) ? session.getUri().substring(ME.length()) : "";
            if (uri.equals("/drive")) {
                long total = root.getTotalSpace(), free = root.getUsableSpace();
                // The quota state is always "normal" here, however little space is left, whereas
                // Graph also reports nearing, critical and exceeded states.
                return json(Response.Status.OK, new JSONObject().put("id", "drive-" + account).put("driveType", "personal")
                        .put("owner", new JSONObject().put("user", new JSONObject().put("displayName", account)))
                        .put("quota", new JSONObject().put("total", total).put("used", total - free).put("remaining", free)
                                .put("state", "normal")).toString());
            }
            String path, rest;
            if (uri.startsWith("/drive/root:")) {
                int end = uri.indexOf(':', 12);
                path = uri.substring(12, end < 0 ? uri.length() : end);
                rest = end < 0 ? "" : uri.substring(end + 1);
            } else if (uri.startsWith("/drive/root")) {
                path = "/";
                rest = uri.substring(11);
            } else if (uri.startsWith("/drive/items/")) {
                String[] idRest = uri.substring(13).split("/", 2);
                path = path(idRest[0]);
                rest = idRest.length > 1 ? "/" + idRest[1] : "";
            } else {
                return error(Response.Status.BAD_REQUEST, "unknown request " + method + " " + session.getUri());
            }
            File f = file(path);
            String request = method + " " + rest;
            if (f == null || !f.exists() && !request.equals("PUT /content") && !request.equals("POST /createUploadSession")) {
                return error(Response.Status.NOT_FOUND, "itemNotFound");
            }
            switch (request) {
                case "GET ":
                    return json(Response.Status.OK, item(f).toString());
                case "GET /children":
                    JSONArray items = new JSONArray();
                    for (File child : f.listFiles()) {
                        items.put(item(child));
                    }
                    // Unlike Graph, which pages large folders and gives an @odata.nextLink, this
                    // stub returns every child in one reply.
                    return json(Response.Status.OK, new JSONObject().put("value", items).toString());
                case "GET /content":
                    return content(session, f);
                case "PUT /content":
                    boolean existed = f.exists();
                    Files.write(f.toPath(), body(session));
                    return json(existed ? Response.Status.OK : Response.Status.CREATED, item(f).toString());
                case "POST /createUploadSession":
                    String id = UUID.randomUUID().toString();
                    uploads.put(id, new Object[]{f, new ByteArrayOutputStream()});
                    // Unlike Graph, the session reply has no expirationDateTime, and the session
                    // never expires: it stays open until its last chunk arrives.
                    return json(Response.Status.OK, new JSONObject().put("uploadUrl", getAddress() + "/upload/" + id)
                            .put("nextExpectedRanges", new JSONArray().put("0-")).toString());
                case "POST /children":
                    File made = new File(f, in.getString("name"));
                    if (made.exists()) {
                        return error(Response.Status.CONFLICT, "nameAlreadyExists");
                    }
                    if (in.has("folder") ? !made.mkdir() : !made.createNewFile()) {
                        return error(Response.Status.INTERNAL_ERROR, "not made");
                    }
                    return json(Response.Status.CREATED, item(made).toString());
                case "PATCH ":
                case "POST /copy":
                    JSONObject parent = in.optJSONObject("parentReference");
                    File to = new File(parent == null ? f.getParentFile() : file(path(parent.getString("id"))), in.optString("name", f.getName()));
                    if (to.exists() && !to.equals(f)) {
                        return error(Response.Status.CONFLICT, "nameAlreadyExists");
                    }
                    if (method.equals("PATCH")) {
                        Files.move(f.toPath(), to.toPath());
                        return json(Response.Status.OK, item(to).toString());
                    }
                    // The copy finishes before the reply, and the 202 carries no Location header
                    // to monitor. In Graph the copy runs in the background and the 202 points to a
                    // monitor address.
                    copy(f, to);
                    return newFixedLengthResponse(Response.Status.ACCEPTED, "application/json", "");
                case "DELETE ":
                    // This deletes the item for good at once, whereas OneDrive moves deleted items
                    // to the recycle bin.
                    delete(f);
                    return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "");
                default:
                    return error(Response.Status.BAD_REQUEST, "unknown request " + method + " " + session.getUri());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** PUT of one chunk "Content-Range: bytes a-b/total": 202 while more is expected, the item once whole. */
    private Response upload(IHTTPSession session) throws IOException, JSONException {
        Object[] upload = uploads.get(session.getUri().substring(8));
        byte[] chunk = body(session);
        if (upload == null) {
            return error(Response.Status.NOT_FOUND, "itemNotFound");
        }
        ByteArrayOutputStream taken = (ByteArrayOutputStream) upload[1];
        String[] range = session.getHeaders().getOrDefault("content-range", "").replaceAll("bytes ", "").split("[-/]");
        long start = Long.parseLong(range[0]), end = Long.parseLong(range[1]), total = Long.parseLong(range[2]);
        if (start != taken.size() || end - start + 1 != chunk.length) {
            return json(Response.Status.RANGE_NOT_SATISFIABLE,
                    new JSONObject().put("nextExpectedRanges", new JSONArray().put(taken.size() + "-")).toString());
        }
        taken.write(chunk);
        if (end + 1 < total) {
            return json(Response.Status.ACCEPTED,
                    new JSONObject().put("nextExpectedRanges", new JSONArray().put((end + 1) + "-")).toString());
        }
        uploads.remove(session.getUri().substring(8));
        File f = (File) upload[0];
        Files.write(f.toPath(), taken.toByteArray());
        return json(Response.Status.CREATED, item(f).toString());
    }

    private static String orEmpty(byte[] body) {
        return body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8);
    }

    private String relative(File f) throws IOException {
        return f.getCanonicalPath().substring(root.getCanonicalPath().length()).replace(File.separatorChar, '/');
    }

    private String id(File f) throws IOException {
        String rel = relative(f);
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    private static String path(String id) {
        return id.equals("root") ? "/" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    /** The item's JSON; its parent reference path is "/drive/root:" and the parent's encoded path. */
    private JSONObject item(File f) throws IOException, JSONException {
        String rel = relative(f);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // driveId is fixed at "drive" here, while GET /drive reports "drive-" plus the account. In
        // Graph both carry the same drive id.
        JSONObject parent = new JSONObject().put("driveId", "drive");
        if (!rel.isEmpty()) {
            StringBuilder encoded = new StringBuilder("/drive/root:");
            String parentRel = rel.substring(0, rel.lastIndexOf('/'));
            for (String name : parentRel.isEmpty() ? new String[0] : parentRel.substring(1).split("/")) {
                encoded.append('/').append(URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            }
            parent.put("id", id(f.getParentFile())).put("path", encoded.toString());
        }
        JSONObject item = new JSONObject().put("id", id(f)).put("name", rel.isEmpty() ? "root" : f.getName())
                .put("size", f.isFile() ? f.length() : 0).put("lastModifiedDateTime", iso.format(new Date(f.lastModified())))
                .put("parentReference", parent);
        if (f.isDirectory()) {
            item.put("folder", new JSONObject().put("childCount", f.list().length));
        } else {
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            item.put("file", new JSONObject().put("mimeType", mime == null ? "application/octet-stream" : mime));
        }
        return item;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
