/*
 * Serves a Dropbox account as a file system through the Dropbox core SDK's v2 client. The base
 * class's connect calls open with the account's token, which builds the client and records the
 * account's email; the file operations use that client, so they need a successful connect first.
 * Paths are converted by apiPath, SDK failures pass through fail into the shared status mapping,
 * and every SDK request URL is rewritten through address by Requestor. Entries come back as
 * DropboxEntry objects holding the SDK metadata.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxDownloadStyleBuilder;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dropbox handler over the Dropbox core SDK (API v2); the account signs in through the provider's
 * web sign-in. The SDK's requests (https://<Dropbox host>/2/...) go through the address setting.
 * Accounts are kept in "DropboxPrefs". Dropbox paths are "" for the root and "/a/b" below it.
 */
public class DropboxHandler extends CloudFileSystem {
    /**
     * One account store shared by all Dropbox handlers, created on first use.
     */
    static AccountStore instance;

    private DbxClientV2 client;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the store does not hold on to an activity.
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Called when the page comes back to the front. A finished web sign-in is collected when the
     * page connects again (authorize), which it does on the sign-in page's OK.
     */
    public void resume() {
    }

    @Override
    protected String getSignInUrl() {
        return "https://www.dropbox.com/oauth2/authorize";
    }

    /** Sends the SDK's requests to the address setting's server (the SDK takes host names only). */
    private class Requestor extends HttpRequestor {
        final HttpRequestor http = StandardHttpRequestor.INSTANCE;

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // Each request URL is passed through address, so the address setting decides the
            // server actually contacted.
            return http.doGet(address(url), headers);
        }

        // Uploads too come here (the base's streaming post is a plain post): the body is sent with its length.
        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return http.startPost(address(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return http.startPut(address(url), headers);
        }
    }

    @Override
    protected void open(String token) throws Exception {
        // getCurrentAccount is the request that checks the token: a refused token throws here, and
        // the connect task reports that exception as its result.
        client = new DbxClientV2(DbxRequestConfig.newBuilder("FileManager").withHttpRequestor(new Requestor()).build(), token);
        getAccounts().setAccountName(getIndex(), client.users().getCurrentAccount().getEmail());
    }

    /**
     * The Dropbox API names the root "" rather than "/", for example "/" becomes "" while "/a/b"
     * stays "/a/b".
     */
    private static String apiPath(FileObject file) {
        return "/".equals(file.getPath()) ? "" : file.getPath();
    }

    private static FileSystemException fail(String what, Exception e) {
        // Network failures map as status 0 (no answer), invalid tokens as 401 (permission denied),
        // and anything else as -1, which falls to the plain FileSystemException.
        return mapStatus(what, e instanceof NetworkIOException ? 0 : e instanceof InvalidAccessTokenException ? 401 : -1, e);
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        // The root has no metadata to fetch, so it is answered without a request.
        if ("/".equals(path)) {
            return new DropboxEntry(this, path, null);
        }
        try {
            Metadata m = client.files().getMetadata(path);
            // The last segment is taken from the server's name, so the entry carries the name as
            // Dropbox stores it.
            return new DropboxEntry(this, PathUtils.combinePath(PathUtils.getParentPath(path), m.getName()), m);
        } catch (GetMetadataErrorException e) {
            // Only a path-not-found error becomes a missing entry (exists() false); other metadata
            // errors are thrown.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                return new DropboxEntry(this, path, null);
            }
            throw fail("dropbox getFile", e);
        } catch (DbxException e) {
            throw fail("dropbox getFile", e);
        }
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        List<FileObject> children = new ArrayList<>();
        try {
            // Listing is paged: each page's cursor fetches the next until getHasMore is false, and
            // all pages are collected into one list.
            ListFolderResult page = client.files().listFolder(apiPath(dir));
            while (true) {
                for (Metadata m : page.getEntries()) {
                    // Deleted entries may appear in a listing and are left out.
                    if (!(m instanceof DeletedMetadata)) {
                        children.add(new DropboxEntry(this, PathUtils.combinePath(dir.getPath(), m.getName()), m));
                    }
                }
                if (!page.getHasMore()) {
                    return children;
                }
                page = client.files().listFolderContinue(page.getCursor());
            }
        } catch (DbxException e) {
            throw fail("dropbox listFiles", e);
        }
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        try {
            DbxDownloadStyleBuilder<?> download = client.files().downloadBuilder(apiPath(file));
            // A positive offset asks for a ranged download starting at that byte; 0 or less
            // downloads from the start.
            return (offset > 0 ? download.range(offset) : download).start().getInputStream();
        } catch (DbxException e) {
            throw fail("dropbox openInputStream", e);
        }
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        UploadBuilder upload = client.files().uploadBuilder(apiPath(file));
        if (lastModified != null) {
            // Sets the upload's client_modified time, which DropboxEntry later reads as the
            // last-modified date.
            upload.withClientModified(new Date(lastModified));
        }
        try (InputStream in = source.openStream()) {
            // Reading through ProgressInputStream reports progress against size as the SDK
            // consumes the stream.
            upload.uploadAndFinish(new ProgressInputStream(in, 0L, size, cancelSignal, progress));
        } catch (IOException e) {
            // A PlainException carried as an IOException's cause is rethrown as itself instead of
            // being mapped to a file system error.
            if (e.getCause() instanceof PlainException) {
                throw (PlainException) e.getCause();
            }
            throw fail("dropbox writeFile", e);
        } catch (DbxException e) {
            throw fail("dropbox writeFile", e);
        }
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        try {
            client.files().copyV2(apiPath(src), apiPath(dst));
        } catch (DbxException e) {
            throw fail("dropbox copyFile", e);
        }
        // The copy runs on the server with no byte stream, so progress is reported once, as
        // complete, with the source size.
        if (progress != null) {
            progress.onProgress(src.getSize(), src.getSize());
        }
    }

    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        try {
            client.files().moveV2(apiPath(src), apiPath(dst));
        } catch (DbxException e) {
            throw fail("dropbox moveFile", e);
        }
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
        // deleteV2 removes a folder together with its contents, so one call serves both files and
        // folders.
        deleteRecursively(file);
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        try {
            client.files().deleteV2(apiPath(dir));
        } catch (DbxException e) {
            throw fail("dropbox delete", e);
        }
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        try {
            client.files().createFolderV2(apiPath(dir));
            return true;
        } catch (DbxException e) {
            // Failures are logged and reported as false instead of being thrown.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        try {
            SpaceUsage usage = client.users().getSpaceUsage();
            SpaceAllocation a = usage.getAllocation();
            // The quota comes from an individual or a team allocation; any other kind yields a
            // total of 0.
            long total = a.isIndividual() ? a.getIndividualValue().getAllocated() : a.isTeam() ? a.getTeamValue().getAllocated() : 0;
            return new ByteRange(total, usage.getUsed(), 0);
        } catch (DbxException e) {
            throw fail("dropbox getStorageSpace", e);
        }
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            // Accounts are kept under the "DropboxPrefs" preferences, with the Dropbox API host as
            // the base address that the address setting rewrites.
            super(context, StorageLocation.DROPBOX, "DropboxPrefs", "https://api.dropboxapi.com");
        }
    }
}
