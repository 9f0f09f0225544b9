package com.sollavex.filemanager.intents;

import android.content.Context;
import android.net.Uri;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.NetworkException;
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
import okhttp3.Request;
import okhttp3.Response;

/**
 * Yandex Disk handler over the disk's REST API ("Authorization: OAuth token"); the account signs in
 * through the provider's web sign-in. Accounts are kept in "YandexPrefs". Listing and the account's
 * space so far; changes are not sent yet.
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

    /** GET of an API address as JSON; null for 404. */
    private JSONObject get(String url, String what) throws FileSystemException {
        Request request = new Request.Builder().url(url).header("Authorization", "OAuth " + token).build();
        try (Response response = http.newCall(request).execute()) {
            if (response.code() == 404) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw mapStatus(what, response.code(), new IOException(what + ": HTTP " + response.code()));
            }
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            throw mapStatus(what, 0, e);
        }
    }

    private JSONObject resource(String path, String what) throws FileSystemException {
        return get(address(API + "/resources?limit=10000&path=" + Uri.encode("disk:" + path, "/")), what);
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

    private FileSystemException notSent() {
        return new NetworkException(getLocation() + ": not sent");
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        throw notSent();
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        throw notSent();
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        throw notSent();
    }

    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        throw notSent();
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        throw notSent();
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        throw notSent();
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        return false;
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.YANDEX, "YandexPrefs", "https://cloud-api.yandex.net");
        }
    }
}
