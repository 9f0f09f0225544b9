/*
 * Stand-in for the Yandex Disk REST API server (cloud-api.yandex.net/v1/disk, and the OAuth
 * authorize address the web sign-in posts to), serving a folder on disk as the signed-in account's
 * disk ("disk:/..." paths); the download and upload addresses it hands out are its own (/content).
 * Only the requests the handler sends.
 */
package web.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YandexDiskServer extends ApiServer {
    public YandexDiskServer(File root) throws IOException {
        super(root, "/authorize");
    }

    @Override
    protected Response serve(IHTTPSession session, String account) throws IOException {
        try {
            String uri = session.getUri();
            if (uri.equals("/v1/disk/") && session.getMethod() == Method.GET) {
                return json(Response.Status.OK, new JSONObject().put("total_space", root.getTotalSpace())
                        .put("used_space", root.getTotalSpace() - root.getUsableSpace())
                        .put("user", new JSONObject().put("login", account).put("display_name", account)).toString());
            }
            String path = session.getParms().get("path");
            File f = path == null || !path.startsWith("disk:") ? null : file(path.substring(5));
            String from = session.getParms().get("from");
            File source = from == null || !from.startsWith("disk:") ? null : file(from.substring(5));
            Method method = session.getMethod();
            if (f == null) {
                return error(Response.Status.NOT_FOUND, "DiskNotFoundError");
            }
            if (uri.equals("/v1/disk/resources") && method == Method.GET) {
                if (!f.exists()) {
                    return error(Response.Status.NOT_FOUND, "DiskNotFoundError");
                }
                JSONObject r = resource(f);
                if (f.isDirectory()) {
                    JSONArray items = new JSONArray();
                    File[] children = f.listFiles();
                    // Every child is listed, and limit and offset are ignored, unlike Yandex Disk,
                    // which returns 20 items by default.
                    for (File child : children) {
                        items.put(resource(child));
                    }
                    r.put("_embedded", new JSONObject().put("items", items).put("total", children.length));
                }
                return json(Response.Status.OK, r.toString());
            }
            // Contents go through addresses handed out here, on this server: /content?path=
            if (uri.equals("/v1/disk/resources/download") && method == Method.GET) {
                return f.isFile() ? link(Response.Status.OK, "/content", f, "GET") : error(Response.Status.NOT_FOUND, "DiskNotFoundError");
            }
            if (uri.equals("/content") && method == Method.GET && f.isFile()) {
                return content(session, f);
            }
            boolean placeFree = !f.exists() && f.getParentFile().isDirectory();
            if (uri.equals("/v1/disk/resources/upload") && method == Method.GET) {
                return placeFree ? link(Response.Status.OK, "/content", f, "PUT") : error(Response.Status.CONFLICT, "DiskResourceAlreadyExistsError");
            }
            if (uri.equals("/content") && method == Method.PUT && placeFree) {
                Files.write(f.toPath(), body(session));
                return json(Response.Status.CREATED, "{}");
            }
            if (uri.equals("/v1/disk/resources") && method == Method.PUT) {
                return placeFree && f.mkdir() ? link(Response.Status.CREATED, "/v1/disk/resources", f, "GET") : error(Response.Status.CONFLICT, "DiskPathPointsToExistentDirectoryError");
            }
            if (uri.equals("/v1/disk/resources") && method == Method.DELETE) {
                if (!f.exists()) {
                    return error(Response.Status.NOT_FOUND, "DiskNotFoundError");
                }
                // This removes the item for good and answers 204, ignoring permanently. Yandex
                // Disk moves items to the trash by default and may answer 202 with an operation
                // link for non-empty folders.
                delete(f);
                return newFixedLengthResponse(Response.Status.NO_CONTENT, null, "");
            }
            if ((uri.equals("/v1/disk/resources/move") || uri.equals("/v1/disk/resources/copy")) && method == Method.POST) {
                if (source == null || !source.exists()) {
                    return error(Response.Status.NOT_FOUND, "DiskNotFoundError");
                }
                // The overwrite parameter is ignored, so an existing target is always a conflict,
                // whereas Yandex Disk replaces the target when overwrite=true.
                if (!placeFree) {
                    return error(Response.Status.CONFLICT, "DiskResourceAlreadyExistsError");
                }
                if (uri.endsWith("move")) {
                    Files.move(source.toPath(), f.toPath());
                } else {
                    Files.copy(source.toPath(), f.toPath());
                }
                // This always answers 201 after a synchronous move or copy, where Yandex Disk may
                // answer 202 with an operation link instead.
                return link(Response.Status.CREATED, "/v1/disk/resources", f, "GET");
            }
            return error(Response.Status.BAD_REQUEST, "unknown request " + session.getMethod() + " " + uri);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** {"href": this server's address uri?path=disk:/..} for f. */
    private Response link(Response.Status status, String uri, File f, String method) throws IOException {
        String href = getAddress() + uri + "?path=" + URLEncoder.encode("disk:" + relative(f), "UTF-8");
        return json(status, "{\"href\":\"" + href + "\",\"method\":\"" + method + "\",\"templated\":false}");
    }

    private String relative(File f) throws IOException {
        String path = f.getCanonicalPath().substring(root.getCanonicalPath().length());
        return path.isEmpty() ? "/" : path;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    private JSONObject resource(File f) throws org.json.JSONException, IOException {
        JSONObject r = new JSONObject().put("name", f.getName()).put("path", "disk:" + relative(f))
                .put("type", f.isDirectory() ? "dir" : "file")
                .put("modified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(f.lastModified())));
        if (f.isFile()) {
            r.put("size", f.length());
        }
        return r;
    }
}
