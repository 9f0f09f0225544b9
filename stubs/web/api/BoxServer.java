/*
 * Stand-in for the Box API 2.0 servers (api.box.com/2.0, the upload host's /api/2.0/files/content,
 * and the OAuth authorize address the web sign-in posts to), serving a folder on disk as the
 * signed-in account's files: folder "0" is the folder itself; other items get ids as they are first
 * seen, which follow them when they are moved. Only the requests the Box handler sends.
 */
package web.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BoxServer extends ApiServer {
    /** Item paths (relative to root) by id; "0" is the root. */
    private final List<String> paths = new ArrayList<>(Arrays.asList(""));

    public BoxServer(File root) throws IOException {
        super(root, "/api/oauth2/authorize");
    }

    @Override
    protected synchronized Response serve(IHTTPSession session, String account) throws IOException {
        String uri = session.getUri();
        Method method = session.getMethod();
        if (uri.equals("/2.0/users/me")) {
            JsonObject user = new JsonObject();
            user.addProperty("type", "user");
            user.addProperty("name", account);
            user.addProperty("login", account);
            user.addProperty("space_amount", root.getTotalSpace());
            user.addProperty("space_used", root.getTotalSpace() - root.getUsableSpace());
            return json(Response.Status.OK, user.toString());
        }
        if (uri.equals("/api/2.0/files/content") && method == Method.POST) {
            Map<String, String> files = new HashMap<>();
            try {
                session.parseBody(files);
            } catch (ResponseException e) {
                return error(Response.Status.BAD_REQUEST, e.getMessage());
            }
            JsonObject attributes = JsonParser.parseString(session.getParms().get("attributes")).getAsJsonObject();
            File target = place(attributes, null);
            if (target == null || target.exists()) {
                return conflict(target);
            }
            Files.copy(Paths.get(files.get("file")), target.toPath());
            JsonObject page = new JsonObject();
            page.addProperty("total_count", 1);
            page.add("entries", entries(Arrays.asList(target)));
            return json(Response.Status.CREATED, page.toString());
        }
        if (uri.equals("/2.0/folders") && method == Method.POST) {
            File target = place(request(session), null);
            return target == null || !target.mkdir() ? conflict(target) : json(Response.Status.CREATED, item(target).toString());
        }
        // /2.0/{files|folders}/{id}[/items|/content|/copy]
        String[] parts = uri.split("/");
        File f = parts.length < 4 ? null : byId(parts[3]);
        if (f == null || !f.exists() || f.isDirectory() != parts[2].equals("folders")) {
            return error(Response.Status.NOT_FOUND, "not_found");
        }
        String call = parts.length > 4 ? parts[4] : "";
        if (call.equals("items") && method == Method.GET && f.isDirectory()) {
            File[] children = f.listFiles();
            Arrays.sort(children);
            int offset = Integer.parseInt(session.getParms().getOrDefault("offset", "0"));
            int end = Math.min(children.length, offset + Integer.parseInt(session.getParms().getOrDefault("limit", "100")));
            JsonObject page = new JsonObject();
            page.addProperty("total_count", children.length);
            page.add("entries", entries(Arrays.asList(children).subList(Math.min(offset, end), end)));
            return json(Response.Status.OK, page.toString());
        }
        if (call.equals("content") && method == Method.GET) {
            return content(session, f);
        }
        // Only files are copied here, so a copy request for a folder id falls through to the 400
        // at the end. Box also copies folders through POST /2.0/folders/{id}/copy.
        if (call.equals("copy") && method == Method.POST && f.isFile()) {
            File target = place(request(session), f);
            if (target == null || target.exists()) {
                return conflict(target);
            }
            Files.copy(f.toPath(), target.toPath());
            return json(Response.Status.CREATED, item(target).toString());
        }
        if (call.isEmpty() && method == Method.PUT) {
            File target = place(request(session), f);
            if (target == null || target.exists()) {
                return conflict(target);
            }
            String from = relative(f);
            Files.move(f.toPath(), target.toPath());
            String to = relative(target);
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i).equals(from) || paths.get(i).startsWith(from + "/")) {
                    paths.set(i, to + paths.get(i).substring(from.length()));
                }
            }
            return json(Response.Status.OK, item(target).toString());
        }
        if (call.isEmpty() && method == Method.DELETE && !relative(f).isEmpty()) {
            if (f.list() != null && f.list().length > 0 && !"true".equals(session.getParms().get("recursive"))) {
                return error(Response.Status.BAD_REQUEST, "folder_not_empty");
            }
            YandexDiskServer.delete(f);
            return newFixedLengthResponse(Response.Status.NO_CONTENT, null, "");
        }
        return error(Response.Status.BAD_REQUEST, "unknown request " + method + " " + uri);
    }

    private static JsonObject request(IHTTPSession session) throws IOException {
        return JsonParser.parseString(new String(body(session), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Response conflict(File target) {
        return target == null ? error(Response.Status.NOT_FOUND, "not_found") : error(Response.Status.CONFLICT, "item_name_in_use");
    }

    /** Where {"name", "parent": {"id"}} puts an item (an omitted one keeps the item's own); null without such a folder. */
    private File place(JsonObject attributes, File item) throws IOException {
        File folder = attributes.has("parent") ? byId(attributes.getAsJsonObject("parent").get("id").getAsString())
                : item.getParentFile();
        String name = attributes.has("name") ? attributes.get("name").getAsString() : item.getName();
        return folder == null || !folder.isDirectory() || name.contains("/") ? null : new File(folder, name);
    }

    private String relative(File f) throws IOException {
        return f.getCanonicalPath().substring(root.getCanonicalPath().length());
    }

    /**
     * Ids are positions in this server's list, handed out as paths are first met. A new item later
     * placed at a path already seen gets that path's old id, while Box gives every new item its
     * own id.
     */
    private String id(File f) throws IOException {
        String path = relative(f);
        if (!paths.contains(path)) {
            paths.add(path);
        }
        return String.valueOf(paths.indexOf(path));
    }

    private File byId(String id) throws IOException {
        try {
            return file(paths.get(Integer.parseInt(id)));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private JsonArray entries(List<File> files) throws IOException {
        JsonArray entries = new JsonArray();
        for (File f : files) {
            entries.add(item(f));
        }
        return entries;
    }

    private JsonObject item(File f) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("type", f.isDirectory() ? "folder" : "file");
        item.addProperty("id", id(f));
        item.addProperty("name", relative(f).isEmpty() ? "All Files" : f.getName());
        item.addProperty("size", f.isFile() ? f.length() : 0);
        // Both modified_at and content_modified_at take the file's last-modified time here, where
        // Box keeps the two apart.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(f.lastModified()));
        item.addProperty("modified_at", time);
        item.addProperty("content_modified_at", time);
        item.addProperty("item_status", "active");
        if (!relative(f).isEmpty()) {
            JsonObject parent = new JsonObject();
            parent.addProperty("type", "folder");
            parent.addProperty("id", id(f.getParentFile()));
            item.add("parent", parent);
        }
        JsonObject permissions = new JsonObject();
        // Every item grants all four permissions whatever the account, while Box reports what each
        // item really allows.
        for (String can : new String[]{"can_download", "can_upload", "can_rename", "can_delete"}) {
            permissions.addProperty(can, true);
        }
        item.add("permissions", permissions);
        return item;
    }
}
