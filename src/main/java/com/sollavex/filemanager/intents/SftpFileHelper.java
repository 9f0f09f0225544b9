package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileDetails;
import com.sollavex.filemanager.error.ArchiveException;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileException;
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
import com.sollavex.filemanager.util.ObjectPool;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class SftpFileHelper extends AbstractFileSystem {
    private static final Logger log = Logger.getLogger("FileManager.SftpFileHelper");

    static SftpProfileStore instance;

    public static SftpProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new SftpProfileStore(context.getApplicationContext());
        }
        return instance;
    }

    public static String getKeyType(String key) {
        try {
            BufferedReader reader = new BufferedReader(
                    new StringReader(key));
            String line = reader.readLine();
            if (line != null) {
                line = line.replaceAll("-", "").trim();
                if (line.startsWith("BEGIN"))
                    return line.substring(5).trim();
                return line;
            }
        } catch (IOException e) {
        }
        return "########";
    }

    public static int getDefaultPort() {
        return 22;
    }

    static Session openSession(String username, String password, String host,
                               int port, String privateKey) throws JSchException {
        boolean keyBased = privateKey != null;
        try {
            JSch jsch = new JSch();
            if (keyBased) {
                byte[] passphrase = null;
                if (!TextUtils.isEmpty(password))
                    passphrase = password.getBytes("UTF-8");
                byte[] prv = null;
                if (!TextUtils.isEmpty(privateKey))
                    prv = privateKey.getBytes("UTF-8");
                    jsch.addIdentity("name", prv, null,
                            passphrase);
            }
            Session session = jsch.getSession(username, host, port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            if (!keyBased)
                session.setPassword(password);


            session.connect();
            return session;
        } catch (UnsupportedEncodingException e) {
            throw new JSchException("unsupported encoding", e);
        }

    }


    public static boolean isValidPrivateKey(FileStorage fs, FileObject obj) {
        long length = obj.getSize();
        if (length > 512 * 1024) {
            return false;
        }
        InputStream in = null;
        try {
            in = fs.openInputStream(obj, 0);
            byte[] data = StreamUtils.readAll(in, (int) obj.getSize());
            KeyPair key = KeyPair.load(new JSch(),
                    data, null);
            return key != null;
        } catch (JSchException | FileSystemException | IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            ErrorReport reporter = CrashReporter.newReport();
            reporter.reset();
            reporter.setTag("SSH KEY OOM");
            reporter.setException(e);
            reporter.send();
        } catch (RuntimeException e) {
            ErrorReport reporter = CrashReporter.newReport();
            reporter.reset();
            reporter.setTag("SSH KEY RUNTIME");
            reporter.setException(e);
            reporter.send();
        } finally {
            if(in != null)
            StreamUtils.closeQuietly(in);
        }
        return false;
    }

    private final Object lock = new Object();

    private String host;
    private String username;
    private String password;
    private int port;
    private String privateKey;
    private String homePath;

    private Session primarySession; // session for browsing, reading and managing files
    private Session secondarySession; // session for uploads

    private ChannelPool primaryPool;
    private ChannelPool secondaryPool;
    private AtomicInteger primaryUsers;
    private AtomicInteger secondaryUsers;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable idleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (isIdle()) {
                    log.fine("SFTP session idle timeout disconnect");
                    disconnect();
                }
            }
        }
    };

    public SftpFileHelper() {
        JSch.setConfig("StrictHostKeyChecking", "no");
    }

    private boolean isIdle() {
        boolean p = (primaryUsers == null || primaryUsers.get() == 0);
        boolean s = (secondaryUsers == null || secondaryUsers.get() == 0);
        return p && s;

    }

    private void cancelIdleTimeout() {
        handler.removeCallbacks(idleTimeoutTask);
    }

    private void scheduleIdleCheck() {
        handler.removeCallbacks(idleTimeoutTask);
        if (isIdle()) {
            handler.postDelayed(idleTimeoutTask, 3 * 60000L);
        }
    }

    @Override
    public String getHost() {
        return homePath;
    }

    void setConnectionParams(String username, String password, String host, int port, String privateKey) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.privateKey = privateKey;
    }

    public void setHomePath(String path) {
        if (TextUtils.isEmpty(path)) {
            this.homePath = getDefaultHost();
        } else {
            this.homePath = path;
        }
    }

    /**
     * @throws JSchException if a new session cannot be opened
     */
    private void ensureConnected(boolean primary) throws JSchException {
        Session session = primary ? primarySession : secondarySession;
        if (session == null || !session.isConnected()) {
            log.fine("SFTP session created");
            Session s = openSession(username, password, host, port, privateKey);
            if (primary)
                setPrimarySession(s);
            else
                setSecondarySession(s);
        }
    }

    private void setPrimarySession(Session sess) {
        synchronized (lock) {
            primarySession = sess;
            primaryUsers = new AtomicInteger(0);
            try {
                primarySession.setServerAliveInterval(1000 * 15);
            } catch (JSchException e) {
            }

            primaryPool = new ChannelPool(primarySession);
            scheduleIdleCheck();
        }
    }

    private void setSecondarySession(Session sess){
        synchronized (lock) {
            secondarySession = sess;
            secondaryUsers = new AtomicInteger(0);
            try {
                secondarySession.setServerAliveInterval(1000 * 15);
            } catch (JSchException e) {
            }

            secondaryPool = new ChannelPool(secondarySession);
            scheduleIdleCheck();
        }
    }

    private ChannelWrapper acquirePrimaryChannel() throws FileSystemException {
       return acquireChannel(true);
    }

    private ChannelWrapper acquireSecondaryChannel() throws FileSystemException {
        return acquireChannel(false);
    }
    private ChannelWrapper acquireChannel(boolean primary) throws FileSystemException {
        try {
            synchronized (lock) {
                ensureConnected(primary);
                ChannelPool pool = primary ? primaryPool : secondaryPool;

                ChannelSftp channel = pool.acquireChannel();

                if (channel == null) {
                    throw new FileSystemException("open channel returns null");
                }

                cancelIdleTimeout();

                if (primary) {
                    primaryUsers.incrementAndGet();
                    return new ChannelWrapper(pool, channel, primaryUsers);
                } else {
                    secondaryUsers.incrementAndGet();
                    return new ChannelWrapper(pool, channel, secondaryUsers);
                }
            }
        } catch (JSchException e) {
            throw ExceptionMapper.wrapNetwork("getChannelWrapper", e);
        } catch (FileException e) {
            throw new FileSystemException(e.getMessage(), e);
        }
    }

    // SFTP status codes: 2 = no such file, 3 = permission denied
    private FileSystemException toProfileException(String message, SftpException e) {
        if (e.id == 3) {
            return new PermissionDeniedException(message, e);
        } else if (e.id == 2) {
            return new GeneralException(e);
        } else {
            return ExceptionMapper.wrapNetwork(message, e);
        }
    }


    public String getHomePath() throws FileSystemException {
        ChannelWrapper channel = acquirePrimaryChannel();
        try {
             return  channel.getHomeDirectory();
        } catch (SftpException e) {
            throw toProfileException("getHomePath", e);
        } finally {
            channel.release();
        }
    }

    @Override
    public boolean isConnected() {
        return primarySession != null && primarySession.isConnected();
    }

    @Override
    public void disconnect() {
        cancelIdleTimeout();

        if (primarySession != null && primarySession.isConnected())
            primarySession.disconnect();
        if (secondarySession != null && secondarySession.isConnected())
            secondarySession.disconnect();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean createFile(FileObject parent) {
        return createEmptyFile(parent);
    }

    @Override
    public boolean isReadable(FileObject parent) {
        return true;
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        ChannelWrapper channel = acquirePrimaryChannel();
        try {
            SftpATTRS attrs = channel.getAttributesNoFollow(path);
            return new SftpFile(this, channel, attrs, path);
        } catch (SftpException e) {
            e.printStackTrace();
            // 2 = no such file, 4 = failure
            if (e.id == 2) {
                return new SftpFile(this, path);
            } else if (e.id == 4) {
                channel.quit();
                throw new FileSystemException(e);
            }

            throw toProfileException("getFileInfo", e);
        } finally {
            channel.release();
        }
    }

    @Override
    public InputStream openStream(String path, String type) {
        return openThumbnail(path, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<FileObject> listFiles(FileObject parent) throws FileSystemException {
        if (!parent.isDirectory()) {
            throw new GeneralException();
        }
        FileObject pparent = parent.getParent();
        Preconditions.checkNotNull(pparent);
        String path = parent.getPath();

        ChannelWrapper channel = acquirePrimaryChannel();

        List<FileObject> list = new ArrayList<FileObject>();
        try {
            Vector<?> files = channel.listDirectory(path);

            for (Iterator<?> i = files.iterator(); i.hasNext(); ) {
                Object o = i.next();
                if (o instanceof ChannelSftp.LsEntry) {
                    ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;

                    String fileName = entry.getFilename();

                    if (!PathUtils.isDotOrDotDot(fileName)) {
                        String childPath = PathUtils.resolveChildPath(path, fileName);
                        FileObject item = new SftpFile(this, channel, entry.getAttrs(), childPath);
                        list.add(item);
                    }
                }
            }
        } catch (SftpException e) {
            // 3 = permission denied, 4 = failure
            if (e.id == 3) {
                throw new PermissionDeniedException(e);
            } else if (e.id == 4) {
                channel.quit();
                throw new ArchiveException(e);
            } else {
                channel.quit();
                throw toProfileException("listChildren", e);
            }
        } finally {
            channel.release();
        }

        return list;
    }

    @Override
    public String getThumbnail(FileObject file) {
        Category type = file.getCategory();
        if (Category.IMAGE == type) {
            return ThumbnailUtil.getThumbnailPath(file);
        }
        return null;
    }

    @Override
    public boolean createDirectory(FileObject entry) {
        ChannelWrapper channel = null;
        try {
            channel = acquirePrimaryChannel();
            channel.makeDirectory(entry.getPath());
            return true;
        } catch (SftpException | FileSystemException e) {
            e.printStackTrace();
        } finally {
            if (channel != null) {
                channel.release();
            }
        }
        return false;
    }

    @Override
    public void copyFile(FileObject srcFile, FileObject destinationFolder, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        writeFile(destinationFolder, createSource(srcFile), srcFile.getName(),
                srcFile.getSize(), srcFile.getLastModified(), false, cancelSignal, progress);
    }

    @Override
    public void moveFile(FileObject srcFile, FileObject destinationFolder, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        Preconditions.assertFalse(destinationFolder.exists());
        ChannelWrapper channel = acquirePrimaryChannel();
        try {
            long len = srcFile.getSize();

            channel.renameFile(srcFile.getPath(), destinationFolder.getPath());

            if (progress != null) {
                progress.onProgress(len, len);
            }

        } catch (SftpException e) {
            e.printStackTrace();
            throw toProfileException("moveFile 2", e);
        } finally {
            channel.release();
        }
    }

    @Override
    public void deleteRecursively(FileObject entry) throws FileSystemException {
        Logger2.warn("not support delete file recursively");
    }

    @Override
    public void writeFile(final FileObject destinationFolder, StreamSource contentSource,
                           String fileName, final long size, Long lastModified, boolean append,
                           final CancelSignal cancelSignal, final ProgressListener progress) throws FileSystemException, PlainException {
        Preconditions.assertFalse(destinationFolder.exists());

        ChannelWrapper channel = acquireSecondaryChannel();
        InputStream inputStream = null;
        try {
            inputStream = contentSource.openStream();
            channel.uploadStream(inputStream, destinationFolder.getPath(),
                    new SftpProgressMonitor() {
                        long written = 0;

                        @Override
                        public void init(int op, String src, String dest, long max) {
                            written = 0;
                        }

                        @Override
                        public boolean count(long count) {
                            written += count;
                            if (progress != null)
                                progress.onProgress(written, size);

                            return cancelSignal == null
                                    || !cancelSignal.isCancelled();
                        }

                        @Override
                        public void end() {
                        }
                    });
            if ((cancelSignal != null) && (cancelSignal.isCancelled())) {
                throw new PlainException();
            }

            if ((lastModified != null) && (lastModified > 0)) {
                try {
                    // SFTP modification time is in seconds.
                    channel.setModificationTime(destinationFolder.getPath(), (int) (lastModified / 1000L));
                } catch (Exception localException) {

                }
            }
        } catch (SftpException e) {
            throw toProfileException("sftp writeFile", e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            channel.release();
        }
    }

    @Override
    public void deleteFile(FileObject entry) throws FileSystemException {
        ChannelWrapper channel = acquirePrimaryChannel();
        try {
            SftpATTRS attrs = channel
                    .getAttributes(entry.getPath());
            boolean isDir = attrs.isDir();
            if (isDir) {
                channel.removeDirectory(entry.getPath());
            } else {
                channel.removeFile(entry.getPath());
            }
        } catch (SftpException e) {
            e.printStackTrace();
            throw toProfileException("delete", e);
        } finally {
            channel.release();
        }
    }

    @Override
    public InputStream openInputStream(FileObject src, long offset) throws FileSystemException {
        ChannelWrapper channel = acquirePrimaryChannel();
        try {
            return new SftpInputStream(channel, channel.openInputStream(src.getPath(), offset));
        } catch (SftpException e) {
            channel.release();
            throw toProfileException("sftp getInputStream", e);
        }
    }

    @Override
    synchronized void search(FileObject srcFile, String relativePath,
                                  final boolean overwriteExisting, final ListActionListener listener, CancelSignal cancelSignal) throws FileSystemException {
        searchRecursive(srcFile, relativePath, overwriteExisting, listener, cancelSignal);
    }

    @Override
    public int compareNames(String name1, String name2) {
        return -1;
    }

    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        FileOperationListener.TaskCallback callback;

        String host;
        String username;
        String password;
        int port;
        String privateKey;
        String homePath;

        SftpFileHelper helper;

        public ConnectTask(Context context, SftpFileHelper helper,
                           FileOperationListener.TaskCallback callback, int profileId) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.helper = helper;
            this.callback = callback;
            loadProfile(SftpFileHelper.getInstance(context).getServer(profileId));
        }

        public ConnectTask(FileDetails profile, FileOperationListener.TaskCallback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.callback = callback;
            loadProfile(profile);
        }

        private void loadProfile(FileDetails profile) {
            host = profile.getPath();
            port = profile.getSize();
            username = profile.getMimeType();
            password = profile.getModified();
            homePath = profile.getCreated();
            privateKey = profile.getOwner();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null)
                callback.onStart();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Session sess;
            try {
                sess = openSession(username, password, host, port, privateKey);
            } catch (JSchException e) {
                e.printStackTrace();
                return Boolean.valueOf(false);
            }
            if (helper != null) {
                helper.setPrimarySession(sess);
                helper.setConnectionParams(username, password, host, port, privateKey);
                if (homePath == null) {
                    try {
                        homePath = helper.getHomePath();
                    } catch (FileSystemException e) {
                    }
                }
                helper.setHomePath(homePath);
            } else {
                sess.disconnect();
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                String homeDir = homePath;
                if (!TextUtils.isEmpty(homeDir))
                    homeDir = PathUtils.addLeadingSeparator(homeDir);
                callback.onResult(result, homeDir);
            }
        }
    }

    @Override
    public void connect(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {
        try {
            new SftpFileHelper.ConnectTask(getContext(), this, callback, getIndex()).execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onStart();
                callback.onResult(false, e.getMessage());
            }
        }
    }

    class SftpInputStream extends WrappedInputStream {
        ChannelWrapper channelWrapper;
        boolean closed = false;

        SftpInputStream(ChannelWrapper channel, InputStream in) {
            super(in);
            this.channelWrapper = channel;
        }

        @Override
        public void close() throws IOException {
            if (closed)
                return;
            super.close();
            channelWrapper.release();
            closed = true;
        }
    }

    static class ChannelPool extends ObjectPool<ChannelSftp> {

        Session session;

        public ChannelPool(Session session) {

            this.session = session;
        }

        public ChannelSftp acquireChannel() throws FileException {
            try {
                ChannelSftp channel = acquire();
                if (channel.isClosed())
                    channel = createChannel();
                if (!channel.isConnected())
                    channel.connect();
                return channel;
            } catch (JSchException e) {
                e.printStackTrace();
                ErrorReport reporter = CrashReporter.newReport();
                reporter.reset();
                reporter.setMessage("SFTP CHANNEL OPEN ERROR 1");
                reporter.setException(e);
                reporter.send();
                throw new FileException("Could not acquire channel", e);
            }
        }

        @Override
        protected ChannelSftp createChannel() throws FileException {
            try {
                return (ChannelSftp) session.openChannel("sftp");
            } catch (JSchException e) {
                ErrorReport reporter = CrashReporter.newReport();
                reporter.setMessage("SFTP CHANNEL OPEN ERROR 2");
                reporter.setException(e);
                reporter.send();
                throw new FileException("Could not open channel", e);
            }
        }

        @Override
        protected void closeChannel(ChannelSftp object) {
            object.disconnect();
        }

        public void releaseChannel(ChannelSftp channel) {
            if (channel == null) {
                log.severe("Null channel object error");
                return;
            }
            if (channel.isConnected()) {
                super.release(channel);
                return;
            }
        }
    }

    class ChannelWrapper {
        ChannelSftp channel;
        ChannelPool pool;
        AtomicInteger useCount;

        ChannelWrapper(ChannelPool pool, ChannelSftp channel,
                       AtomicInteger count) {
            this.pool = pool;
            this.channel = channel;
            useCount = count;
        }

        void quit() {
            channel.disconnect();
        }

        InputStream openInputStream(String path, long offset) throws SftpException {
            return channel.get(path, null, offset);
        }

        String getHomeDirectory() throws SftpException {
            return channel.getHome();
        }

        Vector listDirectory(String path) throws SftpException {
            return channel.ls(escapeGlob(path));
        }

        SftpATTRS getAttributesNoFollow(String path) throws SftpException {
            return channel.lstat(escapeGlob(path));
        }

        void makeDirectory(String path) throws SftpException {
            channel.mkdir(path);
        }

        void uploadStream(InputStream input, String remote, SftpProgressMonitor monitor) throws SftpException {
            channel.put(input, escapeGlob(remote), monitor, 4);
        }

        void renameFile(String oldPath, String newpath) throws SftpException {
            channel.rename(escapeGlob(oldPath), escapeGlob(newpath));
        }

        void removeFile(String path) throws SftpException {
            channel.rm(escapeGlob(path));
        }

        void removeDirectory(String path) throws SftpException {
            channel.rmdir(escapeGlob(path));
        }

        SftpATTRS getAttributes(String path) throws SftpException {
            return channel.stat(escapeGlob(path));
        }

        void setModificationTime(String path, int time) throws SftpException {
            channel.setMtime(escapeGlob(path), time);
        }

        String escapeGlob(String path) {
            int count = 0;
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '\\' || c == '?' || c == '*') {
                    count++;
                }
            }
            if (count == 0)
                return path;
            StringBuffer escaped = new StringBuffer(path.length() + count);
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '\\' || c == '?' || c == '*') {
                    escaped.append('\\');
                }
                escaped.append(c);
            }
            return escaped.toString();
        }

        void release() {
            int users = useCount.decrementAndGet();
            pool.releaseChannel(channel);
            if (users <= 0) {
                scheduleIdleCheck();
            }
        }
    }

    public static class SftpProfileStore extends AccountStoreBase {

        Context context;
        CryptoHelper cipher;

        SftpProfileStore(Context context) {
            this.context = context;
            cipher = new CryptoHelper("File Manager SFTPHelper Cipher");
        }

        int getProfileCount() {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs",
                    Context.MODE_PRIVATE);
            return prefs.getInt("count", 0);
        }

        // saves connection with its id
        // set id to -100 to add the profile at the end
        @Override
        public void saveServer(int id, final FileDetails profile, final ResultListener listener, boolean verify) {
            if (id == -100) {
                id = getProfileCount();
            }
            if (verify) {
                final int id0 = id;
                new SftpFileHelper.ConnectTask(profile, new FileOperationListener.TaskCallback() {

                    @Override
                    public void onStart() {
                        listener.onConnecting(StorageLocation.SFTP);
                    }

                    @Override
                    public void onResult(boolean success, Object result) {
                        if (success) {
                            writeProfile(id0, profile);
                            FileStorage fs = ViewerRegistry.getByType(StorageLocation.SFTP, id0);
                            new AbstractFileSystem.PreloadTask(fs.getFileSystem()).execute();
                            listener.onConnected(StorageLocation.SFTP, id0);
                        } else {
                            listener.onConnectFailed(StorageLocation.SFTP, profile.getPath(), profile.getSize(), profile.getMimeType(), null);
                        }
                    }
                }).execute();
            } else {
                writeProfile(id, profile);
                listener.onConnected(StorageLocation.SFTP, id);
            }
        }

        void writeProfile(int id, FileDetails profile) {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs",
                    Context.MODE_PRIVATE);
            boolean newProfile = id >= getProfileCount();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version_" + id, 2)
                    .putString("host_" + id, profile.getPath())
                    .putInt("port_" + id, profile.getSize())
                    .putString("username_" + id, profile.getMimeType())
                    .putString("password_" + id, cipher.encryptAes(profile.getPath(), profile.getModified()))
                    .putString("initialPath_" + id, profile.getCreated())
                    .putString("name_" + id, profile.getExtension());
            if (newProfile) {
                editor.putLong("created_" + id, System.currentTimeMillis());
            }
            if (newProfile) {
                editor.putInt("count", id + 1);
            }
            editor.commit();

            editor = context.getSharedPreferences("SFTPKeyPrefs", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("privateKey_" + id, profile.getOwner());
            editor.commit();
        }

        @Override
        public void remove(int id) {
            context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE)
                    .edit().remove("version_" + id)
                    .remove("name_" + id)
                    .remove("host_" + id)
                    .remove("port_" + id)
                    .remove("username_" + id)
                    .remove("password_" + id)
                    .remove("initialPath_" + id)
                    .remove("name_" + id)
                    .remove("created_" + id).commit();
            context.getSharedPreferences("SFTPKeyPrefs", Context.MODE_PRIVATE)
                    .edit().remove("privateKey_" + id)
                    .commit();
        }

        /** Stores the name the account is shown under. */
        @Override
        public void rename(int idx, String name) {
            context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE).edit()
                    .putString("name_" + idx, name).commit();
        }

        @Override
        public FileDetails getServer(int id) {
            FileDetails fileObject = new FileDetails();
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            int version = prefs.getInt("version_" + id, 0);
            String host = prefs.getString("host_" + id, "");

            fileObject.setPath(host);
            fileObject.setSize(prefs.getInt("port_" + id, 22));
            fileObject.setMimeType(prefs.getString("username_" + id, "anonymous"));
            String password = prefs.getString("password_" + id, "");
            if (version == 2) {
                fileObject.setModified(cipher.decryptAes(host, password));
            } else {
                fileObject.setModified(cipher.decryptDes(password));
            }
            fileObject.setCreated(prefs.getString("initialPath_" + id, null));
            fileObject.setExtension(prefs.getString("name_" + id, ""));
            SharedPreferences publicPrefs = context.getSharedPreferences("SFTPKeyPrefs", Context.MODE_PRIVATE);
            fileObject.setOwner(publicPrefs.getString("privateKey_" + id, null));
            return fileObject;
        }

        @Override
        public com.sollavex.filemanager.cache.LocationItem getAccount(int id) {

            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs",
                    Context.MODE_PRIVATE);

            String name = prefs.getString("name_" + id, null);
            String username = prefs.getString("username_" + id, "anonymous");
            String initPath = prefs.getString("initialPath_" + id, null);
            long created = prefs.getLong("created_" + id, 0);

            return new com.sollavex.filemanager.cache.LocationItem(StorageLocation.SFTP, id, name,
                    username, initPath, created);
        }

        @Override
        public List<com.sollavex.filemanager.cache.LocationItem> listAccounts() {
            List<com.sollavex.filemanager.cache.LocationItem> list = new ArrayList<com.sollavex.filemanager.cache.LocationItem>();
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("count", 0);

            for (int i = 0; i < count; i++) {
                String key = prefs.getString("host_" + i, null);
                if (key != null)
                    list.add(getAccount(i));
            }
            return list;
        }
    }
}
