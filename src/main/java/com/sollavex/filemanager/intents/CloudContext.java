/*
 * Implements the cloud file system on OneDrive through Microsoft Graph, sending every request
 * through the OneDrive SDK's HTTP provider. open must run first: it builds the client, stores the
 * Authorization header that request() attaches to every call, and reads the drive to learn its id
 * and owner name. Items are addressed by id once known and by drive path otherwise, and folder
 * listings follow nextLink pages. Uploads up to one chunk go as a single PUT, while larger ones
 * use an upload session fed chunk by chunk from one stream. Copies run in the background on the
 * service, so copyFile polls until the target appears.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.onedrive.sdk.concurrency.ChunkedUploadResponseHandler;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveServiceException;
import com.onedrive.sdk.extensions.ChunkedUploadResult;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.extensions.UploadSession;
import com.onedrive.sdk.http.BaseRequest;
import com.onedrive.sdk.http.DefaultHttpProvider;
import com.onedrive.sdk.http.HttpMethod;
import com.onedrive.sdk.options.HeaderOption;
import com.onedrive.sdk.options.Option;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.CancelException;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OneDrive handler over Microsoft Graph (the signed-in user's drive, "Authorization: Bearer token")
 * through the OneDrive SDK client: requests go out through OneDriveConnectionFactory, items come
 * back as CloudFileInfo, files larger than one chunk go up through an upload session in chunks
 * (ChunkUploader). The account signs in through the provider's web sign-in. Accounts are kept in
 * "OneDrivePrefs".
 */
public class CloudContext extends CloudFileSystem {
    static final String API = "https://graph.microsoft.com/v1.0/me";
    /** Upload chunk size: a multiple of 320 KiB, as upload sessions take them. */
    static final int CHUNK_SIZE = 5 * 320 * 1024;
    /**
     * Number of attempts ChunkUploader gets for each chunk.
     */
    static final int CHUNK_RETRIES = 3;
    static AccountStore instance;

    /**
     * client, headers and driveId stay null until open succeeds.
     */
    private OneDriveClient client;
    private List<Option> headers;
    private String driveId;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    protected String getSignInUrl() {
        return "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    }

    @Override
    protected void open(String token) throws Exception {
        DefaultHttpProvider http = new DefaultHttpProvider();
        http.setConnectionFactory(new OneDriveConnectionFactory(getContext()));
        // The service root is derived from API, so every URL below is built from
        // client.getServiceRoot().
        client = new OneDriveClient(address(API), http);
        // The same single-header list is handed to every request, so a new token takes effect only
        // through another open.
        headers = Collections.<Option>singletonList(new HeaderOption("Authorization", "Bearer " + token));
        JsonObject drive = send(request(HttpMethod.GET, client.getServiceRoot() + "/drive"), JsonObject.class, null, "onedrive drive");
        driveId = drive.get("id").getAsString();
        JsonObject owner = drive.getAsJsonObject("owner");
        // The account name is updated only when the drive reports an owner user with a display
        // name; otherwise the stored name is kept.
        if (owner != null && owner.getAsJsonObject("user") != null && owner.getAsJsonObject("user").has("displayName")) {
            getAccounts().setAccountName(getIndex(), owner.getAsJsonObject("user").get("displayName").getAsString());
        }
    }

    /**
     * Path under which items of a drive ("/drives/&lt;id&gt;/root", from an item's parent reference)
     * are shown: this account's own drive is the root, another drive keeps the drive reference
     * itself, so each drive keeps its own subtree.
     */
    public String resolveDrivePath(String drivePrefix) {
        // With driveId "abc", "/drives/abc/root" becomes "" and "/drives/xyz/root" is returned
        // unchanged; the comparison ignores case.
        return drivePrefix.equalsIgnoreCase("/drives/" + driveId + "/root") ? "" : drivePrefix;
    }

    private BaseRequest request(HttpMethod method, String url) {
        // The trailing {} makes an anonymous subclass, and null is passed for the request's
        // options.
        BaseRequest request = new BaseRequest(url, client, headers, null) {};
        request.setHttpMethod(method);
        return request;
    }

    private <T> T send(BaseRequest request, Class<T> type, Object body, String what) throws FileSystemException {
        try {
            // Only ClientException is translated; anything else the provider throws passes through
            // unchanged.
            return client.getHttpProvider().send(request, type, body, null);
        } catch (ClientException e) {
            throw error(what, e);
        }
    }

    private static FileSystemException error(String what, ClientException e) {
        // Only a service exception carries an HTTP status; other client errors are mapped with
        // status 0.
        return mapStatus(what, e instanceof OneDriveServiceException ? ((OneDriveServiceException) e).getResponseCode() : 0, e);
    }

    /** The item's address: by id once it is known, else by its path in the drive. */
    private String url(FileObject file) {
        // Only a CloudFileInfo that already holds a service item is addressed by id; every other
        // entry falls back to its path.
        if (file instanceof CloudFileInfo && ((CloudFileInfo) file).getCloudItem() != null) {
            return client.getServiceRoot() + "/drive/items/" + Uri.encode(file.getId());
        }
        return url(file.getPath());
    }

    private String url(String path) {
        // Slashes are left unencoded so that the path keeps its segments. For example, "/a b/c"
        // becomes "/drive/root:/a%20b/c:", and "/" becomes "/drive/root".
        return client.getServiceRoot() + (path.equals("/") ? "/drive/root" : "/drive/root:" + Uri.encode(path, "/") + ":");
    }

    private static JsonObject json(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        // Arguments come in name, value pairs. Each value is either a JsonElement, which is nested
        // as is, or a String, which becomes a primitive.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object v = namesAndValues[i + 1];
            o.add((String) namesAndValues[i], v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive((String) v));
        }
        return o;
    }

    /** One page of a folder's children. */
    private static class ItemPage {
        List<Item> value;
        /**
         * nextLink is absent on the last page, which ends the listing loop.
         */
        @SerializedName("@odata.nextLink")
        String nextLink;
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        try {
            return new CloudFileInfo(this, client.getHttpProvider().send(request(HttpMethod.GET, url(path)), Item.class, null, null));
        } catch (ClientException e) {
            // Only a 404 means "does not exist"; the caller then gets an entry holding just the
            // path, and every other failure is raised.
            if (e instanceof OneDriveServiceException && ((OneDriveServiceException) e).getResponseCode() == 404) {
                return new CloudFileInfo(this, path);
            }
            throw error("onedrive getFile", e);
        }
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        List<FileObject> children = new ArrayList<>();
        for (String url = url(dir) + "/children"; url != null; ) {
            ItemPage page = send(request(HttpMethod.GET, url), ItemPage.class, null, "onedrive listFiles");
            for (Item item : page.value) {
                children.add(new CloudFileInfo(this, item));
            }
            // The next page address goes through address() like the first one, and a null link
            // stops the loop.
            url = page.nextLink == null ? null : address(page.nextLink);
        }
        return children;
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        BaseRequest request = request(HttpMethod.GET, url(file) + "/content");
        if (offset > 0) {
            // Only a positive offset adds a Range header, so offset 0 fetches the whole file.
            request.addHeader("Range", "bytes=" + offset + "-");
        }
        return send(request, InputStream.class, null, "onedrive download");
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        // Only progress is forwarded; errors arrive as exceptions from send, so failure and
        // success do nothing.
        IProgressCallback<Item> callback = new IProgressCallback<Item>() {
            @Override
            public void failure(ClientException ex) {
            }

            @Override
            public void progress(long current, long max) {
                if (progress != null) {
                    progress.onProgress(current, max);
                }
            }

            @Override
            public void success(Item item) {
            }
        };
        // The target is always addressed by path, since the file may not exist yet.
        String target = url(file.getPath());
        UploadState.Session session = new UploadState.Session(source.openStream(), source);
        try {
            // Size 0 also takes this branch. The cast to int holds because size is at most
            // CHUNK_SIZE here.
            if (size <= CHUNK_SIZE) {
                client.getHttpProvider().send(request(HttpMethod.PUT, target + "/content"), Item.class,
                        new ChunkBody(session.stream, (int) size, cancelSignal, callback), null);
                return;
            }
            UploadSession upload = client.getHttpProvider().send(request(HttpMethod.POST, target + "/createUploadSession"),
                    UploadSession.class, json("item", json("@microsoft.graph.conflictBehavior", "replace")), null);
            ChunkedUploadResult result = null;
            // The session's address is its own key: chunks go without the account's token.
            for (long offset = 0; offset < size; offset += CHUNK_SIZE) {
                // Every chunk reads on from the one shared stream, so chunks must go in order. For
                // size 4,000,000, chunks start at 0, 1,638,400 and 3,276,800, and the last one
                // carries 723,200 bytes.
                result = new ChunkUploader(address(upload.uploadUrl), client, Collections.<Option>emptyList(), session, (int) Math.min(CHUNK_SIZE, size - offset),
                        cancelSignal, CHUNK_RETRIES, offset, size, callback).uploadWithRetry(new ChunkedUploadResponseHandler<>(Item.class));
                if (!result.chunkCompleted()) {
                    // A chunk that did not complete stops the upload with its error.
                    throw result.getError();
                }
            }
            // result is non-null here because size exceeds CHUNK_SIZE, so the loop ran at least
            // once; the last chunk's answer must report the whole upload as done.
            if (!result.uploadCompleted()) {
                throw new FileSystemException("onedrive upload incomplete: " + file.getPath());
            }
        } catch (ClientException e) {
            // A failure that happens while cancellation is set is reported as CancelException
            // rather than as the service error.
            if (cancelSignal != null && cancelSignal.isCancelled()) {
                throw new CancelException("onedrive upload cancelled");
            }
            throw error("onedrive writeFile", e);
        } finally {
            try {
                // Runs on success and failure alike, so the source stream opened above is always
                // closed.
                session.stream.close();
            } catch (IOException e) {
                // nothing more to read
            }
        }
    }

    /** The id of the folder an entry goes into. */
    private String parentId(FileObject file) throws FileSystemException {
        // Costs an extra lookup of the destination's parent folder by path.
        return getFile(file.getParentPath()).getId();
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        send(request(HttpMethod.POST, url(src) + "/copy"), JsonObject.class,
                json("parentReference", json("id", parentId(dst)), "name", dst.getName()), "onedrive copyFile");
        // The service copies in the background: wait for the copy to show up.
        for (int i = 0; !getFile(dst.getPath()).exists(); i++) {
            // Polls every 500 ms for at most 1200 rounds, about ten minutes in all. Timing out and
            // cancellation both end in FileSystemException, while a thread interrupt ends in
            // CancelException.
            if (i == 1200 || (cancelSignal != null && cancelSignal.isCancelled())) {
                throw new FileSystemException("onedrive copy not finished: " + dst.getPath());
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new CancelException("onedrive copy interrupted");
            }
        }
        if (progress != null) {
            // Progress is reported only once, as the full source size after the copy has appeared.
            progress.onProgress(src.getSize(), src.getSize());
        }
    }

    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        // A single PATCH sets both the new parent and the new name, so one request both moves and
        // renames.
        send(request(HttpMethod.PATCH, url(src)), Item.class,
                json("parentReference", json("id", parentId(dst)), "name", dst.getName()), "onedrive moveFile");
        if (progress != null) {
            progress.onProgress(src.getSize(), src.getSize());
        }
    }

    @Override
    public boolean supportsDirectoryMove() {
        return true;
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        send(request(HttpMethod.DELETE, url(file)), Item.class, null, "onedrive delete");
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        // A folder is removed with the same single DELETE used for a file.
        deleteFile(dir);
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        try {
            // conflictBehavior "fail" makes an existing name a request failure, which is reported
            // as false.
            send(request(HttpMethod.POST, url(dir.getParentPath()) + "/children"), Item.class,
                    json("name", dir.getName(), "folder", new JsonObject(), "@microsoft.graph.conflictBehavior", "fail"),
                    "onedrive createDirectory");
            return true;
        } catch (FileSystemException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        JsonObject quota = send(request(HttpMethod.GET, client.getServiceRoot() + "/drive"), JsonObject.class, null,
                "onedrive quota").getAsJsonObject("quota");
        // The drive's quota object supplies total, used and remaining, with 0 as the last value.
        return new ByteRange(quota.get("total").getAsLong(), quota.get("used").getAsLong(), quota.get("remaining").getAsLong(), 0);
    }

    /**
     * Body of one upload chunk: at most chunkSize bytes of stream, written out with progress
     * reports and stopped when cancelled.
     */
    public static class ChunkBody {
        private final InputStream stream;
        private final int chunkSize;
        private final CancelSignal cancelSignal;
        private final IProgressCallback progress;

        public ChunkBody(InputStream stream, int chunkSize, CancelSignal cancelSignal, IProgressCallback progress) {
            this.stream = stream;
            this.chunkSize = chunkSize;
            this.cancelSignal = cancelSignal;
            this.progress = progress;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        /** Writes the chunk; returns the byte count written. */
        public long writeTo(OutputStream out) throws IOException {
            // Reads in 8 KiB steps, never past chunkSize. For chunkSize 20000, the reads are 8192,
            // 8192 and 3616 bytes. Cancellation is checked before each read and ends the write
            // with an IOException.
            byte[] buffer = new byte[8192];
            long written = 0;
            while (written < chunkSize) {
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    throw new IOException("upload cancelled");
                }
                int n = stream.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - written));
                if (n < 0) {
                    // An early end of stream ends the chunk short, and the returned count then
                    // falls below chunkSize.
                    break;
                }
                out.write(buffer, 0, n);
                written += n;
                if (progress != null) {
                    // Progress counts bytes within this chunk against chunkSize, not against the
                    // whole file.
                    progress.progress(written, chunkSize);
                }
            }
            return written;
        }
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            // The Graph host is the default server; a different address setting in the store
            // replaces it.
            super(context, StorageLocation.ONEDRIVE, "OneDrivePrefs", "https://graph.microsoft.com");
        }
    }
}
