/*
 * Connects the file manager to Google Drive through the Drive v2 client. The connection runs in
 * order: authorize yields an account request, a consent Intent, a token string or an exception,
 * and open builds the Drive client from a token and probes it. Every other operation uses the
 * drive field that open sets, so open must succeed first. Paths are turned into Drive ids by
 * listing one folder per path level and matching titles. Each operation then acts on ids, and
 * IOExceptions are mapped to FileSystemException through fail.
 */
package com.sollavex.filemanager.intents;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive handler over the Drive v2 API. The account is a Google account of the device: picked
 * through the system account picker (AccountRequest when none is chosen yet), its token comes from
 * the system's AccountManager. Entries are id-based: "/" is "root", a path is walked by titles from
 * there. Accounts are kept in "GoogleDrivePrefs".
 */
public class GoogleDriveHandler extends CloudFileSystem {
    /**
     * The "oauth2:" prefix makes AccountManager treat the rest as an OAuth2 scope and issue an
     * access token for it.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    /**
     * Drive marks folders only by this MIME type; createDirectory inserts a file carrying it.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Restricts responses to these fields; children wraps them as items(...) for list pages.
     */
    static final String FIELDS = "id,title,mimeType,fileSize,modifiedDate,labels,editable,thumbnailLink,description,parents";
    static AccountStore instance;

    private Drive drive;

    /**
     * Built lazily once, on the application context so the shared store does not hold on to an
     * Activity.
     */
    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Connect result asking the page to let the user pick a Google account (account = the one to
     * preselect, may be null).
     */
    public static class AccountRequest {
        public final Account account;

        public AccountRequest(Account account) {
            this.account = account;
        }
    }

    /** The title of a Drive file, its name in the list. */
    public static String extractName(File file) {
        return file.getTitle();
    }

    @Override
    protected String getSignInUrl() {
        return null;
    }

    /** The chosen Google account's token from the system, or what the page must start first. */
    @Override
    protected Object authorize() {
        // A null name means no account is chosen yet for this slot, so the page must show the
        // picker first.
        String name = getAccounts().getAccountName(getIndex());
        if (name == null) {
            return new AccountRequest(null);
        }
        try {
            // getResult blocks until the token arrives, so this must run off the main thread.
            // notifyAuthFailure is false, so consent comes back as an Intent and not as a
            // notification.
            Bundle answer = AccountManager.get(getContext()).getAuthToken(new Account(name, "com.google"), SCOPE,
                    null, false, null, null).getResult();
            // When the user has not yet granted the scope, the bundle carries an Intent instead of
            // a token, and the caller must start it.
            Intent consent = answer.getParcelable(AccountManager.KEY_INTENT);
            return consent != null ? consent : answer.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            // Failures are returned rather than thrown; the caller tells the outcomes apart by
            // type.
            return e;
        }
    }

    @Override
    protected void open(final String token) throws Exception {
        // Every request carries the token as a Bearer header; the token is not refreshed here.
        drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(address("https://www.googleapis.com/"))
                .setGoogleClientRequestInitializer(request -> request.setDisableGZipContent(true))
                .setApplicationName("File Manager")
                .build();
        // A minimal call that fails at once on a rejected token, so a bad token surfaces in open
        // rather than at the first listing.
        drive.about().get().setFields("name").execute();
    }

    private FileSystemException fail(String what, IOException e) {
        // Errors without an HTTP response are mapped with status 0.
        return mapStatus(what, e instanceof HttpResponseException ? ((HttpResponseException) e).getStatusCode() : 0, e);
    }

    /** A folder's children (not trashed), all pages. */
    private List<File> children(String id, String what) throws FileSystemException {
        List<File> files = new ArrayList<>();
        try {
            // Up to 1000 entries per page; the query keeps only direct, non-trashed children of
            // id.
            Drive.Files.List request = drive.files().list().setQ("'" + id + "' in parents and trashed=false")
                    .setFields("items(" + FIELDS + "),nextPageToken").setMaxResults(1000);
            do {
                FileList page = request.execute();
                if (page.getItems() != null) files.addAll(page.getItems());
                request.setPageToken(page.getNextPageToken());
            } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        } catch (IOException e) {
            throw fail(what, e);
        }
        return files;
    }

    /** The entry of a path, walked by titles from the root; a missing one has no file data. */
    @Override
    public FileObject getFile(String path) throws FileSystemException {
        // For "/a/b" the split gives "", "a", "b", and the empty part is skipped. The root's
        // children are searched for "a", then that entry's children for "b". Drive allows
        // duplicate titles, and the first match wins.
        DriveFile entry = new DriveFile(this, "/");
        String at = "/";
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            at = PathUtils.combinePath(at, name);
            File found = null;
            // Once a level is missing, later levels are not queried and stay missing entries with
            // the full path.
            if (entry.exists()) {
                for (File f : children(entry.getId(), "google getFile")) {
                    if (name.equals(extractName(f))) {
                        found = f;
                        break;
                    }
                }
            }
            entry = found == null ? new DriveFile(this, entry, at) : new DriveFile(this, entry, found, at);
        }
        return entry;
    }

    private DriveFile entry(FileObject file) throws FileSystemException {
        // Other FileObjects are resolved again by path, costing one listing per path level.
        return file instanceof DriveFile ? (DriveFile) file : (DriveFile) getFile(file.getPath());
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        DriveFile folder = entry(dir);
        List<FileObject> list = new ArrayList<>();
        for (File f : children(folder.getId(), "google listFiles")) {
            list.add(new DriveFile(this, folder, f, PathUtils.combinePath(folder.getPath(), extractName(f))));
        }
        return list;
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        try {
            Drive.Files.Get get = drive.files().get(entry(file).getId());
            if (offset > 0) {
                // An open-ended range, e.g. offset 100 gives "bytes=100-", so the server sends
                // from that byte on.
                get.getRequestHeaders().setRange("bytes=" + offset + "-");
            }
            return get.executeMediaAsInputStream();
        } catch (IOException e) {
            throw fail("google openInputStream", e);
        }
    }

    /** File data for a new entry at path: its title and its parent folder (which must exist). */
    private File newFile(String path, String mime) throws FileSystemException {
        // Resolving the parent walks the whole parent path. The parent must exist, because Drive
        // needs its id as the new file's parent.
        DriveFile parent = (DriveFile) getFile(PathUtils.getParentPath(path));
        if (!parent.exists()) {
            throw new FileSystemException("no folder " + parent.getPath());
        }
        return new File().setTitle(PathUtils.getFileName(path)).setMimeType(mime)
                .setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        // Drive needs a content type for the upload, so a missing one falls back to generic
        // binary.
        String type = mime == null ? "application/octet-stream" : mime;
        File data = newFile(file.getPath(), type);
        try (InputStream in = new ProgressInputStream(source.openStream(), 0, size, cancelSignal, progress)) {
            // insert always creates a new file; a path that already exists gets a second file with
            // the same title beside it.
            drive.files().insert(data, new InputStreamContent(type, in).setLength(size)).setFields(FIELDS).execute();
        } catch (IOException e) {
            // A cancel arrives as the IOException of the progress stream.
            if (e.getCause() instanceof PlainException) {
                throw (PlainException) e.getCause();
            }
            throw fail("google writeFile", e);
        }
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        try {
            // Any failure, including a missing parent folder, is only printed and reported as
            // false.
            drive.files().insert(newFile(dir.getPath(), FOLDER)).setFields(FIELDS).execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        try {
            // The copy is given only the destination's title and parent; no MIME type is set for
            // it.
            drive.files().copy(entry(src).getId(), newFile(dst.getPath(), null)).setFields(FIELDS).execute();
        } catch (IOException e) {
            throw fail("google copyFile", e);
        }
    }

    /** Rename (title) and move (parents) in one patch. */
    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        DriveFile from = entry(src);
        File to = newFile(dst.getPath(), null);
        // Only the first-known parent of the source is removed; entries under several folders keep
        // their other parents.
        String oldParent = from.getParentFile().getId();
        String newParent = to.getParents().get(0).getId();
        try {
            Drive.Files.Patch patch = drive.files().patch(from.getId(), new File().setTitle(to.getTitle())).setFields(FIELDS);
            // Parents change only across folders, so a plain rename sends just the new title.
            if (!newParent.equals(oldParent)) {
                patch.setAddParents(newParent).setRemoveParents(oldParent);
            }
            patch.execute();
        } catch (IOException e) {
            throw fail("google moveFile", e);
        }
    }

    @Override
    public boolean supportsDirectoryMove() {
        return true;
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        try {
            // Drive v2 delete removes the file permanently, bypassing the trash.
            drive.files().delete(entry(file).getId()).execute();
        } catch (IOException e) {
            throw fail("google deleteFile", e);
        }
    }

    /** A folder goes with everything in it. */
    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        // Drive deletes a folder's descendants along with it, so one call suffices.
        deleteFile(dir);
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        try {
            // Only the two quota fields are requested, keeping the response small.
            About about = drive.about().get().setFields("quotaBytesTotal,quotaBytesUsed").execute();
            return new ByteRange(about.getQuotaBytesTotal(), about.getQuotaBytesUsed(), 0);
        } catch (IOException e) {
            throw fail("google getStorageSpace", e);
        }
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            // Registers the store under the Google Drive location with its own preferences file.
            super(context, StorageLocation.GOOGLEDRIVE, "GoogleDrivePrefs", "https://www.googleapis.com");
        }

        /** The system picker for a Google account. */
        public Intent getAccountIntent(Account selected) {
            // The system picker is limited to Google accounts, with selected preselected when not
            // null.
            return AccountManager.newChooseAccountIntent(selected, null, new String[]{"com.google"},
                    null, null, null, null);
        }
    }
}
