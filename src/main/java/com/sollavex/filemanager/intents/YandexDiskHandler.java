package com.sollavex.filemanager.intents;

import android.content.Context;
import android.net.Uri;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Yandex Disk handler over the disk's REST API ("Authorization: OAuth token"); the account signs in
 * through the provider's web sign-in. Contents are read and written through the download / upload
 * addresses the API hands out. Accounts are kept in "YandexPrefs".
 */
public class YandexDiskHandler extends CloudFileSystem {
    static final String API = "https://cloud-api.yandex.net/v1/disk";
    static AccountStore instance;

    private final OkHttpClient http = new OkHttpClient();
    private String token;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    protected String getSignInUrl() {
        return "https://oauth.yandex.com/authorize";
    }

    @Override
    protected void open(String token) throws Exception {
        this.token = token;
        get(address(API + "/"), "disk");
    }

    /** Sends a request; the successful response (the caller closes it). */
    private Response send(String method, String url, RequestBody body, String range, String what) throws FileSystemException {
        return send(http, "OAuth " + token, method, url, body, range, what);
    }

    /** GET of an API address as JSON; null for 404. */
    private JSONObject get(String url, String what) throws FileSystemException {
        try (Response response = send("GET", url, null, null, what)) {
            return new JSONObject(response.body().string());
        } catch (GeneralException e) {
            return null;
        } catch (IOException | JSONException e) {
            throw mapStatus(what, 0, e);
        }
    }

    /** An API address about a path of the disk (resources, resources/upload ...) with more query fields. */
    private String api(String call, String path, String query) {
        return address(API + "/" + call + "?path=" + Uri.encode("disk:" + path, "/") + query);
    }

    private void call(String method, String call, FileObject file, String query, String what) throws FileSystemException {
        send(method, api(call, file.getPath(), query), RequestBody.create(null, new byte[0]), null, what).close();
    }

    private JSONObject resource(String path, String what) throws FileSystemException {
        return get(api("resources", path, "&limit=10000"), what);
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        return new YandexDiskFile(this, path, resource(path, "yandex getFile"));
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        JSONObject folder = resource(dir.getPath(), "yandex listFiles");
        if (folder == null) {
            throw new FileSystemException("no folder " + dir.getPath());
        }
        List<FileObject> children = new ArrayList<>();
        JSONArray items = folder.optJSONObject("_embedded").optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            children.add(new YandexDiskFile(this, PathUtils.combinePath(dir.getPath(), item.optString("name")), item));
        }
        return children;
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        JSONObject link = get(api("resources/download", file.getPath(), ""), "yandex openInputStream");
        if (link == null) {
            throw new GeneralException();
        }
        return send("GET", link.optString("href"), null, offset > 0 ? "bytes=" + offset + "-" : null, "yandex openInputStream").body().byteStream();
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancel, ProgressListener progress) throws FileSystemException, PlainException {
        JSONObject link = get(api("resources/upload", file.getPath(), "&overwrite=false"), "yandex writeFile");
        if (link == null) {
            throw new GeneralException();
        }
        try {
            send("PUT", link.optString("href"), new SourceRequestBody(source, size, cancel, progress), null, "yandex writeFile").close();
        } catch (FileSystemException e) {
            if (cancel != null && cancel.isCancelled()) {
                throw new PlainException();
            }
            throw e;
        }
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        call("POST", "resources/copy", dst, "&from=" + Uri.encode("disk:" + src.getPath(), "/"), "yandex copyFile");
    }

    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        call("POST", "resources/move", dst, "&from=" + Uri.encode("disk:" + src.getPath(), "/"), "yandex moveFile");
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        call("DELETE", "resources", file, "&permanently=true", "yandex deleteFile");
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        deleteFile(dir);
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        try {
            call("PUT", "resources", dir, "", "yandex createDirectory");
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        JSONObject disk = get(address(API + "/"), "yandex space");
        long total = disk.optLong("total_space");
        return new ByteRange(total, disk.optLong("used_space"), 0);
    }

    @Override
    public boolean supportsDirectoryMove() {
        return true;
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.YANDEX, "YandexPrefs", "https://cloud-api.yandex.net");
        }
    }
}
