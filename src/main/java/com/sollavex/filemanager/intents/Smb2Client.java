/*
 * Lets the file manager list, stat, read, write, create, rename and delete entries on SMB2 disk
 * shares through the smbj library, and list a server's shares over the SRVSVC RPC pipe. The file
 * operations obtain their session from getConnection, which keeps the cached Session while an echo
 * probe to the configured host succeeds and the credentials still match, and otherwise
 * authenticates a new one. Item paths such as /share/dir/file are split by SmbPath into a share
 * name and a backslash path inside that share. Library failures become FileSystemException
 * subclasses through wrapException or ExceptionMapper, and the two stream classes turn runtime SMB
 * errors into IOException.
 */
package com.sollavex.filemanager.intents;

import android.text.TextUtils;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.mssmb2.messages.SMB2Echo;
import com.hierynomus.protocol.commons.concurrent.Futures;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import com.sollavex.filemanager.crypto.Md4MessageDigest;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.EncodingException;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.NetworkException;
import com.sollavex.filemanager.error.NoSpaceException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.util.DisplayUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Smb2Client {

    /**
     * Used only for severe messages, from a failed echo probe and from a listing error.
     */
    private static final Logger log = Logger.getLogger("FileManager.Smb2Client");

    static {
        // Runs once when the class loads, so an MD4 MessageDigest, which NTLM password hashing
        // uses, is available from the Security providers before any client authenticates.
        registerProvider();
    }

    /**
     * getConnection reads getSession() from this on every call, so a changed host, port or
     * credential takes effect on the next operation.
     */
    SmbFileHelper settings;

    /**
     * The cached authenticated session that the operations share; Smb2InputStream.reopen also
     * refreshes it through getConnection, and getConnection replaces it when it fails the probe or
     * the credential check.
     */
    Session connection;
    /**
     * Built lazily on the first getConnection call and reused for every later connection.
     */
    SMBClient smbClient;

    public Smb2Client(SmbFileHelper settings) {
        this.settings = settings;
    }


    /**
     * Opens with FILE_CREATE, so the open fails if the name already exists, and asks only for
     * write access with sharing open to all. The caller owns the returned handle and must close
     * it.
     */
    private File createFile(Session c, SmbPath path) {
        return ((DiskShare) c.connectShare(path.share))
                .openFile(path.path,
                        EnumSet.of(AccessMask.GENERIC_WRITE),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_CREATE,
                        EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
    }

    /**
     * Connects the transport through connectClient, so a port of zero or below uses the library
     * default, then authenticates a new session on it.
     */
    public static Session connect(SMBClient client, String hostname, int port, AuthenticationContext authContext) throws SMBRuntimeException, IOException {
        return connectClient(client, hostname, port).authenticate(authContext);
    }

    /**
     * Returns false without any network traffic when hasConnection finds no live cached session
     * for this host. Otherwise it sends an SMB2 Echo using the negotiated dialect and waits up to
     * 3000 ms. Any IOException or SMBRuntimeException counts as a failed check, including a
     * timeout surfaced by Futures.get.
     */
    private boolean checkConnection(SmbConfig config) {

        if (!hasConnection(config.hostname, config.port)) {
            return false;
        }
        Connection conn = null;
        try {
            conn = Smb2Client.connectClient(smbClient, config.hostname, config.port);
            // TransportException.Wrapper makes a failed or timed-out wait surface as
            // TransportException, an IOException, so it lands in the catch below.
            Futures.get(
                    conn.send(
                            new SMB2Echo(conn.getNegotiatedProtocol().getDialect()))
                    , 3000
                    , TimeUnit.MILLISECONDS
                    , TransportException.Wrapper
            );

        } catch (IOException | SMBRuntimeException e) {
            // Force-closes the probed connection and ignores errors from the close, so the method
            // still reports false.
            if (conn != null) {
                try {
                    conn.close(true);
                } catch (Exception ignore) {
                }
            }
            log.severe("SMB2 connection check failed");
            return false;
        }
        return true;
    }

    /**
     * True when a live transport to this host is already held, so the echo probe has something to
     * test; otherwise the caller connects anew.
     */
    private boolean hasConnection(String hostname, int port) {
        return connection != null && !isClosed(connection)
                && hostname != null && hostname.equalsIgnoreCase(connection.getConnection().getRemoteHostname());
    }

    /**
     * A session counts as closed once its transport is no longer connected.
     */
    static boolean isClosed(Session session) {
        return session.getConnection() == null || !session.getConnection().isConnected();
    }

    /**
     * A positive port is passed explicitly; zero or a negative value lets the client pick its
     * default port. A NullPointerException raised inside the library is rethrown as IOException,
     * so the callers' IOException handlers deal with it.
     */
    public static Connection connectClient(SMBClient smbClient, String hostname, int port) throws SMBRuntimeException, IOException {
        try {
            if (port > 0) {
                return smbClient.connect(hostname, port);
            } else {
                return smbClient.connect(hostname);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IOException("SMB connect", e);
        }
    }

    /**
     * Finds an SMBApiException either as e itself or as the cause of an IOException, then maps its
     * status. Example: an IOException caused by STATUS_LOGON_FAILURE becomes
     * PermissionDeniedException, and STATUS_DISK_FULL becomes NoSpaceException. Any other non-null
     * status gives a FileSystemException whose message carries the numeric status value.
     */
    public static FileSystemException wrapException(Exception e) {
        SMBApiException smbApiException = null;
        if (e instanceof SMBApiException) {
            smbApiException = (SMBApiException) e;
        } else if (e instanceof IOException) {
            if (e.getCause() instanceof SMBApiException) {
                smbApiException = (SMBApiException) e.getCause();
            }
        }
        if (smbApiException != null) {
            NtStatus status = smbApiException.getStatus();
            if (isNotFound(status)) {
                return new GeneralException(e);
            } else if (isAccessDenied(status)) {
                return new PermissionDeniedException(e);
            } else if (status == NtStatus.STATUS_DISK_FULL) {
                return new NoSpaceException(e);
            } else if (status == NtStatus.STATUS_NOT_SAME_DEVICE) {
                return new EncodingException(e);
            } else if (status != null){
                return new FileSystemException("NtStatus : " + status.getValue(), e);
            }
        }

        // Reached when no SMB status was found. That covers plain exceptions and an
        // SMBApiException whose status is null.
        if (e instanceof ConnectException) {
            return new NetworkException(e);
        } else {
            return new FileSystemException(e);
        }
    }

    /**
     * The four statuses grouped here are mapped to GeneralException by wrapException. getFileInfo
     * also uses them to treat a path as nonexistent rather than as an error.
     */
    private static boolean isNotFound(NtStatus status) {

        return status == NtStatus.STATUS_NO_SUCH_FILE
                || status == NtStatus.STATUS_OBJECT_NAME_INVALID
                || status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND
                || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND;
    }
    /**
     * A logon failure is grouped with access denied, so wrong credentials surface as
     * PermissionDeniedException.
     */
    private static boolean isAccessDenied(NtStatus status) {
        return status == NtStatus.STATUS_ACCESS_DENIED
                || status == NtStatus.STATUS_LOGON_FAILURE;
    }


    /**
     * Sends writes to the remote file's output stream through DelegatingOutputStream. Each
     * override rethrows SMBRuntimeException as IOException, so callers only need to handle the
     * checked type.
     */
    static class Smb2OutputStream extends DelegatingOutputStream{

        Session connection;
        File remoteFile;

        Smb2OutputStream(Session connection, File remoteFile) {
            super(remoteFile.getOutputStream());
            this.connection = connection;
            this.remoteFile = remoteFile;
        }

        @Override
        public void close() throws IOException {
            // Closes the stream before the file handle, so buffered data goes out while the handle
            // is still open. If the first close throws, control leaves before remoteFile.close
            // runs.
            try {
                super.close();
            } catch (SMBRuntimeException e) {
                e.printStackTrace();
                throw new IOException(e);
            }
            try {
                remoteFile.close();
            } catch (SMBRuntimeException e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                super.flush();
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            try {
                super.write(b);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                super.write(b, off, len);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                super.write(b);
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }        }
    }

    /**
     * Counts bytes handed out in position so reopen() can resume at the same offset. Every read
     * first checks isClosed(connection) and reopens when it returns true; skip does not check it.
     */
    static class Smb2InputStream extends WrappedInputStream {

        /**
         * Used by reopen to get a session and to reopen the same path.
         */
        Smb2Client owner;
        Session connection;
        File remoteFile;
        SmbPath path;
        /**
         * Bytes consumed so far through reads and skips. It starts at 0 and becomes the offset
         * that reopen skips to.
         */
        long position;

        Smb2InputStream(Smb2Client owner, Session connection, File remoteFile, SmbPath path) {
            // Starts with the first handle's stream; reopen later swaps the source through
            // setSource.
            super(remoteFile.getInputStream());
            this.connection = connection;
            this.remoteFile = remoteFile;
            this.path = path;
            this.owner = owner;
        }

        // Opens the file again on a new connection and resumes at the current position
        private void reopen() throws IOException {
            try {
                // May return the cached session or a freshly authenticated one. Either way it also
                // becomes the owner's cached session.
                Session c = owner.getConnection();
                File smbFile = owner.openForRead(c, path);
                InputStream s = smbFile.getInputStream();
                // Moves the new stream to the saved offset. For example, after 4096 bytes were
                // read, the next read continues at byte 4096 instead of restarting at 0.
                s.skip(position);
                setSource(s);
                // The handle and session fields are replaced only after the new stream is
                // installed. If opening or skipping throws, the fields keep their old values.
                remoteFile = smbFile;
                connection = c;
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            // Closes the wrapped stream, then the handle; runtime SMB errors from either step come
            // back as IOException.
            try {
                super.close();
                remoteFile.close();
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int read() throws IOException {
            if (isClosed(connection)) {
                reopen();
            }
            int r = super.read();
            // -1 at end of stream leaves position unchanged.
            if (r >= 0) {
                position ++;
            }
            return r;
        }

        @Override
        public long skip(long n) throws IOException {
            // Adds the count actually skipped rather than n. A skip cut short at end of file
            // therefore keeps position equal to the real offset.
            long r = super.skip(n);
            position += r;
            return r;
        }

        @Override
        public int read(byte[] b) throws IOException {

            if (isClosed(connection)) {
                reopen();
            }
            int r = super.read(b);
            // A return of 0 from an empty buffer adds nothing, and -1 at end of stream is
            // excluded.
            if (r >= 0) {
                position += r;
            }
            return r;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (isClosed(connection)) {
                reopen();
            }
            int r = super.read(b, off, len);
            if (r >= 0) {
                position += r;
            }
            return r;
        }


    }

    /**
     * Decides whether the cached session was authenticated as the configured user. The same object
     * or two nulls match, and one null alone does not. Otherwise username, password and domain
     * must each compare equal through DisplayUtils.isEqual.
     */
    private boolean sameCredentials(AuthenticationContext current, AuthenticationContext checking) {
        if (current == checking) return true;
        if (current == null || checking == null) return false;

        if (!DisplayUtils.isEqual(current.getUsername(), checking.getUsername()))
            return false;

        if (!DisplayUtils.isEqual(current.getPassword(), checking.getPassword()))
            return false;

        if (!DisplayUtils.isEqual(current.getDomain(), checking.getDomain()))
            return false;

        return true;

    }


    /**
     * Converts separators only, e.g. "dir/sub/file.txt" becomes "dir\sub\file.txt".
     */
    private static String toSmbPath(String path) {
        return path.replace('/', '\\');
    }

    /**
     * A null password becomes an empty char array. The constructor takes username, password and
     * domain in that order, unlike this method's parameters.
     */
    public static AuthenticationContext newAuthContext(String domain, String username, String password) {
        return new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(), domain);
    }

    /**
     * Enables multi-protocol negotiation and sets the limits in milliseconds: 35000 general, 10000
     * transact, 15000 socket, 15000 write and 3000 read. The read buffer is 262144 bytes and the
     * write buffer 524288 bytes.
     */
    public static SMBClient buildClient() {

        com.hierynomus.smbj.SmbConfig.Builder builder = com.hierynomus.smbj.SmbConfig.builder();
        builder.withMultiProtocolNegotiate(true);
        builder.withTimeout(35000, TimeUnit.MILLISECONDS);
        builder.withTransactTimeout(10000, TimeUnit.MILLISECONDS);
        builder.withSoTimeout(15000, TimeUnit.MILLISECONDS);
        builder.withWriteTimeout(15000, TimeUnit.MILLISECONDS);
        builder.withReadTimeout(3000, TimeUnit.MILLISECONDS);
        builder.withReadBufferSize(256*1024);
        builder.withWriteBufferSize(512*1024);
        return new SMBClient(builder.build());
    }

    /**
     * On the first call there is no cached session, so checkConnection returns false and the drop
     * branch runs with nothing to close. The second check then connects with the configured host,
     * port and credentials. With a live session and a passing probe, it reconnects only when the
     * credentials changed. For example, after the user edits the password, sameCredentials fails,
     * so the old session is closed and a new one is returned.
     */
    private Session getConnection() throws SMBRuntimeException, IOException {
        SmbConfig settings = this.settings.getSession();
        if (smbClient == null) {
            smbClient = buildClient();
        }

        if (!checkConnection(settings)) {
            // Errors while closing a failed session are ignored because the field is cleared right
            // after.
            if (connection != null && !isClosed(connection)) {
                try {
                    connection.close();
                } catch (IOException | SMBRuntimeException e) {
                }
            }
            connection = null;
        }

        if (connection == null
                || isClosed(connection)
                || isClosed(connection)
                || !sameCredentials(connection.getAuthenticationContext(), settings.authContext)) {

            if (connection != null && !isClosed(connection)) {
                try {
                    connection.close();
                } catch (IOException | SMBRuntimeException e) {
                }
            }
            connection = connect(smbClient, settings.hostname, settings.port, settings.authContext);

            return connection;
        }
        return connection;
    }

    /**
     * Maps the JCA name "MessageDigest.MD4" to the Md4MessageDigest class, under provider name
     * MYMD4 at version 0.1.
     */
    public static class Md4Provider extends java.security.Provider {
        protected Md4Provider() {
            super("MYMD4", 0.1, "MD4 provider");
            put("MessageDigest.MD4", Md4MessageDigest.class.getName());
        }
    }

    /**
     * Set after the first registration so later calls to registerProvider add nothing.
     */
    static boolean providerRegistered;
    static void registerProvider() {
        if (!providerRegistered) {
            // Security.addProvider appends at the lowest preference, so an MD4 digest from an
            // already installed provider is chosen first.
            Security.addProvider(new Md4Provider());
            providerRegistered = true;
        }
    }

    /**
     * A null share means the server root "/". A non-null share with a null path means the share
     * itself rather than an entry in it.
     */
    private static class SmbPath {
        String share;
        String path;

        SmbPath(String share, String path) {
            this.share = share;
            this.path = path;
        }

        static SmbPath fromItem(FileObject item) {
            return SmbPath.parse(item.getPath());
        }

        // "/share/dir/file" -> share "share", path "dir\file"
        static SmbPath parse(String smbPath) {
            // Examples: "/" gives (null, null); "/docs" gives ("docs", null); "/docs/a/b.txt"
            // gives ("docs", "a\b.txt"); "/docs/" gives ("docs", "") with an empty, not null,
            // path. An empty string makes substring(1) throw StringIndexOutOfBoundsException,
            // which getFileInfo and listFiles catch.
            if ("/".equals(smbPath)) {
                return new SmbPath(null, null);
            } else {
                // Searching from index 1 skips the leading slash, so this finds the slash that
                // ends the share name.
                int second = smbPath.indexOf("/", 1);

                if (second < 0) {
                    String share = smbPath.substring(1);
                    return new SmbPath(share, null);
                } else {
                    String share = smbPath.substring(1, second);

                    String path = smbPath.substring(second+1);
                    path = Smb2Client.toSmbPath(path);
                    return new SmbPath(share, path);
                }
            }
        }
    }

    /**
     * FILE_OPEN opens only an existing file. It asks for read access, with sharing open to all so
     * other clients can keep using the file. openInputStream and Smb2InputStream.reopen both use
     * it.
     */
    private File openForRead(Session c, SmbPath path) throws IOException {
        return ((DiskShare) c.connectShare(path.share))
                .openFile(path.path, EnumSet.of(AccessMask.GENERIC_READ), null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
    }

    /**
     * Same options as openForRead but with write access. Only setLastModified uses it, to write
     * the basic file information.
     */
    private File openForWrite(Session c, SmbPath path) {
        return ((DiskShare) c.connectShare(path.share))
                .openFile(path.path, EnumSet.of(AccessMask.GENERIC_WRITE), null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
    }

    /**
     * Only the third time field carries the new value; the others use FileBasicInformation.DONT_SET. The
     * finally block closes the handle on both success and failure and ignores close errors.
     */
    public void setLastModified(FileObject path, long lastModified) throws FileSystemException {
        DiskEntry remoteFile = null;
        Session c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.fromItem(path);
            // A null path means the item is the root or a share itself, which has no timestamp to
            // set.
            if (smbPath.path == null) {
                throw new FileSystemException("SMB Share cannot be target");
            }
            remoteFile = openForWrite(c, smbPath);
            // FileTime.ofEpochMillis converts Unix milliseconds to SMB file time. The trailing 0
            // is the attributes field, which SMB treats as leaving attributes unchanged.
            remoteFile.setFileInformation(
                    new FileBasicInformation(
                            FileBasicInformation.DONT_SET,
                            FileBasicInformation.DONT_SET,
                            FileTime.ofEpochMillis(lastModified),
                            FileBasicInformation.DONT_SET,0));

        } catch (SMBApiException e) {
            e.printStackTrace();
            throw wrapException(e);
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapNetwork("smb2 setLastModified", e);
        } finally {
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns false for the root or a share, when the name already exists (FILE_CREATE), or on any
     * IO or runtime SMB error. On success the new handle is closed at once, leaving an empty file.
     */
    public boolean createFile(FileObject path) {
        Session c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.parse(path.getPath());
            if (smbPath.path == null) {
                return false;
            }
            File remoteFile = createFile(c, smbPath);
            remoteFile.close();
            return true;
        } catch (IOException | SMBRuntimeException e) {
        }
        return false;
    }

    /**
     * Returns false for the root or a share and prints, then swallows, connection and SMB errors.
     */
    public boolean createDirectory(FileObject path) {
        Session c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.parse(path.getPath());
            if (smbPath.path == null) {
                return false;
            }
            DiskShare f = (DiskShare) c.connectShare(smbPath.share);
            f.mkdir(smbPath.path);
            return true;
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether to call rmdir or rm comes from the FileObject's own isDirectory flag, not from the
     * server. The false passed to rmdir asks for a non-recursive removal, so a non-empty directory
     * fails with an SMB status mapped by wrapException.
     */
    public void delete(FileObject path) throws FileSystemException {
        Session c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.fromItem(path);
            if (smbPath.path == null) {
                throw new FileSystemException("SMB Share cannot be deleted");
            }

            DiskShare f = (DiskShare) c.connectShare(smbPath.share);
            if (path.isDirectory()) {
                f.rmdir(smbPath.path, false);
            } else {
                f.rm(smbPath.path);
            }
        } catch (SMBApiException e) {
            throw wrapException(e);
        } catch (IOException | SMBRuntimeException e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Logs off only a live session and ignores TransportException. The connection field is left as
     * it is, and the next getConnection decides whether to reuse or replace it.
     */
    void disconnect() {
        if (connection != null && !isClosed(connection)) {
            try {
                connection.logoff();
            } catch (TransportException ignore) {
            }
        }
    }

    /**
     * "/" is answered locally without connecting. A missing path returns FileItem2.forPath rather
     * than throwing, and only disk shares are supported.
     */
    public FileItem2 getFileInfo(String path) throws FileSystemException {
        Session c;
        try {
            if ("/".equals(path)) { // Special path for /
                return FileItem2.forDirectory(settings, path);
            }
            c = getConnection();

            SmbPath smbPath = SmbPath.parse(path);

            // connectShare needs the share name. For a share-level path such as "/docs",
            // smbPath.path is null here.
            Share share = c.connectShare(smbPath.share);
            if (share instanceof DiskShare) {
                FileAllInformation info =
                        ((DiskShare) share).getFileInformation(smbPath.path);
                return new FileItem2(settings, path, info);
            } else {
                // Non-disk shares are rejected with their class name in the message.
                throw new FileSystemException("This type of share is not supported : " + share.getClass().getName());
            }
        } catch (SMBApiException e) {
            if (isNotFound(e.getStatus())) {
                return FileItem2.forPath(settings, path);
            } else {
                e.printStackTrace();
                throw wrapException(e);
            }

        } catch (IOException | SMBRuntimeException | IllegalArgumentException e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapNetwork("smb2 getfileinfo", e);
        } catch (StringIndexOutOfBoundsException e) {
            ErrorReport error = CrashReporter.newReport();
            error.init();
            error.title("SMB INVALID SHARENAME");
            error.detail("path:" + path);
            error.send();
            throw ExceptionMapper.wrapNetwork("smb2 getfileinfo 2", e);
        }
    }

    /**
     * Sends a crash report for a root or share-level path before throwing. A non-zero seek is
     * applied with skip, which also sets position. For example, seek 1000 followed by 500 bytes
     * read would make a later reopen resume at 1500.
     */
    public InputStream openInputStream(FileObject path, long seek) throws FileSystemException {
        SmbPath smbPath;
        try {
            Session c;
            smbPath = SmbPath.fromItem(path);
            if (smbPath.path == null) {
                ErrorReport error = CrashReporter.newReport();
                error.init();
                error.title("Invalid SMB File Path");
                error.attachStackTrace();
                error.detail(path.getPath());
                error.send();

                throw new FileSystemException("Invalid File Path!!");
            }

            c = getConnection();
            final File remoteFile = openForRead(c, smbPath);
            Smb2InputStream smb2InputStream = new Smb2InputStream(this, c, remoteFile, smbPath);
            if (seek != 0) {
                smb2InputStream.skip(seek);
            }
            return smb2InputStream;
        } catch (SMBApiException e) {
            e.printStackTrace();
            // Unlike several other methods, both catches here go through wrapException. An
            // IOException carrying an SMBApiException cause is still mapped by status.
            throw wrapException(e);
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw wrapException(e);
        }
    }

    /**
     * Opens with FILE_CREATE, so writing to a name that already exists fails with an
     * SMBApiException mapped by wrapException. The returned stream owns the handle and closes it
     * on close.
     */
    public OutputStream openOutputStream(FileObject path) throws FileSystemException {
        try {
            Session c = getConnection();
            SmbPath smbPath = SmbPath.fromItem(path);
            if (smbPath.path == null) {
                throw new FileSystemException("SMB Share cannot be target");
            }

            final File remoteFile = createFile(c, smbPath);
            return new Smb2OutputStream(c, remoteFile);
        } catch (SMBApiException e) {
            e.printStackTrace();
            throw wrapException(e);
        } catch (IOException | SMBRuntimeException e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapNetwork("smb2 getoutputstream", e);
        }
    }

    /**
     * For "/", the shares come from the SRVSVC pipe. Only entries whose type equals 0 or
     * Integer.MIN_VALUE are kept, each as a directory "/" plus its name. Any other path lists the
     * directory inside its share.
     */
    public List<FileObject> listFiles(FileObject root) throws FileSystemException {
        Session c;
        try {
            c = getConnection();

            List<FileObject> objects = new ArrayList<>();

            String path = root.getPath();
            // Special case - list share
            if ("/".equals(path)) {
                SMBTransportFactories sr = SMBTransportFactories.SRVSVC;
                RPCTransport session2 = sr.getTransport(c);
                ServerService s = new ServerService(session2);
                for (NetShareInfo1 share: s.getShares1()) {
                    long type = share.getType();
                    if (type == 0 || type == Integer.MIN_VALUE) {
                        FileObject obj = FileItem2.forDirectory(settings, "/" + share.getNetName());
                        objects.add(obj);
                    }
                }
                return objects;
            }


            SmbPath smbPath = SmbPath.fromItem(root);
            Share share = c.connectShare(smbPath.share);
            // A share that is not a DiskShare throws ClassCastException at this cast, and the
            // broad catch below turns it into FileSystemException.
            for (FileIdBothDirectoryInformation fileInfo : ((DiskShare) share).list(smbPath.path)) {
                // Entries rejected by PathUtils.isDotOrDotDot ("." and "..") and entries with empty names are
                // skipped. Each child path is joined onto the root's path.
                if (PathUtils.isDotOrDotDot(fileInfo.getFileName())) {
                    continue;
                }

                if (TextUtils.isEmpty(fileInfo.getFileName())) continue;
                String sub = PathUtils.resolveChildPath(path, fileInfo.getFileName());
                objects.add(new FileItem2(settings, sub, fileInfo));
            }
            return objects;
        } catch (SMBApiException e) {
            log.severe("SMBApiException:"+e.getStatus());
            throw wrapException(e);
        } catch (ClassCastException | IOException | SMBRuntimeException | ArrayIndexOutOfBoundsException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw new FileSystemException(e);
        }
    }

    /**
     * Opens the source with attribute-read, delete and synchronize access, then renames it in
     * place. The false passed to rename asks not to replace an existing target, so a name
     * collision fails. Moves across shares are rejected, and the finally block closes the handle
     * even when the target checks throw.
     */
    public void rename(FileObject oldFile, FileObject newFile) throws FileSystemException {
        Session c;
        try {
            c = getConnection();

            SmbPath oldPath = SmbPath.fromItem(oldFile);
            if (oldPath.path == null) {
                throw new FileSystemException("SMB Share cannot be moved");
            }
            DiskEntry remoteFile = ((DiskShare) c
                    .connectShare(oldPath.share))
                    .open(oldPath.path,
                            EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.DELETE, AccessMask.SYNCHRONIZE),
                            null,
                            SMB2ShareAccess.ALL,
                            SMB2CreateDisposition.FILE_OPEN,
                            null);
            try {
                SmbPath newPath = SmbPath.fromItem(newFile);
                if (newPath.path == null) {
                    throw new FileSystemException("SMB Share cannot be target");
                }

                // oldPath.share is non-null here because a non-null path is only produced together
                // with a share name.
                if (oldPath.share.equals(newPath.share)) {
                    remoteFile.rename(newPath.path, false);
                } else {
                    throw new FileSystemException("SMB cannot move to different share!");
                }
            } finally {
                remoteFile.close();
            }
        } catch (SMBApiException e) {
            throw wrapException(e);
        } catch (IOException | SMBRuntimeException e) {
            throw new FileSystemException(e);
        }
    }

}
