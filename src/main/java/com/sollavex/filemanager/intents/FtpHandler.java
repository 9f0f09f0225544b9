/*
 * Connects to FTP and FTPS servers through Apache commons-net and presents them as a file system.
 * Connecting loads a profile from FtpProfileStore by this file system's index and hands it to a
 * background ConnectTask. That task opens a logged-in client and installs the client, the profile
 * and the home path under lock. Lookups, listings, renames, deletes and folder creation all use
 * that one shared command client while holding lock, and it is reconnected when a NOOP fails. Each
 * read and each write opens a separate client, which is closed when the stream or the write ends.
 * Every server operation needs a successful connect first, because requireProfile throws until
 * ConnectTask has set the profile.
 */
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileDetails;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.error.CancelException;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.listener.ResultListener;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.util.Preconditions;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * FTP / FTPS file system over Apache commons-net. Listings and small commands share one control
 * connection; every read or write stream gets its own connection, closed with the stream, so a
 * transfer never blocks browsing.
 *
 * Profiles live in "FTPPrefs" under keys suffixed with the profile index, in the FileDetails layout
 * ServerEditDialog uses: label = domain, path = host, size = port, mimeType = username, modified =
 * password, created = initial path, extension = display name, hidden = active mode, readable =
 * implicit FTPS, parentPath = charset, writable = FTPS.
 */
public class FtpHandler extends AbstractFileSystem {
    private static final Logger log = Logger.getLogger("FileManager.FtpHandler");

    /**
     * One timeout in milliseconds, used for connecting, for control replies and for data sockets
     * on every client that openClient makes.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Created on the first getInstance call with the application context, so the store never keeps
     * an activity alive.
     */
    static FtpProfileStore instance;

    public static FtpProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new FtpProfileStore(context.getApplicationContext());
        }
        return instance;
    }

    public static int getDefaultPort() {
        return 21;
    }

    /**
     * Serialises all use of commandClient, because an FTP control connection carries one command
     * at a time. ConnectTask and disconnect also swap the connection fields under it.
     */
    private final Object lock = new Object();
    /**
     * The profile from the last successful connect. It stays null until then, which makes
     * requireProfile fail.
     */
    private FileDetails profile;
    private FTPClient commandClient;
    /**
     * Set through setHomePath after a connect and returned by getHost.
     */
    private String homePath;
    private boolean connected;

    /**
     * Opens and logs in a new connection for profile: FTPS (implicit or explicit) when the secure
     * flag is set, the charset for names, passive mode unless active is chosen, binary transfers.
     */
    static FTPClient openClient(FileDetails p) throws IOException, FileSystemException {
        FTPClient client;
        // The FileDetails fields are reused here: writable selects FTPS, and readable selects
        // implicit TLS (true) over explicit AUTH TLS.
        if (p.isWritable()) {
            client = new FTPSClient(p.isReadable());
        } else {
            client = new FTPClient();
        }
        // parentPath holds the charset name, and without one names are encoded as UTF-8. It is set
        // before connect so the greeting and the login already use it.
        if (!TextUtils.isEmpty(p.getParentPath())) {
            client.setControlEncoding(p.getParentPath());
        } else {
            client.setControlEncoding("UTF-8");
        }
        client.setConnectTimeout(TIMEOUT_MS);
        client.setDefaultTimeout(TIMEOUT_MS);
        client.setDataTimeout(Duration.ofMillis(TIMEOUT_MS));
        // size holds the port, and 0 or a negative value falls back to 21. For example, a profile
        // saved with port 0 connects on 21.
        int port = p.getSize() > 0 ? p.getSize() : getDefaultPort();
        client.connect(p.getPath(), port);
        // connect returns normally even when the server's greeting refuses the session. The reply
        // code is therefore checked, and the socket closed, before throwing.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            closeQuietly(client);
            throw new FileSystemException("FTP connect refused: " + reply);
        }
        String user = p.getMimeType();
        String password = p.getModified();
        // An empty username logs in as anonymous, and a missing password is sent as an empty one.
        if (TextUtils.isEmpty(user)) {
            user = "anonymous";
        }
        if (password == null) {
            password = "";
        }
        // A refused login becomes PermissionDeniedException, so callers can tell bad credentials
        // apart from network failures.
        if (!client.login(user, password)) {
            String reply = client.getReplyString();
            closeQuietly(client);
            throw new PermissionDeniedException("FTP login failed: " + reply);
        }
        // Any IOException during setup after login closes the client, so a half-configured
        // connection is not left open.
        try {
            // PBSZ 0 and PROT P ask the server to encrypt the data channel as well. Without them
            // FTPS would protect only the control connection.
            if (client instanceof FTPSClient) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            // hidden holds the active-mode flag. Otherwise passive mode is used, in which the
            // client opens each data connection to the server.
            if (p.isHidden()) {
                client.enterLocalActiveMode();
            } else {
                client.enterLocalPassiveMode();
            }
            // Binary type transfers bytes unchanged, whereas ASCII type may rewrite line endings
            // in non-text files.
            client.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            closeQuietly(client);
            throw e;
        }
        return client;
    }

    /**
     * Logs out when still connected, then disconnects, and swallows every IOException. A null or
     * already closed client is ignored, so this can run in finally blocks and on failure paths.
     */
    static void closeQuietly(FTPClient client) {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                try {
                    client.logout();
                } catch (IOException ignore) {
                }
                client.disconnect();
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Throws CancelException before the first successful connect, so each server operation stops
     * here instead of connecting with no settings.
     */
    private FileDetails requireProfile() throws FileSystemException {
        if (profile == null) {
            throw new CancelException("Not connected : ftp");
        }
        return profile;
    }

    /**
     * The shared control connection, reconnected when the server dropped it. Callers hold lock.
     */
    private FTPClient getCommandClient() throws FileSystemException {
        // The NOOP round trip checks whether the server has dropped the idle session. A false
        // reply or an IOException closes the old client, and a fresh one is opened with the same
        // profile.
        FileDetails p = requireProfile();
        try {
            if (commandClient != null && commandClient.isConnected()) {
                try {
                    if (commandClient.sendNoOp()) {
                        return commandClient;
                    }
                } catch (IOException ignore) {
                }
                closeQuietly(commandClient);
            }
            commandClient = openClient(p);
            return commandClient;
        } catch (IOException e) {
            // Cleared so the next call opens a new client instead of reusing one that failed.
            commandClient = null;
            throw ExceptionMapper.wrapNetwork("ftp connect", e);
        }
    }

    /**
     * Maps the last reply: 550 and 450 (file unavailable) become GeneralException, 530 and 532
     * (not logged in) become PermissionDeniedException, and anything else a plain
     * FileSystemException. The server's reply text is appended to the message in every case.
     */
    private FileSystemException replyException(String message, FTPClient client) {
        int code = client.getReplyCode();
        String reply = client.getReplyString();
        if (code == 550 || code == 450) {
            return new GeneralException(message + ": " + reply);
        }
        if (code == 530 || code == 532) {
            return new PermissionDeniedException(message + ": " + reply);
        }
        return new FileSystemException(message + ": " + reply);
    }

    /**
     * Connects off the main thread. With a handler it installs the new client; without one, as in
     * profile verification, it only tests the logon and then closes the client.
     */
    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        final FileOperationListener.TaskCallback callback;
        final FileDetails profile;
        final FtpHandler handler;
        /**
         * Written in doInBackground and read in onPostExecute to build the callback's result.
         */
        String homePath;
        String error;

        ConnectTask(FtpHandler handler, FileDetails profile, FileOperationListener.TaskCallback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.handler = handler;
            this.profile = profile;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onStart fires before the background work begins, which is the order TaskCallback
            // promises.
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            FTPClient client;
            try {
                // Any connect or login failure ends here, keeping its message for onResult. The
                // handler's state is left unchanged.
                client = openClient(profile);
            } catch (IOException | FileSystemException e) {
                log.warning("FTP connect failed: " + e.getMessage());
                error = e.getMessage();
                return Boolean.FALSE;
            }
            // created holds the initial path. Without one, the server's working directory after
            // login (PWD) is used, and a failing PWD leaves homePath null.
            homePath = profile.getCreated();
            if (TextUtils.isEmpty(homePath)) {
                try {
                    homePath = client.printWorkingDirectory();
                } catch (IOException ignore) {
                }
            }
            if (handler != null) {
                // Taken under lock so that an operation in progress finishes on the old client
                // before that client is closed and replaced.
                synchronized (handler.lock) {
                    closeQuietly(handler.commandClient);
                    handler.commandClient = client;
                    handler.profile = profile;
                    handler.setHomePath(homePath);
                    handler.connected = true;
                }
            } else {
                closeQuietly(client);
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                if (result) {
                    // A leading separator is added to the home path, so pub becomes /pub. An empty
                    // or null home is passed on unchanged.
                    String home = homePath;
                    if (!TextUtils.isEmpty(home)) {
                        home = PathUtils.addLeadingSeparator(home);
                    }
                    callback.onResult(true, home);
                } else {
                    callback.onResult(false, error);
                }
            }
        }
    }

    void setHomePath(String path) {
        // An empty or null path falls back to getDefaultHost().
        if (TextUtils.isEmpty(path)) {
            homePath = getDefaultHost();
        } else {
            homePath = path;
        }
    }

    @Override
    public String getHost() {
        return homePath;
    }

    @Override
    public void connect(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {
        try {
            // The profile is read fresh from the store on every connect, so edited settings take
            // effect. If reading it or starting the task throws, the callback still gets onStart
            // followed by a failed onResult.
            FileDetails p = getInstance(getContext()).getServer(getIndex());
            new ConnectTask(this, p, callback).execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onStart();
                callback.onResult(false, e.getMessage());
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Only ConnectTask sets this and only disconnect clears it. It is read here without lock.
        return connected;
    }

    @Override
    public void disconnect() {
        synchronized (lock) {
            connected = false;
            closeQuietly(commandClient);
            commandClient = null;
        }
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean supportsUpload() {
        return false;
    }

    @Override
    public int compareNames(String name1, String name2) {
        return -1;
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        // The root is never looked up on the server and always counts as an existing folder.
        if ("/".equals(path)) {
            return FtpEntry.forRoot(this);
        }
        // Looks an entry up by listing its parent and matching the name exactly. For example,
        // /pub/a.txt lists /pub and searches for a.txt; a null parent lists the root.
        String parent = PathUtils.getParentPath(path);
        String name = PathUtils.getFileName(path);
        synchronized (lock) {
            FTPClient client = getCommandClient();
            try {
                FTPFile[] files = client.listFiles(parent == null ? "/" : parent);
                if (files != null) {
                    for (FTPFile f : files) {
                        if (f != null && name.equals(f.getName())) {
                            return new FtpEntry(this, path, f);
                        }
                    }
                }
                // A folder that lists itself as "." (some servers) still exists.
                if (client.changeWorkingDirectory(path)) {
                    return new FtpEntry(this, path, true);
                }
                // A path that is neither listed nor enterable comes back as a missing non-folder
                // entry instead of an error, so callers must check exists().
                return new FtpEntry(this, path, false);
            } catch (IOException e) {
                throw ExceptionMapper.wrapNetwork("ftp getfileinfo", e);
            }
        }
    }

    @Override
    public List<FileObject> listFiles(FileObject folder) throws FileSystemException {
        // A missing folder fails with GeneralException before any network traffic.
        if (!folder.exists()) {
            throw new GeneralException();
        }
        Preconditions.assertTrue(folder.isDirectory());
        String path = folder.getPath();
        List<FileObject> result = new ArrayList<>();
        synchronized (lock) {
            FTPClient client = getCommandClient();
            try {
                FTPFile[] files = client.listFiles(path);
                // A null array, or an empty array with a non-positive reply, means the LIST failed
                // rather than the folder being empty. An empty array with a positive reply is an
                // empty folder.
                if (files == null) {
                    throw replyException("ftp list", client);
                }
                if (files.length == 0 && !FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    throw replyException("ftp list", client);
                }
                for (FTPFile f : files) {
                    // Skips blank names and the . and .. entries that some listings include.
                    if (f == null || TextUtils.isEmpty(f.getName()) || PathUtils.isDotOrDotDot(f.getName())) {
                        continue;
                    }
                    // getFileName keeps only the last part, so a name reported together with a
                    // path still yields a direct child of this folder.
                    String name = PathUtils.getFileName(f.getName());
                    result.add(new FtpEntry(this, PathUtils.resolveChildPath(path, name), f));
                }
            } catch (IOException e) {
                throw ExceptionMapper.wrapNetwork("ftp list", e);
            }
        }
        return result;
    }

    /**
     * A stream on a connection of its own; closing it finishes the transfer and the connection.
     */
    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        final FTPClient client;
        try {
            // A connection of its own, so a long download neither holds lock nor blocks browsing
            // on the command client.
            client = openClient(requireProfile());
        } catch (IOException e) {
            throw ExceptionMapper.wrapNetwork("ftp getinputstream", e);
        }
        try {
            // REST is sent only for a positive offset. For example, offset 4096 resumes the RETR
            // at byte 4096.
            if (offset > 0) {
                client.setRestartOffset(offset);
            }
            InputStream in = client.retrieveFileStream(file.getPath());
            // A null stream means the server refused the RETR. The reply is turned into an
            // exception before the client is closed.
            if (in == null) {
                FileSystemException ex = replyException("ftp retrieve", client);
                closeQuietly(client);
                throw ex;
            }
            // Closing the wrapper closes the data stream, reads the transfer's final reply with
            // completePendingCommand, and then drops the connection even if either step throws.
            // The closed flag makes a second close do nothing.
            return new FilterInputStream(in) {
                boolean closed;

                @Override
                public void close() throws IOException {
                    if (closed) {
                        return;
                    }
                    closed = true;
                    try {
                        super.close();
                        client.completePendingCommand();
                    } finally {
                        closeQuietly(client);
                    }
                }
            };
        } catch (IOException e) {
            closeQuietly(client);
            throw ExceptionMapper.wrapNetwork("ftp getinputstream", e);
        }
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mimeType, long size, Long lastModified,
                          boolean sync, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        // The target must not exist yet; FileStorage deletes an existing target before calling
        // here.
        Preconditions.assertFalse(file.exists());
        FTPClient client;
        try {
            client = openClient(requireProfile());
        } catch (IOException e) {
            throw ExceptionMapper.wrapNetwork("ftp connect", e);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = source.openStream();
            out = client.storeFileStream(file.getPath());
            if (out == null) {
                throw replyException("ftp store", client);
            }
            StreamUtils.copyWithProgress(in, out, size, cancelSignal, progress);
            // The data stream must be closed before completePendingCommand, which waits for the
            // server's final STOR reply; a false result means the upload was rejected. out is
            // nulled so the finally block does not close it a second time.
            out.close();
            out = null;
            if (!client.completePendingCommand()) {
                throw replyException("ftp store", client);
            }
            // The time is sent as UTC yyyyMMddHHmmss, so 0 ms becomes 19700101000000. A null or
            // negative time is skipped.
            if (lastModified != null && lastModified >= 0) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    client.setModificationTime(file.getPath(), fmt.format(new Date(lastModified)));
                } catch (IOException e) {
                    // Servers without MFMT keep the upload time.
                    log.fine("ftp MFMT failed: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapNetwork("ftp writeFile", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            // Every write uses its own client, and that client is closed on every path.
            closeQuietly(client);
        }
    }

    @Override
    public void copyFile(FileObject source, FileObject destination, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        // There is no server-side copy, so the source is read through createSource and uploaded
        // through writeFile on another connection, keeping its time and mime type.
        writeFile(destination, createSource(source), source.getMimeType(), source.getSize(), source.getLastModified(), false, cancelSignal, progress);
    }

    @Override
    public void moveFile(FileObject source, FileObject target, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        Preconditions.assertFalse(target.exists());
        long size = source.getSize();
        synchronized (lock) {
            FTPClient client = getCommandClient();
            try {
                // rename sends RNFR and then RNTO, and a false result means the server refused one
                // of them.
                if (!client.rename(source.getPath(), target.getPath())) {
                    throw replyException("ftp rename", client);
                }
            } catch (IOException e) {
                throw ExceptionMapper.wrapNetwork("ftp rename", e);
            }
        }
        // A rename moves no bytes, so completion is reported at once as size of size.
        if (progress != null) {
            progress.onProgress(size, size);
        }
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        synchronized (lock) {
            FTPClient client = getCommandClient();
            try {
                // Folders go through RMD and files through DELE; RMD only succeeds when the server
                // accepts removing that folder.
                boolean ok = file.isDirectory() ? client.removeDirectory(file.getPath()) : client.deleteFile(file.getPath());
                if (!ok) {
                    throw replyException("ftp delete", client);
                }
            } catch (IOException e) {
                throw ExceptionMapper.wrapNetwork("ftp delete", e);
            }
        }
    }

    @Override
    public void deleteRecursively(FileObject file) throws FileSystemException {
        Logger2.warn("not support delete file recursively");
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        // Returns false instead of throwing on a connect or network failure, as the interface
        // asks. Otherwise the MKD reply decides the result.
        synchronized (lock) {
            try {
                return getCommandClient().makeDirectory(dir.getPath());
            } catch (IOException | FileSystemException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public boolean createFile(FileObject file) {
        return createEmptyFile(file);
    }

    @Override
    void search(FileObject dir, String query, boolean showHidden, ListActionListener listener, CancelSignal cancelSignal) throws FileSystemException {
        searchRecursive(dir, query, showHidden, listener, cancelSignal);
    }

    @Override
    public String getThumbnail(FileObject file) {
        // Only files in the image category get a thumbnail path; every other category returns
        // null.
        if (Category.IMAGE == file.getCategory()) {
            return ThumbnailUtil.getThumbnailPath(file);
        }
        return null;
    }

    /**
     * An FTP entry: attributes come from the listing line; path-only entries stand for missing
     * files (or, with isDirectory, for a folder known only by name).
     */
    public static class FtpEntry extends FileObject {
        private final String path;
        /**
         * The parsed listing line, which is null for path-only entries.
         */
        private final FTPFile file;
        private final boolean exists;
        private final boolean directory;
        /**
         * Resolved on the first getMimeType call and then cached for this entry.
         */
        private String mimeType;

        FtpEntry(FtpHandler fs, String path, FTPFile file) {
            super(fs);
            this.path = path;
            this.file = file;
            this.exists = true;
            this.directory = file.isDirectory();
        }

        FtpEntry(FtpHandler fs, String path, boolean directory) {
            super(fs);
            this.path = path;
            this.file = null;
            // A path-only entry exists only when it is a folder, so an entry built with false
            // stands for a missing file.
            this.exists = directory;
            this.directory = directory;
        }

        static FtpEntry forRoot(FtpHandler fs) {
            return new FtpEntry(fs, "/", true);
        }

        @Override
        public String getName() {
            return PathUtils.getFileName(path);
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getParentPath() {
            return PathUtils.getParentPath(path);
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public boolean isHidden() {
            String name = getName();
            return name != null && name.startsWith(".");
        }

        /** Unparsed permissions (servers that send none) count as allowed. */
        private boolean permitted(int access) {
            if (file == null) {
                return exists;
            }
            // Some listings parse with no permission bits at all, and then every check passes.
            // Otherwise the user's bit decides: for example, r-- passes read but fails write.
            boolean any = file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)
                    || file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION)
                    || file.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION);
            return !any || file.hasPermission(FTPFile.USER_ACCESS, access);
        }

        @Override
        public boolean canRead() {
            return permitted(FTPFile.READ_PERMISSION);
        }

        @Override
        public boolean canWrite() {
            return permitted(FTPFile.WRITE_PERMISSION);
        }

        @Override
        public boolean exists() {
            return exists;
        }

        @Override
        public boolean isSymbolicLink() {
            return file != null && file.isSymbolicLink();
        }

        @Override
        public long getSize() {
            // Unknown sizes, which are negative here, are reported as 0.
            return file == null || file.getSize() < 0 ? 0 : file.getSize();
        }

        @Override
        public long getLastModified() {
            // -1 marks an unknown time, both for path-only entries and for listings without a
            // date.
            if (file == null || file.getTimestamp() == null) {
                return -1;
            }
            return file.getTimestamp().getTimeInMillis();
        }

        @Override
        public int countChildren(boolean showHidden) {
            // -2 marks a non-folder. Folders are not listed just to count their children and get
            // the default count instead.
            if (!isDirectory()) {
                return -2;
            }
            return getDefaultChildCount();
        }

        @Override
        public String getMimeType() {
            if (mimeType == null) {
                mimeType = FileUtils.resolveMime(this, "application/octet-stream");
            }
            return mimeType;
        }
    }

    /**
     * FTP server profiles ("FTPPrefs"). "count" is one past the highest index ever stored, so
     * removed slots stay empty and other indexes keep their meaning.
     */
    public static class FtpProfileStore extends AccountStoreBase {
        final Context context;
        final CryptoHelper cipher;

        FtpProfileStore(Context context) {
            this.context = context;
            this.cipher = new CryptoHelper("File Manager FTPHelper Cipher");
        }

        private SharedPreferences prefs() {
            return context.getSharedPreferences("FTPPrefs", Context.MODE_PRIVATE);
        }

        /**
         * count is one past the highest index ever written, and removed slots still fall inside
         * it.
         */
        int getCount() {
            return prefs().getInt("count", 0);
        }

        @Override
        public void remove(int idx) {
            // count is left as it is, so later profiles keep their indexes, and listAccounts skips
            // this slot because its host_ key is gone.
            prefs().edit()
                    .remove("version_" + idx)
                    .remove("name_" + idx)
                    .remove("domain_" + idx)
                    .remove("host_" + idx)
                    .remove("port_" + idx)
                    .remove("username_" + idx)
                    .remove("password_" + idx)
                    .remove("initialPath_" + idx)
                    .remove("activeMode_" + idx)
                    .remove("implicit_" + idx)
                    .remove("secure_" + idx)
                    .remove("charset_" + idx)
                    .remove("created_" + idx)
                    .commit();
        }

        @Override
        public void rename(int idx, String name) {
            prefs().edit().putString("name_" + idx, name).commit();
        }

        @Override
        public LocationItem getAccount(int idx) {
            SharedPreferences p = prefs();
            String name = p.getString("name_" + idx, null);
            String username = p.getString("username_" + idx, "anonymous");
            String initialPath = p.getString("initialPath_" + idx, null);
            long created = p.getLong("created_" + idx, 0);
            return new LocationItem(StorageLocation.FTP, idx, name, username, initialPath, created);
        }

        @Override
        public List<LocationItem> listAccounts() {
            List<LocationItem> list = new ArrayList<>();
            SharedPreferences p = prefs();
            int count = p.getInt("count", 0);
            // Slots without a host were removed or never saved, so they are skipped.
            for (int i = 0; i < count; i++) {
                if (p.getString("host_" + i, null) != null) {
                    list.add(getAccount(i));
                }
            }
            return list;
        }

        @Override
        public FileDetails getServer(int idx) {
            SharedPreferences p = prefs();
            FileDetails d = new FileDetails();
            String host = p.getString("host_" + idx, "");
            d.setLabel(p.getString("domain_" + idx, ""));
            d.setPath(host);
            d.setSize(p.getInt("port_" + idx, getDefaultPort()));
            d.setMimeType(p.getString("username_" + idx, "anonymous"));
            // The password is decrypted with the stored host, the same value writeProfile
            // encrypted it with, so the host and the password have to be written together.
            d.setModified(cipher.decryptAes(host, p.getString("password_" + idx, "")));
            d.setCreated(p.getString("initialPath_" + idx, null));
            d.setExtension(p.getString("name_" + idx, ""));
            d.setHidden(p.getBoolean("activeMode_" + idx, false));
            d.setReadable(p.getBoolean("implicit_" + idx, false));
            d.setWritable(p.getBoolean("secure_" + idx, false));
            d.setParentPath(p.getString("charset_" + idx, null));
            return d;
        }

        /**
         * -100 appends a new profile. With verify on, the profile is stored only after a logon
         * succeeded, and an open connection of that index is dropped so it reconnects with the new
         * settings.
         */
        @Override
        public void saveServer(int idx, final FileDetails details, final ResultListener listener, boolean verify) {
            // -100 appends the profile at index count, and any other value overwrites that slot.
            final int index = idx == -100 ? getCount() : idx;
            // Without verify, the profile is stored and reported as connected straight away.
            if (!verify) {
                writeProfile(index, details);
                listener.onConnected(StorageLocation.FTP, index);
                return;
            }
            // A ConnectTask with no handler only tests the logon. On failure nothing is stored,
            // and the listener gets the host, port, username and error text.
            new ConnectTask(null, details, new FileOperationListener.TaskCallback() {
                @Override
                public void onStart() {
                    listener.onConnecting(StorageLocation.FTP);
                }

                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        listener.onConnectFailed(StorageLocation.FTP, details.getPath(), details.getSize(),
                                details.getMimeType(), result instanceof String ? (String) result : null);
                        return;
                    }
                    writeProfile(index, details);
                    // An open storage for this index may still be using the old settings.
                    // Disconnecting it makes its next access connect with the new profile.
                    FileStorage fs = ViewerRegistry.getByType(StorageLocation.FTP, index);
                    if (fs.isConnected()) {
                        fs.getFileSystem().disconnect();
                    }
                    listener.onConnected(StorageLocation.FTP, index);
                }
            }).execute();
        }

        void writeProfile(int idx, FileDetails d) {
            SharedPreferences p = prefs();
            // An index at or beyond count is new; only then is the created time set and count
            // raised to idx + 1. For example, saving index 3 when count is 3 makes count 4, while
            // re-saving a slot keeps its created time.
            boolean isNew = idx >= p.getInt("count", 0);
            SharedPreferences.Editor e = p.edit();
            e.putInt("version_" + idx, 2)
                    .putString("domain_" + idx, d.getLabel())
                    .putString("host_" + idx, d.getPath())
                    .putInt("port_" + idx, d.getSize())
                    .putString("username_" + idx, d.getMimeType())
                    .putString("password_" + idx, cipher.encryptAes(d.getPath(), d.getModified()))
                    .putString("initialPath_" + idx, d.getCreated())
                    .putString("name_" + idx, d.getExtension())
                    .putBoolean("activeMode_" + idx, d.isHidden())
                    .putBoolean("implicit_" + idx, d.isReadable())
                    .putBoolean("secure_" + idx, d.isWritable())
                    .putString("charset_" + idx, d.getParentPath());
            if (isNew) {
                e.putLong("created_" + idx, System.currentTimeMillis());
                e.putInt("count", idx + 1);
            }
            // commit writes synchronously, so the profile is stored before the listener is told
            // about it.
            e.commit();
        }
    }
}
