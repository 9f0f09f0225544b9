/*
 * Stand-in for the Google Drive v2 API server (www.googleapis.com/drive/v2, uploads under
 * /upload/drive/v2) and for Google's OAuth token address (/o/oauth2/token: the token the device's
 * account manager holds for a Google account comes from there), serving a folder on disk as the
 * signed-in account's drive. A file's id is its path under the folder (base64url; "root" is the
 * folder). Only the requests the handler sends: about, files list ('<id>' in parents), get
 * (metadata, or alt=media under /download with a Range), insert (without content, or a resumable upload), patch
 * (sent as POST with X-HTTP-Method-Override: title, addParents/removeParents), copy, delete.
 */
package web.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleDriveServer extends ApiServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Response.IStatus RESUME_INCOMPLETE = new Response.IStatus() {
        public String getDescription() {
            return "308 Resume Incomplete";
        }

        public int getRequestStatus() {
            return 308;
        }
    };
    /** Resumable uploads in progress: upload_id -> the file to be and the bytes so far. */
    private final Map<String, File> uploadTargets = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadData = new ConcurrentHashMap<>();

    public GoogleDriveServer(File root) throws IOException {
        super(root, "/o/oauth2/token");
    }

    @Override
    protected Response serve(IHTTPSession s, String account) throws IOException {
        try {
            // Media downloads come under /download/drive/v2/files/<id>.
            String uri = s.getUri().replaceFirst("^/download/", "/");
            String override = s.getHeaders().get("x-http-method-override");
            String method = override != null ? override : s.getMethod().name();
            Map<String, String> q = s.getParms();
            if (uri.equals("/drive/v2/about")) {
                return json(Response.Status.OK, new JSONObject().put("name", account)
                        .put("quotaBytesTotal", String.valueOf(root.getTotalSpace()))
                        .put("quotaBytesUsed", String.valueOf(root.getTotalSpace() - root.getUsableSpace())).toString());
            }
            if (uri.equals("/upload/drive/v2/files")) {
                return upload(s, q);
            }
            if (uri.equals("/drive/v2/files") && method.equals("GET")) {
                // Only the first '<id>' in parents clause of q is read, and other clauses such as
                // trashed = false are ignored. All children come back in one response with no
                // nextPageToken, whatever maxResults asks.
                Matcher m = Pattern.compile("'([^']*)' in parents").matcher(String.valueOf(q.get("q")));
                File dir = m.find() ? fileOf(m.group(1)) : null;
                if (dir == null || !dir.isDirectory()) {
                    return error(Response.Status.NOT_FOUND, "File not found");
                }
                JSONArray items = new JSONArray();
                for (File child : dir.listFiles()) {
                    items.put(item(child));
                }
                return json(Response.Status.OK, new JSONObject().put("items", items).toString());
            }
            if (uri.equals("/drive/v2/files") && method.equals("POST")) {
                JSONObject meta = meta(s);
                File f = new File(parentOf(meta, null), meta.getString("title"));
                // A title already used in the folder fails here with 409. Drive allows several
                // items with the same title in one folder.
                if (FOLDER.equals(meta.optString("mimeType")) ? !f.mkdir() : !f.createNewFile()) {
                    return error(Response.Status.CONFLICT, "not created");
                }
                return json(Response.Status.OK, item(f).toString());
            }
            String[] rest = uri.startsWith("/drive/v2/files/") ? uri.substring(16).split("/") : new String[]{""};
            File f = fileOf(rest[0]);
            if (f == null || !f.exists()) {
                return error(rest[0].isEmpty() ? Response.Status.BAD_REQUEST : Response.Status.NOT_FOUND,
                        "unknown " + method + " " + uri);
            }
            if (rest.length == 2 && rest[1].equals("copy") && method.equals("POST")) {
                JSONObject meta = meta(s);
                File copy = new File(parentOf(meta, f.getParentFile()), meta.optString("title", f.getName()));
                Files.copy(f.toPath(), copy.toPath());
                return json(Response.Status.OK, item(copy).toString());
            }
            switch (method) {
                case "GET":
                    return "media".equals(q.get("alt")) ? content(s, f) : json(Response.Status.OK, item(f).toString());
                case "DELETE":
                    delete(f);
                    return newFixedLengthResponse(Response.Status.NO_CONTENT, null, "");
                case "PATCH": {
                    JSONObject meta = meta(s);
                    // removeParents is never read and addParents is taken as a single id, so the
                    // item simply moves to that folder. Drive can keep an item in several parents
                    // at once.
                    File dir = q.get("addParents") != null ? fileOf(q.get("addParents")) : f.getParentFile();
                    File moved = new File(dir, meta.optString("title", f.getName()));
                    if (moved.exists() || !f.renameTo(moved)) {
                        return error(Response.Status.CONFLICT, "not moved");
                    }
                    return json(Response.Status.OK, item(moved).toString());
                }
                default:
                    return error(Response.Status.BAD_REQUEST, "unknown " + method + " " + uri);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Resumable upload: the first request (metadata) opens a session at the Location answered; each
     * PUT there adds its bytes ("Content-Range: bytes a-b/total"); the one that completes total makes
     * the file, the others answer 308 with the Range received so far.
     */
    private Response upload(IHTTPSession s, Map<String, String> q) throws IOException, JSONException {
        String id = q.get("upload_id");
        // Any request without upload_id is taken as the start of a resumable upload, whatever
        // uploadType says. Multipart or media uploads sent in one request are not served as Drive
        // serves them.
        if (id == null) {
            JSONObject meta = meta(s);
            id = UUID.randomUUID().toString();
            uploadTargets.put(id, new File(parentOf(meta, null), meta.getString("title")));
            uploadData.put(id, new ByteArrayOutputStream());
            Response r = newFixedLengthResponse(Response.Status.OK, null, "");
            r.addHeader("Location", getAddress() + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            return r;
        }
        ByteArrayOutputStream data = uploadData.get(id);
        if (data == null) {
            return error(Response.Status.NOT_FOUND, "no upload " + id);
        }
        data.write(body(s));
        String range = String.valueOf(s.getHeaders().get("content-range"));
        if (data.size() < Long.parseLong(range.substring(range.lastIndexOf('/') + 1))) {
            Response r = newFixedLengthResponse(RESUME_INCOMPLETE, null, "");
            r.addHeader("Range", "bytes=0-" + (data.size() - 1));
            return r;
        }
        File f = uploadTargets.remove(id);
        uploadData.remove(id);
        try (FileOutputStream out = new FileOutputStream(f)) {
            data.writeTo(out);
        }
        return json(Response.Status.OK, item(f).toString());
    }

    private static JSONObject meta(IHTTPSession s) throws IOException, JSONException {
        byte[] body = body(s);
        return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
    }

    /** The folder of metadata's first parent, else otherwise. */
    private File parentOf(JSONObject meta, File otherwise) throws IOException, JSONException {
        JSONArray parents = meta.optJSONArray("parents");
        File dir = parents == null || parents.length() == 0 ? otherwise : fileOf(parents.getJSONObject(0).getString("id"));
        if (dir == null || !dir.isDirectory()) {
            throw new IOException("no parent folder");
        }
        return dir;
    }

    private File fileOf(String id) throws IOException {
        if (id.isEmpty()) {
            return null;
        } else if (id.equals("root")) {
            return root.getCanonicalFile();
        }
        try {
            return file(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String idOf(File f) throws IOException {
        String path = f.getCanonicalPath().substring(root.getCanonicalPath().length());
        // The id is the encoded path, so renaming or moving an item gives it a new id, unlike
        // Drive, whose ids stay with the file.
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject item(File f) throws IOException, JSONException {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String type = f.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(f.getName());
        // Every item reports trashed and restricted as false and editable as true, where Drive
        // reports each file's real state.
        JSONObject item = new JSONObject().put("id", idOf(f)).put("title", f.getName())
                .put("mimeType", type == null ? "application/octet-stream" : type)
                .put("modifiedDate", date.format(new Date(f.lastModified())))
                .put("labels", new JSONObject().put("restricted", false).put("trashed", false))
                .put("editable", true)
                .put("parents", new JSONArray().put(new JSONObject().put("id", idOf(f.getParentFile()))));
        if (f.isFile()) {
            item.put("fileSize", String.valueOf(f.length()));
        }
        return item;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
