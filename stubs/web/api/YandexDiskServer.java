/*
 * Stand-in for the Yandex Disk REST API server (cloud-api.yandex.net/v1/disk, and the OAuth
 * authorize address the web sign-in posts to), serving a folder on disk as the signed-in account's
 * disk ("disk:/..." paths). Only the requests the handler sends.
 */
package web.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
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
            if (uri.equals("/v1/disk/resources") && session.getMethod() == Method.GET) {
                if (f == null || !f.exists()) {
                    return error(Response.Status.NOT_FOUND, "DiskNotFoundError");
                }
                JSONObject r = resource(f);
                if (f.isDirectory()) {
                    JSONArray items = new JSONArray();
                    File[] children = f.listFiles();
                    for (File child : children) {
                        items.put(resource(child));
                    }
                    r.put("_embedded", new JSONObject().put("items", items).put("total", children.length));
                }
                return json(Response.Status.OK, r.toString());
            }
            return error(Response.Status.BAD_REQUEST, "unknown request " + session.getMethod() + " " + uri);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject resource(File f) throws org.json.JSONException, IOException {
        String path = f.getCanonicalPath().substring(root.getCanonicalPath().length());
        JSONObject r = new JSONObject().put("name", f.getName()).put("path", "disk:" + (path.isEmpty() ? "/" : path))
                .put("type", f.isDirectory() ? "dir" : "file")
                .put("modified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(f.lastModified())));
        if (f.isFile()) {
            r.put("size", f.length());
        }
        return r;
    }
}
