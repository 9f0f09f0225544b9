/*
 * Stand-in for the Dropbox API v2 servers (api.dropboxapi.com RPC endpoints with JSON bodies,
 * content.dropboxapi.com download/upload with the "Dropbox-API-Arg" header, and the OAuth authorize
 * address the web sign-in posts to), serving a folder on disk as the signed-in account's Dropbox.
 * Paths are matched without case, as Dropbox does; failures come as 409 with Dropbox's error JSON.
 * Listings come in small pages (list_folder/continue). Only the requests the Dropbox handler sends.
 */
package web.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer extends ApiServer {
    /**
     * Listings come two entries per page and the limit argument is not read, so
     * list_folder/continue is needed even for small folders. Dropbox returns far more per call.
     */
    static final int PAGE = 2;

    public DropboxServer(File root) throws IOException {
        super(root, "/oauth2/authorize");
    }

    @Override
    protected Response serve(IHTTPSession session, String account) throws IOException {
        try {
            String endpoint = session.getUri().substring(1);
            String header = session.getHeaders().get("dropbox-api-arg");
            byte[] body = body(session);
            JSONObject arg = header != null ? new JSONObject(header)
                    : body.length == 0 || body[0] != '{' ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            File f = find(arg.optString("path", arg.optString("from_path")));
            File to = find(arg.optString("to_path"));
            switch (endpoint) {
                case "2/users/get_current_account":
                    String id = String.format("dbid:%-35s", account).replace(' ', '_');
                    return ok(new JSONObject().put("account_id", id.substring(0, 40)).put("email", account)
                            .put("name", new JSONObject().put("given_name", account).put("surname", "").put("familiar_name", account)
                                    .put("display_name", account).put("abbreviated_name", account.substring(0, 1)))
                            .put("email_verified", true).put("disabled", false).put("locale", "en").put("referral_link", "")
                            .put("is_paired", false).put("account_type", tag("basic"))
                            .put("root_info", tag("user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
                case "2/users/get_space_usage":
                    return ok(new JSONObject().put("used", root.getTotalSpace() - root.getUsableSpace())
                            .put("allocation", tag("individual").put("allocated", root.getTotalSpace())));
                case "2/files/get_metadata":
                    return f == null || !f.exists() ? failure("path", "not_found") : ok(metadata(f));
                case "2/files/list_folder":
                    // The recursive argument is not read, so only the folder's direct children are
                    // listed. Dropbox lists the whole subtree when recursive is true.
                    return f == null || !f.isDirectory() ? failure("path", "not_found") : page(f, 0);
                case "2/files/list_folder/continue":
                    String cursor = arg.getString("cursor");
                    int at = cursor.indexOf(':');
                    return page(find(cursor.substring(at + 1)), Integer.parseInt(cursor.substring(0, at)));
                case "2/files/download":
                    if (f == null || !f.isFile()) return failure("path", "not_found");
                    Response r = content(session, f);
                    r.addHeader("Dropbox-API-Result", metadata(f).toString());
                    return r;
                case "2/files/upload":
                    // An existing file always gives a conflict here, whatever the mode argument
                    // says. Dropbox replaces the file under mode overwrite.
                    if (f == null || f.exists()) return failure("path", "conflict");
                    f.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(body);
                    }
                    if (arg.has("client_modified")) f.setLastModified(date().parse(arg.getString("client_modified")).getTime());
                    return ok(metadata(f));
                case "2/files/create_folder_v2":
                    if (f == null || f.exists()) return failure("path", "conflict");
                    f.mkdirs();
                    return ok(new JSONObject().put("metadata", metadata(f)));
                case "2/files/delete_v2":
                    if (f == null || !f.exists() || f.equals(root)) return failure("path_lookup", "not_found");
                    JSONObject deleted = metadata(f);
                    delete(f);
                    return ok(new JSONObject().put("metadata", deleted));
                case "2/files/move_v2":
                case "2/files/copy_v2":
                    if (f == null || !f.exists()) return failure("from_lookup", "not_found");
                    if (to == null || to.exists()) return failure("to", "conflict");
                    to.getParentFile().mkdirs();
                    if (endpoint.equals("2/files/copy_v2")) copy(f, to); else if (!f.renameTo(to)) throw new IOException("move failed");
                    return ok(new JSONObject().put("metadata", metadata(to)));
                default:
                    return error(Response.Status.BAD_REQUEST, "unknown request " + endpoint);
            }
        } catch (JSONException | java.text.ParseException e) {
            return error(Response.Status.BAD_REQUEST, e.toString());
        }
    }

    /**
     * The file at a Dropbox path ("" is the root), each name matched without case against what the
     * folder holds (a missing name keeps its case); null for a path outside the folder.
     */
    private File find(String path) throws IOException {
        File f = root;
        for (String name : path.split("/")) {
            String[] names = f.list();
            String match = name;
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) match = names[i];
            }
            f = name.isEmpty() ? f : new File(f, match);
        }
        return file(f.getPath().substring(root.getPath().length()));
    }

    private Response page(File dir, int start) throws JSONException, IOException {
        String[] names = dir.list();
        Arrays.sort(names);
        JSONArray entries = new JSONArray();
        for (int i = start; i < names.length && i < start + PAGE; i++) {
            entries.put(metadata(new File(dir, names[i])));
        }
        return ok(new JSONObject().put("entries", entries).put("has_more", start + PAGE < names.length)
                .put("cursor", (start + PAGE) + ":" + relative(dir)));
    }

    private String relative(File f) throws IOException {
        return f.getCanonicalPath().substring(root.getCanonicalPath().length());
    }

    private JSONObject metadata(File f) throws JSONException, IOException {
        String path = relative(f);
        // The id is built from the lowercased path, so it changes when the item is moved or
        // renamed. Dropbox ids stay with the item.
        JSONObject m = tag(f.isDirectory() ? "folder" : "file").put("name", f.getName()).put("id", "id:" + path.toLowerCase(Locale.ROOT))
                .put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
        if (f.isFile()) {
            String modified = date().format(new Date(f.lastModified()));
            m.put("size", f.length()).put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format("%09x", f.lastModified()));
        }
        return m;
    }

    private static SimpleDateFormat date() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    private static Response ok(JSONObject json) {
        return json(Response.Status.OK, json.toString());
    }

    /** Dropbox's endpoint error: 409 {"error_summary", "error": {".tag": part, part: {".tag": reason}}}. */
    private static Response failure(String part, String reason) throws JSONException {
        JSONObject detail = tag(reason);
        if (reason.equals("conflict")) detail.put("conflict", tag("file"));
        return json(Response.Status.CONFLICT, new JSONObject().put("error_summary", part + "/" + reason + "/")
                .put("error", tag(part).put(part, detail)).toString());
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        Files.delete(f.toPath());
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
