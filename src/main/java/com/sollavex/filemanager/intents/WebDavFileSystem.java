/*
 * Exposes a WebDAV server as a file system for the app. A background ConnectTask loads one saved
 * account and probes the server with a depth-0 listing; on success it gives the file system its
 * base URL, path prefix and client. Later operations turn a FileObject path into an encoded URL
 * with buildUrl, send it through the WebDavClient, and convert WebDavException status codes into
 * the app's exception types with mapException. Hrefs returned by the server go the other way
 * through parsePath, which strips the prefix. Account settings, the password stored encrypted, and
 * a per-account expect-continue choice learned from uploads live in the "WebDAVPrefs" preferences
 * under keys ending in the account index.
 */
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.cache.FileDetails;
import com.sollavex.filemanager.error.CancelException;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.FileTooLargeException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.NoSpaceException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileOperationListener.TaskCallback;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.listener.ResultListener;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.webdav.DavResource;
import com.sollavex.filemanager.webdav.WebDavClient;
import com.sollavex.filemanager.webdav.WebDavException;

import okhttp3.HttpUrl;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebDavFileSystem extends AbstractFileSystem {
    /**
     * The URL path part of the account, i.e. the saved initial path with a leading separator, or
     * null when the account points at the server root; parsePath strips it from hrefs.
     */
    String rootPrefix;
    String basePath;
    /**
     * Cached result of getFile("/"), set once the root is found on the server and reused after
     * that.
     */
    FileObject rootFile;
    WebDavClient client;
    /**
     * Set true only by setClient; saveServer sets it false on an open connected window after that
     * account is saved again.
     */
    boolean connected;

    protected BackgroundTask currentTask;

    /**
     * Runs the connection probe off the UI thread and reports start and result to a TaskCallback
     * on the calling side.
     */
    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        String host;
        int port;

        String username;
        String path;
        String initialPath;
        boolean encrypted;
        boolean ignoreCert;
        TaskCallback listener;
        WebDavException failure;
        WebDavFileSystem fileSystem;

        /**
         * Used by connect: reads the saved account at idx from the shared account store and keeps
         * the file system so that a successful probe can configure it.
         */
        public ConnectTask(Context context, WebDavFileSystem fileSystem, int idx, TaskCallback taskCallback) {
            super(TaskPriority.HIGHER);
            this.fileSystem = fileSystem;
            this.listener = taskCallback;

            WebDavAccountStore accounts;
            accounts = getInstance(context);
            FileDetails details = accounts.getServer(idx);
            loadConfig(details);
        }

        /**
         * Maps the FileDetails fields the way getServer fills them: path is the host, size the
         * port, mimeType the user name (kept here in the field path), modified the password (kept
         * in username), created the initial path, writable whether to use HTTPS, executable
         * whether to skip certificate checks.
         */
        private void loadConfig(FileDetails details) {
            this.host = details.getPath();
            this.port = details.getSize();
            this.path = details.getMimeType();
            this.username = details.getModified();
            this.initialPath = details.getCreated();
            this.encrypted = details.isWritable();
            this.ignoreCert = details.isExecutable();
        }

        @Override
        protected void onPreExecute() {
            if (this.listener != null) {
                this.listener.onStart();
            }
        }

        // Background Thread
        @Override
        protected Boolean doInBackground(Object... params) {
            // The first two arguments are the user name and password, held in the fields path and
            // username.
            WebDavClient client = WebDavClient.create(path, username, ignoreCert, 12 * 1000L);
            client.setPreemptiveAuthentication(true);

            String address;
            if (encrypted) {
                address = "https://" + host + ":" + port;

            } else {
                address = "http://" + host + ":" + port;
            }

            String basePath = null;
            // An initial path of "/" (a pasted "http://host:port/") is the server root itself.
            if (!TextUtils.isEmpty(initialPath) && !"/".equals(initialPath)) {
                // The initial path, with a leading separator, is appended to the address and also
                // becomes the root prefix passed on below.
                basePath = PathUtils.addLeadingSeparator(initialPath);
                address += basePath;
            }

            String folderUrl = address + "/";

            try {
                // A URL that okhttp cannot parse fails without contacting the server; failure
                // stays null, so the listener gets a false result with no exception.
                if (HttpUrl.parse(folderUrl) == null) {
                    return Boolean.FALSE;
                }
                // The depth-0 listing only checks that the server answers without a
                // WebDavException; its result is discarded.
                client.list(folderUrl, 0);
                if (this.fileSystem != null) {
                    // The full address becomes the file system's basePath and the initial path its
                    // rootPrefix, which is null at the server root.
                    this.fileSystem.setConnectionInfo(address, basePath);
                    this.fileSystem.setClient(client);
                }

                return Boolean.TRUE;
            } catch (WebDavException e) {
                // Kept so onPostExecute can pass it to the listener. Only WebDavException is caught
                // here.
                failure = e;
                e.printStackTrace();
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (this.listener != null) {
                // Runs after doInBackground; failure is the caught WebDavException, or null when
                // none was caught.
                this.listener.onResult(result, this.failure);
            }
        }

        /**
         * Used by saveServer to test settings before they are saved. fileSystem stays null, so a
         * success configures nothing and is only reported to the callback.
         */
        public ConnectTask(Context context, FileDetails details, TaskCallback taskCallback) {
            super(TaskPriority.HIGHER);
            this.listener = taskCallback;
            loadConfig(details);
        }
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * The first argument is stored as basePath (the full base URL) and the second as rootPrefix
     * (the URL path to strip from hrefs).
     */
    void setConnectionInfo(String basePath, String prefix) {
        this.basePath = basePath;
        this.rootPrefix = prefix;
    }

    /**
     * The only place in this class that marks the file system connected.
     */
    void setClient(WebDavClient client) {
        setConnected(true);
        this.client = client;
    }

    protected WebDavClient getClient() {
        return this.client;
    }

    @Override
    public void connect(Activity activity, Fragment fragment, TaskCallback callback) {
        // Only one connect runs at a time for this file system: an unfinished earlier task is
        // cancelled before the new one starts.
        try {
            // cancel existing connect Task
            if (this.currentTask != null) {
                if (!this.currentTask.isCancelled()) {
                    this.currentTask.cancel();
                }
            }
            // create new task.
            this.currentTask = createTask(activity, fragment, this, getIndex(), callback);
            this.currentTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                // onStart comes before onResult so the callback sees the same start and finish
                // pair as a normal run.
                callback.onStart();
                callback.onResult(false, e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public List<FileObject> listFiles(FileObject folder) throws FileSystemException {
        // A folder that does not exist fails before any request is sent.
        if (!folder.exists()) {
            throw new GeneralException();
        }
        List<FileObject> children = new ArrayList<FileObject>();
        com.sollavex.filemanager.util.Preconditions.assertTrue(folder.isDirectory());

        try {
            // Depth 1 returns the folder itself and its direct children; appendSlash asks for the
            // collection URL.
            List<DavResource> resources = listResources(this.getClient(), folder.getPath(), 1, true);
            for (DavResource resource : resources) {
                // A parsePath failure is not caught here and ends the whole listing, while a
                // failing ServerFile constructor below drops only that one entry.
                String name = parsePath(resource.getHref());
                // The folder's own entry is skipped when its href, converted back by parsePath,
                // equals the folder path as a string.
                if (folder.getPath().equals(name)) {
                    continue;
                }
                try {
                    children.add(new ServerFile(this, resource));
                } catch (FileSystemException e) {
                    // safely ignore.
                }
            }
            return children;
        } catch (WebDavException e) {
            throw mapException("webdav listChildren", e);
        }
    }

    @Override
    public boolean createDirectory(FileObject folder) {
        // Failures return false instead of throwing, so the HTTP status is not passed on to the
        // caller.
        try {
            this.getClient().createDirectory(this.resolvePath(folder));
            return true;
        } catch (WebDavException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public InputStream openStream(String name, String mode) {
        return this.openThumbnail(name, mode);
    }

    protected InputStream openStream(String url, long offset) throws FileSystemException {
        HashMap<String, String> extraHeaders = null;
        // Offset 0 sends a plain GET; any other offset asks for the rest of the file with an
        // open-ended Range header, e.g. offset 1024 sends "bytes=1024-".
        if (offset != 0) {
            extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Range", "bytes=" + offset + "-");
        }
        WebDavClient dav = this.getClient();
        // The client is null until a successful connect sets one, and that case is reported as a
        // CancelException.
        if (dav == null) {
            throw new CancelException("Not connected : webdav");
        }
        try {
            InputStream in;
            if (extraHeaders != null) {
                in = dav.get(url, extraHeaders);
            } else {
                in = dav.get(url);
            }
            return in;
        } catch (WebDavException e) {
            throw mapException("webdav getinputstream", e);
        }
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        return this.openStream(this.resolvePath(file), offset);
    }

    @Override
    public boolean createFile(FileObject file) {
        return createEmptyFile(file);
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        List<DavResource> resources;
        // Root lookups are answered from rootFile after the first success, without a request.
        boolean rootQuery = path.equals("/");
        if (rootQuery && this.rootFile != null) {
            return this.rootFile;
        }

        try {
            WebDavClient c = this.getClient();

            if (c == null) {
                throw new CancelException("Not connected : webdav");
            }
            // appendSlash is false because the path may name a file, not a collection.
            resources = listResources(c, path, 0, false);
            // An empty listing and a 404 both give a ServerFile built from the path alone instead
            // of an error.
            if (resources.size() == 0) {
                return new ServerFile(this, path);
            }

        } catch (WebDavException e) {
            if (e.getStatusCode() == 404) {
                return new ServerFile(this, path);
            }
            throw mapException("webdav getfileinfo", e);
        }
        // Only the first resource is used; a depth-0 listing describes just the requested
        // resource.
        FileObject file = new ServerFile(this, resources.get(0));

        // Only a root that the server returned is cached, as the not-found branches return
        // earlier.
        if (rootQuery) {
            rootFile = file;
        }

        return file;
    }

    @Override
    void search(FileObject parent, String name, boolean isDir, ListActionListener callback, CancelSignal cancelSignal) throws FileSystemException {
        this.searchRecursive(parent, name, isDir, callback, cancelSignal);
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        this.deleteRecursively(file);
    }

    @Override
    public void deleteRecursively(FileObject file) throws FileSystemException {
        // A single DELETE is sent for files and folders alike; under WebDAV, deleting a collection
        // removes all of its members on the server.
        WebDavClient client = this.getClient();
        try {
            client.delete(this.resolvePath(file));
        } catch (WebDavException e) {
            // an "HTTP 204" or "HTTP 205" protocol error still means the delete succeeded
            if (e.getCause() instanceof ProtocolException &&
                    e.getCause().getMessage() != null &&
                    (e.getCause().getMessage().contains("HTTP 204") || e.getCause().getMessage().contains("HTTP 205"))) {
                return;
            }
            e.printStackTrace();
            throw mapException("webdav deleteRecursively", e);
        }
    }

    @Override
    public void moveFile(FileObject sourceFile, FileObject targetFile, CancelSignal cancelSignal, ProgressListener progressListener) throws FileSystemException {
        com.sollavex.filemanager.util.Preconditions.assertFalse(targetFile.exists());
        WebDavClient client = this.getClient();
        try {
            // The server moves the file in one request, so progress is reported once as complete,
            // using the size read before the move, e.g. a 5000-byte file gives onProgress(5000,
            // 5000).
            long totalBytes = sourceFile.getSize();
            client.move(this.resolvePath(sourceFile), this.resolvePath(targetFile), false);
            if (progressListener != null) {
                progressListener.onProgress(totalBytes, totalBytes);
            }
        } catch (WebDavException e) {
            throw mapException("webdav moveFile", e);
        }
    }

    @Override
    public void copyFile(FileObject sourceFile, FileObject targetFile, CancelSignal cancelSignal, ProgressListener progressListener) throws FileSystemException, PlainException {
        com.sollavex.filemanager.util.Preconditions.assertFalse(targetFile.exists());
        WebDavClient client = this.getClient();
        try {
            // As with moveFile, the server copies in one request and progress is reported once, as
            // complete, from the size read before the copy.
            long totalBytes = sourceFile.getSize();
            client.copy(this.resolvePath(sourceFile), this.resolvePath(targetFile), false);
            if (progressListener != null) {
                progressListener.onProgress(totalBytes, totalBytes);
            }
        } catch (WebDavException e) {
            throw mapException("webdav copyFile", e);
        }
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mimeType, long totalBytes, Long modificationTime, boolean overwrite, CancelSignal cancelSignal, ProgressListener progressListener) throws FileSystemException, PlainException {
        // The first try uses the stored expect-continue choice for this account, which is true
        // when none is stored yet.
        this.writeStream(file, source, mimeType, totalBytes, modificationTime, overwrite, cancelSignal, progressListener, isExpectContinue());
    }

    /**
     * The setting is kept under "expectcontinue_" plus the account index, the same key that the
     * account store's remove deletes.
     */
    private boolean isExpectContinue() {
        SharedPreferences sp = this.getContext().getSharedPreferences("WebDAVPrefs", 0);
        return sp.getBoolean("expectcontinue_" + getIndex(), true);
    }

    /**
     * Tells whether a choice has been stored yet; only while none is stored may a timed-out upload
     * fall back to the other mode.
     */
    private boolean hasExpectContinue() {
        SharedPreferences sp = this.getContext().getSharedPreferences("WebDAVPrefs", 0);
        return sp.contains("expectcontinue_" + getIndex());
    }

    /**
     * apply writes in the background, unlike the commit calls the account store uses.
     */
    private void setExpectContinue(boolean expectContinue) {
        SharedPreferences sp = this.getContext().getSharedPreferences("WebDAVPrefs", 0);
        sp.edit().putBoolean("expectcontinue_" + getIndex(), expectContinue).apply();
    }

    private void writeStream(FileObject file, StreamSource source, String mimeType, long totalBytes, Long modificationTime, boolean overwrite, CancelSignal cancelSignal, ProgressListener progressListener, boolean expectContinue) throws FileSystemException, PlainException {
        // expectContinue selects whether the upload is sent with an expect-100-continue header

        com.sollavex.filemanager.util.Preconditions.assertFalse(file.exists());
        WebDavClient client = this.getClient();

        try {
            InputStream in = source.openStream();
            client.put(
                    this.resolvePath(file),
                    new ProgressInputStream(in, 0L, totalBytes, cancelSignal, progressListener),
                    mimeType,
                    expectContinue,
                    totalBytes);
            // no exception
            if (!hasExpectContinue()) {
                setExpectContinue(expectContinue);
            }
            if (modificationTime != null) {
                modificationTime.longValue();
            }
        } catch (WebDavException e) {
            // A PlainException wrapped by the client, one or two levels deep, is rethrown as is,
            // so the caller sees the original error and not a mapped one.
            if (e.getCause() instanceof PlainException) {
                throw (PlainException) e.getCause();
            }
            // timed out with expect-100-continue and no stored setting yet:
            // try again with expectContinue = false
            if (e.getCause() instanceof SocketTimeoutException && expectContinue && !hasExpectContinue()) {
                writeStream(file, source, mimeType, totalBytes, modificationTime, overwrite, cancelSignal, progressListener, false);
                return;
            }

            if (e.getCause() != null && e.getCause().getCause() instanceof PlainException) {
                throw (PlainException) e.getCause().getCause();
            }

            throw mapException("webdav writeFile", e);
        }
    }

    private FileSystemException mapException(String message, WebDavException e) {
        // Status 0 goes to ExceptionMapper.wrapNetwork; 401, 402 and 403 become permission denied,
        // 413 too large, 507 no space, 404 a general error, and any other code a plain
        // FileSystemException that carries the cause.
        switch (e.getStatusCode()) {
            case 0:
                return ExceptionMapper.wrapNetwork(message, e);
            case 401:
            case 402:
            case 403: // permission denied
                return new PermissionDeniedException(e);
            case 413:
                return new FileTooLargeException(e);
            case 507:
                return new NoSpaceException(e);
            case 404: // file not found
                return new GeneralException(e);
            default:
                return new FileSystemException(e);
        }
    }

    @Override
    public boolean supportsUpload() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public String getThumbnail(FileObject fileInfo) {
        // Only images get a thumbnail path; videos and every other category return null.
        Category type = fileInfo.getCategory();
        if (Category.IMAGE == type) {
            return ThumbnailUtil.getThumbnailPath(fileInfo);
        } else if (Category.VIDEO == type) {
            return null;
        }
        return null;
    }

    @Override
    public boolean isReadable(FileObject file) {
        return true;
    }

    @Override
    public int compareNames(String name, String another) {
        return -1;
    }

    /**
     * Overridable factory for the connect task; the task is built from this instance, its own
     * index and the callback.
     */
    protected BackgroundTask createTask(Activity activity, Fragment fragment, WebDavFileSystem fileSystem, int idx, TaskCallback taskCallback) {
        return new ConnectTask(this.getContext(), this, getIndex(), taskCallback);
    }

    /**
     * Builds the encoded URL for resourceName and lists it at the given depth, where 0 means the
     * resource alone and 1 adds its direct children.
     */
    protected List<DavResource> listResources(WebDavClient client, String resourceName, int depth, boolean appendSlash) throws WebDavException {
        String url = this.buildUrl(resourceName, appendSlash);
        return client.list(url, depth, false);
    }

    protected String parsePath(String path) throws FileSystemException {
        String rawPath;
        try {
            rawPath = (new URI(path)).getPath();
        } catch (URISyntaxException e) {
            rawPath = Uri.parse(path).getPath();
        }
        if (rawPath != null) {
            if (!TextUtils.isEmpty(rootPrefix)) {
                if (!rawPath.startsWith(rootPrefix)) {
                    ErrorReport report = CrashReporter.newReport();
                    report.silent();
                    report.setCategory("WEBDAV PATH ERROR");
                    report.setDetails("url:" + path + ",prefix:" + rootPrefix + ",rawPath:" + rawPath);
                    throw new FileSystemException("Unknown URL");
                }
                rawPath = rawPath.substring(rootPrefix.length());
            }
            return PathUtils.addLeadingSeparator(rawPath);
        } else {
            ErrorReport report = CrashReporter.newReport();
            report.silent();
            report.setMessage("WEBDAV PATH NULL");
            report.setDetails("url:" + path + ",prefix:" + this.basePath + "," + this.rootPrefix);
            throw new FileSystemException();
        }
    }

    protected String resolvePath(FileObject file) {
        // Directories get a trailing separator so the server is asked for a collection URL.
        return this.buildUrl(file.getPath(), file.isDirectory());
    }

    protected String buildUrl(String path, boolean appendSlash) {
        String url = this.basePath + path;
        if (appendSlash) {
            url = PathUtils.withTrailingSeparator(url);
        }
        int idx = findPathStart(url);
        String baseUrl = url.substring(0, idx);
        String encodedPath = url.substring(idx);

        Uri uri = Uri.parse(baseUrl);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getEncodedAuthority());
        builder.path(encodedPath);
        return builder.build().toString();
    }

    private int findPathStart(String path) {
        int idx = path.indexOf("://") + 3;
        return path.indexOf("/", idx);
    }

    public static int getDefaultPort() {
        // Used as the port when an account has none stored.
        return 443;
    }

    static WebDavAccountStore instance;

    /**
     * Creates the store lazily on first use and keeps the application context, so the shared
     * instance does not hold on to an Activity.
     */
    public static WebDavAccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new WebDavAccountStore(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Stores accounts in the "WebDAVPrefs" preferences, with each setting under a key ending in
     * the account index and a "count" key one past the highest index saved.
     */
    public static class WebDavAccountStore extends AccountStoreBase {
        ConnectTask currentTask;

        CryptoHelper cipher;

        Context context;

        WebDavAccountStore(Context context) {
            this.context = context;
            this.cipher = new CryptoHelper("File Manager WebDAV Cipher");
        }

        // -100 stands for a new account appended at the end
        int resolveIndex(int t) {
            if (t == -100) {
                return getCount();
            }

            return t;
        }

        @Override
        public void remove(int idx) {
            SharedPreferences prefs = this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .remove("version_" + idx)
                    .remove("name_" + idx)
                    .remove("host_" + idx)
                    .remove("port_" + idx)
                    .remove("username_" + idx)
                    .remove("password_" + idx)
                    .remove("initialPath_" + idx)
                    .remove("encryption_" + idx)
                    .remove("ignorecert_" + idx)
                    .remove("created_" + idx)
                    .remove("expectcontinue_" + idx)
                    .commit();
        }

        /** Stores the name the account is shown under. */
        @Override
        public void rename(int idx, String name) {
            this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE).edit()
                    .putString("name_" + idx, name).commit();
        }

        @Override
        public LocationItem getAccount(int idx) {
            SharedPreferences prefs = this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            // Missing keys fall back to a null name, the user name "anonymous" and a creation time
            // of 0.
            String name = prefs.getString("name_" + idx, null);
            String username = prefs.getString("username_" + idx, "anonymous");
            long created = prefs.getLong("created_" + idx, 0);
            return new LocationItem(com.sollavex.filemanager.StorageLocation.WEBDAV, idx, name, username, null, created);
        }

        @Override
        public FileDetails getServer(int idx) {
            FileDetails fileDetails = new FileDetails();

            SharedPreferences prefs = this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);

            // Version 2 passwords go through decryptAes with the host as an extra argument; any
            // other version, including a missing key read as 0, goes through decryptDes.
            // saveAccount always writes version 2, so saving an account again moves it to the
            // first form.
            int version = prefs.getInt("version_" + idx, 0);
            String plainHost = prefs.getString("host_" + idx, "");
            fileDetails.setPath(plainHost);

            int port = prefs.getInt("port_" + idx, getDefaultPort());
            fileDetails.setSize(port);

            String username = prefs.getString("username_" + idx, "anonymous");
            fileDetails.setMimeType(username);

            String encryptedPassword = prefs.getString("password_" + idx, "");
            String password;
            if (version == 2) {
                password = this.cipher.decryptAes(plainHost, encryptedPassword);
            } else {
                password = this.cipher.decryptDes(encryptedPassword);
            }
            fileDetails.setModified(password);

            String initialPath = prefs.getString("initialPath_" + idx, null);
            fileDetails.setCreated(initialPath);

            // Encryption defaults to 1, so an account without this key connects over HTTPS.
            int encryption = prefs.getInt("encryption_" + idx, 1);
            if (encryption == 1) {
                fileDetails.setWritable(true);
            } else {
                fileDetails.setWritable(false);
            }

            boolean ignoreCert = prefs.getBoolean("ignorecert_" + idx, false);
            fileDetails.setExecutable(ignoreCert);

            // The display name travels in the extension field, as saveAccount reads it back from
            // there.
            String name = prefs.getString("name_" + idx, "");
            fileDetails.setExtension(name);

            return fileDetails;
        }

        @Override
        public void saveServer(int idx, final FileDetails details, final ResultListener listener, boolean connect) {
            // Index -100 is turned into the next free slot before either branch. With connect the
            // settings are probed first and saved only on success; without it they are saved at
            // once.
            final int t = resolveIndex(idx);
            if (connect) {
                this.currentTask = new ConnectTask(this.context, details, new TaskCallback() {
                    @Override
                    public void onStart() {
                        listener.onConnecting(com.sollavex.filemanager.StorageLocation.WEBDAV);
                    }

                    @Override
                    public void onResult(boolean success, Object object) {
                        if (success) {
                            WebDavAccountStore.this.saveAccount(t, details);
                            // An open window for this account that is still connected is marked
                            // not connected, since its saved settings have just changed.
                            FileStorage window = ViewerRegistry.getByType(com.sollavex.filemanager.StorageLocation.WEBDAV, t);
                            if (window.isConnected()) {
                                WebDavFileSystem fileSystem = (WebDavFileSystem) window.getFileSystem();
                                fileSystem.setConnected(false);
                            }
                            listener.onConnected(com.sollavex.filemanager.StorageLocation.WEBDAV, t);
                        } else {
                            String errorMessage = null;
                            if (object instanceof Exception) {
                                Exception exception = (Exception) object;
                                errorMessage = exception.getMessage();
                            }
                            // The message comes only from an Exception. ConnectTask passes its
                            // WebDavException failure, or null.
                            listener.onConnectFailed(com.sollavex.filemanager.StorageLocation.WEBDAV, details.getPath(), details.getSize(), details.getMimeType(), errorMessage);
                        }
                    }
                });
                this.currentTask.execute();
            } else {
                this.saveAccount(t, details);
                listener.onConnected(com.sollavex.filemanager.StorageLocation.WEBDAV, t);
            }
        }

        int getCount() {
            SharedPreferences prefs = this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("count", 0);
            return count;
        }

        @Override
        public List<LocationItem> listAccounts() {
            List<LocationItem> list = new ArrayList<LocationItem>();
            SharedPreferences prefs = this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String host = prefs.getString("host_" + i, null);
                if (host != null) {
                    list.add(getAccount(i));
                }
            }
            return list;
        }

        void saveAccount(int idx, FileDetails details) {
            // An index at or past count is a new account: it gets a creation time and count
            // becomes idx + 1, e.g. count 2 and idx 2 give count 3, while idx 0 leaves count and
            // the creation time unchanged.
            boolean update = false;

            SharedPreferences prefs = this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            if (idx >= prefs.getInt("count", 0)) {
                update = true;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // The password is encrypted together with the host, so decryptAes in getServer needs
            // that same stored host.
            editor.putInt("version_" + idx, 2)
                    .putString("host_" + idx, details.getPath())
                    .putInt("port_" + idx, details.getSize())
                    .putString("username_" + idx, details.getMimeType())
                    .putString("password_" + idx, this.cipher.encryptAes(details.getPath(), details.getModified()))
                    .putString("name_" + idx, details.getExtension())
                    .putString("initialPath_" + idx, details.getCreated())
                    .putInt("encryption_" + idx, details.isWritable() ? 1 : 0)
                    .putBoolean("ignorecert_" + idx, details.isExecutable());
            if (update) {
                editor.putLong("created_" + idx, System.currentTimeMillis());
            }
            if (update) {
                editor.putInt("count", idx + 1);
            }
            // commit writes synchronously, so the new account is in the preferences before
            // listener.onConnected runs.
            editor.commit();
        }
    }
}
