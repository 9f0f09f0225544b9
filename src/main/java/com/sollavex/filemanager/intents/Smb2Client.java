package com.sollavex.filemanager.intents;

import android.text.TextUtils;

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

    private static final Logger log = Logger.getLogger("FileManager.Smb2Client");

    static {
        // Runs once per class load so an "MD4" MessageDigest is resolvable before any connection
        // is made.
        registerProvider();
    }

    SmbFileHelper settings;

    d.i.k.j.c_2 connection;
    d.i.k.b_2 smbClient;

    public Smb2Client(SmbFileHelper settings) {
        this.settings = settings;
    }


    /**
     * FILE_CREATE makes the server report an error when the target already exists instead of
     * overwriting it.
     */
    private d.i.k.k.d_2 createFile(d.i.k.j.c_2 c, SmbPath path) {
        return ((d.i.k.k.c_2) c.a(path.share))
                .v0(path.path,
                        EnumSet.of(d.i.b.a.GENERIC_WRITE),
                        null,
                        d.i.f.n.O,
                        d.i.f.a.FILE_CREATE,
                        EnumSet.of(d.i.f.b_2.FILE_SEQUENTIAL_ONLY));
    }

    public static d.i.k.j.c_2 connect(d.i.k.b_2 client, String hostname, int port, d.i.k.d.b_2 authContext) throws d.i.k.e.c_2, IOException {
        return connectClient(client, hostname, port).u(authContext);
    }

    /**
     * Opens a probe transport only when smbClient.e() accepts the host and port, then waits at
     * most 3000 ms for the reply. Any IOException or library exception closes the probe and yields
     * false.
     */
    private boolean checkConnection(SmbConfig config) {

        if (!smbClient.e(config.hostname, config.port)) {
            return false;
        }
        d.i.k.f.a conn = null;
        try {
            conn = Smb2Client.connectClient(smbClient, config.hostname, config.port);
            d.i.h.b.f.d_2.a(
                    conn.n0(
                            new d.i.f.q.f_2(conn.T().a()))
                    , 3000
                    , TimeUnit.MILLISECONDS
                    , d.i.h.c.e_2.K
            );

        } catch (IOException | d.i.k.e.c_2 e) {
            if (conn != null) {
                try {
                    conn.x(true);
                } catch (Exception ignore) {
                }
            }
            log.severe("SMB2 connection check failed");
            return false;
        }
        return true;
    }

    public static d.i.k.f.a connectClient(d.i.k.b_2 smbClient, String hostname, int port) throws d.i.k.e.c_2, IOException {
        try {
            // A port of 0 or less uses the overload that takes no port.
            if (port > 0) {
                return smbClient.b(hostname, port);
            } else {
                return smbClient.a(hostname);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IOException("SMB connect", e);
        }
    }

    /**
     * The API exception may arrive directly or as the cause of an IOException. Checks run in
     * order: not found, access denied, disk full, not same device, then any other non-null status.
     * A null status or a non-API exception falls through to the ConnectException test, so a
     * ConnectException that wraps a status is mapped by its status.
     */
    public static FileSystemException wrapException(Exception e) {
        d.i.f.p smbApiException = null;
        if (e instanceof d.i.f.p) {
            smbApiException = (d.i.f.p) e;
        } else if (e instanceof IOException) {
            if (e.getCause() instanceof d.i.f.p) {
                smbApiException = (d.i.f.p) e.getCause();
            }
        }
        if (smbApiException != null) {
            d.i.c.a status = smbApiException.a();
            if (isNotFound(status)) {
                return new GeneralException(e);
            } else if (isAccessDenied(status)) {
                return new PermissionDeniedException(e);
            } else if (status == d.i.c.a.STATUS_DISK_FULL) {
                return new NoSpaceException(e);
            } else if (status == d.i.c.a.STATUS_NOT_SAME_DEVICE) {
                return new EncodingException(e);
            } else if (status != null){
                // The message carries the numeric status, e.g. "NtStatus : " followed by its
                // value.
                return new FileSystemException("NtStatus : " + status.getValue(), e);
            }
        }

        if (e instanceof ConnectException) {
            return new NetworkException(e);
        } else {
            return new FileSystemException(e);
        }
    }

    /**
     * getFileInfo also uses this to return a placeholder item instead of throwing.
     */
    private static boolean isNotFound(d.i.c.a status) {

        return status == d.i.c.a.STATUS_NO_SUCH_FILE
                || status == d.i.c.a.STATUS_OBJECT_NAME_INVALID
                || status == d.i.c.a.STATUS_OBJECT_NAME_NOT_FOUND
                || status == d.i.c.a.STATUS_OBJECT_PATH_NOT_FOUND;
    }
    /**
     * Logon failures are grouped here, so bad credentials surface as PermissionDeniedException.
     */
    private static boolean isAccessDenied(d.i.c.a status) {
        return status == d.i.c.a.STATUS_ACCESS_DENIED
                || status == d.i.c.a.STATUS_LOGON_FAILURE;
    }


    /**
     * Rethrows library exceptions as IOException to keep the OutputStream contract. The delegate
     * stream is closed before remoteFile.
     */
    static class Smb2OutputStream extends DelegatingOutputStream{

        d.i.k.j.c_2 connection;
        d.i.k.k.d_2 remoteFile;

        Smb2OutputStream(d.i.k.j.c_2 connection, d.i.k.k.d_2 remoteFile) {
            super(remoteFile.x());
            this.connection = connection;
            this.remoteFile = remoteFile;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } catch (d.i.k.e.c_2 e) {
                e.printStackTrace();
                throw new IOException(e);
            }
            try {
                remoteFile.close();
            } catch (d.i.k.e.c_2 e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                super.flush();
            } catch (d.i.k.e.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            try {
                super.write(b);
            } catch (d.i.k.e.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                super.write(b, off, len);
            } catch (d.i.k.e.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                super.write(b);
            } catch (d.i.k.e.c_2 e) {
                throw new IOException(e);
            }        }
    }

    /**
     * Counts bytes handed out in position so reopen() can resume at the same offset. Every read
     * first checks connection.y() and reopens when it returns true; skip does not check it.
     */
    static class Smb2InputStream extends WrappedInputStream {

        Smb2Client owner;
        d.i.k.j.c_2 connection;
        d.i.k.k.d_2 remoteFile;
        SmbPath path;
        int position;

        Smb2InputStream(Smb2Client owner, d.i.k.j.c_2 connection, d.i.k.k.d_2 remoteFile, SmbPath path) {
            super(remoteFile.u());
            this.connection = connection;
            this.remoteFile = remoteFile;
            this.path = path;
            this.owner = owner;
        }

        // Opens the file again on a new connection and resumes at the current position
        private void reopen() throws IOException {
            try {
                d.i.k.j.c_2 c = owner.getConnection();
                d.i.k.k.d_2 smbFile = owner.openForRead(c, path);
                InputStream s = smbFile.u();
                s.skip(position);
                setSource(s);
                remoteFile = smbFile;
                connection = c;
            } catch (d.i.k.e.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
                remoteFile.close();
            } catch (d.i.k.e.c_2 e) {
                throw new IOException(e);
            }
        }

        @Override
        public int read() throws IOException {
            if (connection.y()) {
                reopen();
            }
            int r = super.read();
            // End of stream returns -1, which must not be added to position.
            if (r >= 0) {
                position ++;
            }
            return r;
        }

        @Override
        public long skip(long n) throws IOException {
            // Adds the count actually skipped, not n: skip(100) with 40 bytes left moves position
            // by 40, keeping resumes exact.
            long r = super.skip(n);
            position += r;
            return r;
        }

        @Override
        public int read(byte[] b) throws IOException {

            if (connection.y()) {
                reopen();
            }
            int r = super.read(b);
            if (r >= 0) {
                position += r;
            }
            return r;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (connection.y()) {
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
     * Returns true for the same reference, including both null, and false when only one is null.
     * Otherwise c(), b() and a() must all match.
     */
    private boolean sameCredentials(d.i.k.d.b_2 current, d.i.k.d.b_2 checking) {
        if (current == checking) return true;
        if (current == null || checking == null) return false;

        if (!DisplayUtils.isEqual(current.c(), checking.c()))
            return false;

        if (!DisplayUtils.isEqual(current.b(), checking.b()))
            return false;

        if (!DisplayUtils.isEqual(current.a(), checking.a()))
            return false;

        return true;

    }


    /**
     * "dir/sub/a.txt" becomes "dir\sub\a.txt".
     */
    private static String toSmbPath(String path) {
        return path.replace('/', '\\');
    }

    /**
     * A null password becomes an empty char array. Note the argument order: username, password,
     * domain.
     */
    public static d.i.k.d.b_2 newAuthContext(String domain, String username, String password) {
        return new d.i.k.d.b_2(username, password == null ? new char[0] : password.toCharArray(), domain);
    }

    /**
     * Durations are in milliseconds. The two sizes are 262144 and 524288 bytes.
     */
    public static d.i.k.b_2 buildClient() {

        d.i.k.c_2.b_2 builder =  d.i.k.c_2.s();
        builder.j(true);
        builder.p(35000, TimeUnit.MILLISECONDS);
        builder.t(10000, TimeUnit.MILLISECONDS);
        builder.m(15000, TimeUnit.MILLISECONDS);
        builder.w(15000, TimeUnit.MILLISECONDS);
        builder.f(3000, TimeUnit.MILLISECONDS);
        builder.l(256*1024);
        builder.v(512*1024);
        return new d.i.k.b_2(builder.a());
    }

    /**
     * Rereads the config on every call, so setting changes take effect on the next operation.
     * Reconnects when there is no cached connection, the probe fails, F() or y() returns true, or
     * the credentials differ from the config. The old connection is closed only while y() is
     * false, and close errors are ignored.
     */
    private d.i.k.j.c_2 getConnection() throws d.i.k.e.c_2, IOException {
        SmbConfig settings = this.settings.getConfig();
        if (smbClient == null) {
            smbClient = buildClient();
        }

        // Dropping the reference forces the reconnect branch below.
        if (!checkConnection(settings)) {
            connection = null;
        }

        if (connection == null
                || connection.F()
                || connection.y()
                || !sameCredentials(connection.q(), settings.authContext)) {

            if (connection != null && !connection.y()) {
                try {
                    connection.close();
                } catch (IOException | d.i.k.e.c_2 e) {
                }
            }
            connection = connect(smbClient, settings.hostname, settings.port, settings.authContext);

            return connection;
        }
        return connection;
    }

    /**
     * Maps "MessageDigest.MD4" to Md4MessageDigest under the provider name "MYMD4", version 0.1.
     */
    public static class Md4Provider extends java.security.Provider {
        protected Md4Provider() {
            super("MYMD4", 0.1, "MD4 provider");
            put("MessageDigest.MD4", Md4MessageDigest.class.getName());
        }
    }

    /**
     * The flag keeps repeated calls from adding a second provider.
     */
    static boolean providerRegistered;
    static void registerProvider() {
        if (!providerRegistered) {
            Security.addProvider(new Md4Provider());
            providerRegistered = true;
        }
    }

    /**
     * Paths must start with "/", because the first character is always dropped. "/" gives share
     * and path both null. "/share" gives a null path. "/share/" gives an empty path, not null. An
     * empty string makes substring(1) throw StringIndexOutOfBoundsException, which getFileInfo and
     * listFiles catch.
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
            if ("/".equals(smbPath)) {
                return new SmbPath(null, null);
            } else {
                // Starts at index 1 to step over the leading slash.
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
     * FILE_OPEN fails when the file is missing, unlike createFile.
     */
    private d.i.k.k.d_2 openForRead(d.i.k.j.c_2 c, SmbPath path) throws IOException {
        return ((d.i.k.k.c_2) c.a(path.share))
                .v0(path.path, EnumSet.of(d.i.b.a.GENERIC_READ), null,
                        d.i.f.n.O,
                        d.i.f.a.FILE_OPEN,
                        EnumSet.of(d.i.f.b_2.FILE_SEQUENTIAL_ONLY));
    }

    private d.i.k.k.d_2 openForWrite(d.i.k.j.c_2 c, SmbPath path) {
        return ((d.i.k.k.c_2) c.a(path.share))
                .v0(path.path, EnumSet.of(d.i.b.a.GENERIC_WRITE), null,
                        d.i.f.n.O,
                        d.i.f.a.FILE_OPEN,
                        EnumSet.of(d.i.f.b_2.FILE_SEQUENTIAL_ONLY));
    }

    /**
     * Only the third time field carries the new value; the others use the constant e_2.f. The
     * finally block closes the handle on both success and failure and ignores close errors.
     */
    public void setLastModified(FileObject path, long lastModified) throws FileSystemException {
        d.i.k.k.b_2 remoteFile = null;
        d.i.k.j.c_2 c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.fromItem(path);
            if (smbPath.path == null) {
                throw new FileSystemException("SMB Share cannot be target");
            }
            remoteFile = openForWrite(c, smbPath);
            remoteFile.r(
                    new d.i.d.e.e_2(
                            d.i.d.e.e_2.f,
                            d.i.d.e.e_2.f,
                            d.i.b.b_2.d(lastModified),
                            d.i.d.e.e_2.f,0));

        } catch (d.i.f.p e) {
            e.printStackTrace();
            throw wrapException(e);
        } catch (IOException | d.i.k.e.c_2 e) {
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
     * A share-only path returns false, and so does every failure.
     */
    public boolean exists(FileObject path) {
        d.i.k.j.c_2 c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.parse(path.getPath());
            if (smbPath.path == null) {
                return false;
            }
            d.i.k.k.d_2 remoteFile = createFile(c, smbPath);
            remoteFile.close();
            return true;
        } catch (IOException | d.i.k.e.c_2 e) {
        }
        return false;
    }

    /**
     * Boolean variant: failures are printed and return false, while delete() throws mapped
     * exceptions.
     */
    public boolean deleteFile(FileObject path) {
        d.i.k.j.c_2 c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.parse(path.getPath());
            if (smbPath.path == null) {
                return false;
            }
            d.i.k.k.c_2 f = (d.i.k.k.c_2) c.a(smbPath.share);
            f.s0(smbPath.path);
            return true;
        } catch (IOException | d.i.k.e.c_2 e) {
            e.printStackTrace();
            return false;
        }
    }

    public void delete(FileObject path) throws FileSystemException {
        d.i.k.j.c_2 c;
        try {
            c = getConnection();
            SmbPath smbPath = SmbPath.fromItem(path);
            if (smbPath.path == null) {
                throw new FileSystemException("SMB Share cannot be deleted");
            }

            d.i.k.k.c_2 f = (d.i.k.k.c_2) c.a(smbPath.share);
            if (path.isDirectory()) {
                f.x0(smbPath.path, false);
            } else {
                f.w0(smbPath.path);
            }
        } catch (d.i.f.p e) {
            throw wrapException(e);
        } catch (IOException | d.i.k.e.c_2 e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Skipped when y() returns true.
     */
    void disconnect() {
        if (connection != null && !connection.y()) {
            connection.l();
        }
    }

    /**
     * "/" is answered locally without connecting. A missing path returns FileItem2.forPath rather
     * than throwing, and only c_2 shares are supported.
     */
    public FileItem2 getFileInfo(String path) throws FileSystemException {
        d.i.k.j.c_2 c;
        try {
            if ("/".equals(path)) { // Special path for /
                return FileItem2.forDirectory(settings, path);
            }
            c = getConnection();

            SmbPath smbPath = SmbPath.parse(path);

            d.i.k.k.k_2 share = c.a(smbPath.share);
            if (share instanceof d.i.k.k.c_2) {
                d.i.d.e.c_2 info =
                        ((d.i.k.k.c_2) share).n0(smbPath.path);
                return new FileItem2(settings, path, info);
            } else {
                throw new FileSystemException("This type of share is not supported : " + share.getClass().getName());
            }
        } catch (d.i.f.p e) {
            if (isNotFound(e.a())) {
                return FileItem2.forPath(settings, path);
            } else {
                e.printStackTrace();
                throw wrapException(e);
            }

        } catch (IOException | d.i.k.e.c_2 | IllegalArgumentException e) {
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
     * A non-zero seek is applied through the wrapper's skip so that position starts at seek. A
     * share-only path is reported and rejected.
     */
    public InputStream openInputStream(FileObject path, long seek) throws FileSystemException {
        SmbPath smbPath;
        try {
            d.i.k.j.c_2 c;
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
            final d.i.k.k.d_2 remoteFile = openForRead(c, smbPath);
            Smb2InputStream smb2InputStream = new Smb2InputStream(this, c, remoteFile, smbPath);
            if (seek != 0) {
                smb2InputStream.skip(seek);
            }
            return smb2InputStream;
        } catch (d.i.f.p e) {
            e.printStackTrace();
            throw wrapException(e);
        } catch (IOException | d.i.k.e.c_2 e) {
            e.printStackTrace();
            throw wrapException(e);
        }
    }

    /**
     * Uses createFile, so the target must not already exist.
     */
    public OutputStream openOutputStream(FileObject path) throws FileSystemException {
        try {
            d.i.k.j.c_2 c = getConnection();
            SmbPath smbPath = SmbPath.fromItem(path);
            if (smbPath.path == null) {
                throw new FileSystemException("SMB Share cannot be target");
            }

            final d.i.k.k.d_2 remoteFile = createFile(c, smbPath);
            return new Smb2OutputStream(c, remoteFile);
        } catch (d.i.f.p e) {
            e.printStackTrace();
            throw wrapException(e);
        } catch (IOException | d.i.k.e.c_2 e) {
            e.printStackTrace();
            throw ExceptionMapper.wrapNetwork("smb2 getoutputstream", e);
        }
    }

    /**
     * "/" lists shares through SRVSVC rather than a directory query. Only share types 0 and
     * Integer.MIN_VALUE are kept.
     */
    public List<FileObject> listFiles(FileObject root) throws FileSystemException {
        d.i.k.j.c_2 c;
        try {
            c = getConnection();

            List<FileObject> objects = new ArrayList<>();

            String path = root.getPath();
            // Special case - list share
            if ("/".equals(path)) {
                d.l.a.a.m.c_2 sr = d.l.a.a.m.c_2.SRVSVC;
                d.l.a.a.m.a session2 = sr.a(c);
                d.l.a.a.j.a s = new d.l.a.a.j.a(session2);
                for (d.l.a.a.j.b.b_2 share: s.g()) {
                    long type = share.d();
                    if (type == 0 || type == Integer.MIN_VALUE) {
                        FileObject obj = FileItem2.forDirectory(settings, "/" + share.b());
                        objects.add(obj);
                    }
                }
                return objects;
            }


            SmbPath smbPath = SmbPath.fromItem(root);
            d.i.k.k.k_2 share = c.a(smbPath.share);
            for (d.i.d.e.m fileInfo : ((d.i.k.k.c_2) share).q0(smbPath.path)) {
                // Entries rejected by PathUtils.isSpecialName and entries with empty names are
                // skipped. Each child path is joined onto the root's path.
                if (PathUtils.isSpecialName(fileInfo.a())) {
                    continue;
                }

                if (TextUtils.isEmpty(fileInfo.a())) continue;
                String sub = PathUtils.join(path, fileInfo.a());
                objects.add(new FileItem2(settings, sub, fileInfo));
            }
            return objects;
        } catch (d.i.f.p e) {
            log.severe("SMBApiException:"+e.a());
            throw wrapException(e);
        } catch (ClassCastException | IOException | d.i.k.e.c_2 | ArrayIndexOutOfBoundsException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw new FileSystemException(e);
        }
    }

    /**
     * Only renames within one share. The share check runs after the source is opened, and the
     * finally block closes the handle even when the target is rejected.
     */
    public void rename(FileObject oldFile, FileObject newFile) throws FileSystemException {
        d.i.k.j.c_2 c;
        try {
            c = getConnection();

            SmbPath oldPath = SmbPath.fromItem(oldFile);
            if (oldPath.path == null) {
                throw new FileSystemException("SMB Share cannot be moved");
            }
            // DELETE access is requested because renaming through an open handle needs it.
            d.i.k.k.b_2 remoteFile = ((d.i.k.k.c_2) c
                    .a(oldPath.share))
                    .t0(oldPath.path,
                            EnumSet.of(d.i.b.a.FILE_READ_ATTRIBUTES, d.i.b.a.DELETE, d.i.b.a.SYNCHRONIZE),
                            null,
                            d.i.f.n.O,
                            d.i.f.a.FILE_OPEN,
                            null);
            try {
                SmbPath newPath = SmbPath.fromItem(newFile);
                if (newPath.path == null) {
                    throw new FileSystemException("SMB Share cannot be target");
                }

                if (oldPath.share.equals(newPath.share)) {
                    remoteFile.l(newPath.path, false);
                } else {
                    throw new FileSystemException("SMB cannot move to different share!");
                }
            } finally {
                remoteFile.close();
            }
        } catch (d.i.f.p e) {
            throw wrapException(e);
        } catch (IOException | d.i.k.e.c_2 e) {
            throw new FileSystemException(e);
        }
    }

}
