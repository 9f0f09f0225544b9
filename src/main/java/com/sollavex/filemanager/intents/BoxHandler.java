/*
 * Implements the cloud file system's operations over Box's HTTP API with OkHttp. open stores the
 * bearer token and checks it with a user lookup, and every later request goes through send, which
 * adds that token. JSON answers are read by json(Response), which also closes the response. A path
 * becomes an item by listing each parent folder from the root down. Create, copy and move send a
 * name plus parent id built by place, and accounts come from a store created once and shared
 * statically.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;

import com.box.androidsdk.content.models.BoxItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Box handler over the Box API 2.0 ("Authorization: Bearer token"; uploads go to the upload host);
 * the account signs in through the provider's web sign-in. Items are found by id: "/" is folder "0",
 * other paths are looked up by name, folder by folder. Accounts are kept in "BoxPrefs".
 */
public class BoxHandler extends CloudFileSystem {
    /**
     * Base for metadata, folder and user requests; file bodies go up to UPLOAD instead.
     */
    static final String API = "https://api.box.com/2.0";
    static final String UPLOAD = "https://upload.box.com/api/2.0";
    /**
     * Query part appended to every folder listing so that each returned entry carries the fields
     * BoxItem.fromJson reads.
     */
    static final String FIELDS = "fields=type,id,name,size,modified_at,content_modified_at,item_status,parent,permissions";
    /**
     * Created lazily by getInstance and then returned on every call.
     */
    static AccountStore instance;

    private final OkHttpClient http = new OkHttpClient();
    /**
     * Set by open; each request built by send sends it, so open must run before any other
     * operation.
     */
    private String token;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the store does not keep the caller's context
            // alive.
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    protected String getSignInUrl() {
        return "https://account.box.com/api/oauth2/authorize";
    }

    @Override
    protected void open(String token) throws Exception {
        this.token = token;
        // The answer is parsed only so that a bad token or unreachable server fails here rather
        // than on the first file operation.
        json(send("GET", API + "/users/me", null, null, "box connect"));
    }

    /** Sends a request to a provider address; the successful response (the caller closes it). */
    private Response send(String method, String url, RequestBody body, String range, String what) throws FileSystemException {
        // The Bearer header, range and error label are all passed on together in this one call.
        return send(http, "Bearer " + token, method, address(url), body, range, what);
    }

    private static JsonObject json(Response response) throws FileSystemException {
        // try-with-resources closes the response even when parsing fails, so callers of
        // json(Response) never close it themselves.
        try (Response r = response) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // Malformed JSON or a non-object body arrives as a RuntimeException and is reported
            // here with status 0.
            throw mapStatus("box answer", 0, new IOException(e));
        }
    }

    private static RequestBody json(JsonObject json) {
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    /** {"name": name, "parent": {"id": parent's id}} of an entry that is to be. */
    private static JsonObject place(FileObject file) {
        // Works only for a BoxEntry, because the parent id comes from it; the body names where the
        // entry is to be, not where it is.
        JsonObject parent = new JsonObject();
        parent.addProperty("id", ((BoxEntry) file).getParentId());
        JsonObject place = new JsonObject();
        place.addProperty("name", file.getName());
        place.add("parent", parent);
        return place;
    }

    /**
     * Folders and files live under different API paths, so isDirectory decides the address.
     */
    private static String item(FileObject file) {
        return (file.isDirectory() ? API + "/folders/" : API + "/files/") + file.getId();
    }

    /**
     * Resolves one level per recursion: for "/a/b", "/" is the root, then the root is listed to
     * find "a", then "a" is listed to find "b". Each level costs one full folder listing. When
     * nothing matches, or the parent does not exist or is not a folder, an entry is returned that
     * carries the parent and path but no item.
     */
    @Override
    public FileObject getFile(String path) throws FileSystemException {
        if ("/".equals(path)) {
            return new BoxEntry(this, path);
        }
        BoxEntry parent = (BoxEntry) getFile(PathUtils.getParentPath(path));
        if (parent.exists() && parent.isDirectory()) {
            for (FileObject child : listFiles(parent)) {
                if (child.getName().equals(PathUtils.getFileName(path))) {
                    return child;
                }
            }
        }
        return new BoxEntry(this, parent, path);
    }

    /**
     * Pages by offset, using the number of children collected so far. With total_count 2500,
     * offsets 0, 1000 and 2000 are requested, and the loop ends once 2500 children are held. An
     * empty page also ends the loop, even if fewer than total_count have arrived.
     */
    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        List<FileObject> children = new ArrayList<>();
        JsonArray entries;
        int total;
        do {
            JsonObject page = json(send("GET", API + "/folders/" + dir.getId() + "/items?limit=1000&offset="
                    + children.size() + "&" + FIELDS, null, null, "box listFiles"));
            entries = page.getAsJsonArray("entries");
            total = page.get("total_count").getAsInt();
            for (int i = 0; i < entries.size(); i++) {
                BoxItem item = BoxItem.fromJson(entries.get(i).getAsJsonObject());
                children.add(new BoxEntry(this, dir.getId(), item, PathUtils.combinePath(dir.getPath(), item.getName())));
            }
        } while (entries.size() > 0 && children.size() < total);
        return children;
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        // A Range header goes out only for a positive offset. The response stays open, so the
        // caller must close the returned stream.
        return send("GET", API + "/files/" + file.getId() + "/content", null, offset > 0 ? "bytes=" + offset + "-" : null,
                "box openInputStream").body().byteStream();
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancel, ProgressListener progress) throws FileSystemException, PlainException {
        // The attributes part carries name and parent id and comes before the file part. The file
        // part streams from source through SourceRequestBody, which receives cancel and progress.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("attributes", place(file).toString())
                .addFormDataPart("file", file.getName(), new SourceRequestBody(source, size, cancel, progress)).build();
        try {
            send("POST", UPLOAD + "/files/content", body, null, "box writeFile").close();
        } catch (FileSystemException e) {
            // A failure that happens while cancellation is set is reported as PlainException
            // rather than as the server error.
            if (cancel != null && cancel.isCancelled()) {
                throw new PlainException();
            }
            throw e;
        }
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancel, ProgressListener progress) throws FileSystemException {
        // Copies to dst's name and parent folder in one request; cancel and progress are not used.
        send("POST", item(src) + "/copy", json(place(dst)), null, "box copyFile").close();
    }

    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancel, ProgressListener progress) throws FileSystemException {
        // A PUT on the source item with a new name and parent both renames and moves it.
        send("PUT", item(src), json(place(dst)), null, "box moveFile").close();
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        send("DELETE", item(file), null, null, "box deleteFile").close();
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        // recursive=true lets a folder be deleted together with its contents.
        send("DELETE", item(dir) + "?recursive=true", null, null, "box deleteRecursively").close();
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        try {
            // Any failure, including an existing name, yields false and the cause is dropped.
            send("POST", API + "/folders", json(place(dir)), null, "box createDirectory").close();
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        JsonObject user = json(send("GET", API + "/users/me", null, null, "box space"));
        long total = user.get("space_amount").getAsLong();
        // Built from space_amount and space_used, with 0 passed as the third value.
        return new ByteRange(total, user.get("space_used").getAsLong(), 0);
    }

    @Override
    public boolean supportsDirectoryMove() {
        return true;
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.BOX, "BoxPrefs", "https://api.box.com");
        }
    }
}
