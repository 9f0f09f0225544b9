/*
 * Runs an Apache FtpServer tied to this service's binding. onBind reads the address and port from
 * the intent and starts the server, and onUnbind and onDestroy stop it. The server is built under
 * the instance lock but started on a separate thread. That thread re-checks under the same lock
 * that it is still the current server, so a stop that ran in between wins. After a successful
 * start, a broadcast receiver watches connectivity changes and, when the device address differs,
 * restarts the server and reports the new URL through the callback. Logins go through
 * AnonymousUserManager and file access through HiddenFilterFileSystemFactory, whose listings read
 * showHiddenFiles on each call.
 */
package com.sollavex.filemanager.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.network.NetworkMonitor;
import com.sollavex.filemanager.util.DisplayUtils;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * FTP server over the device's shared storage, run while ServerFragment is bound to it. The
 * listener takes the port passed in "extra_port_number" on the address passed in
 * "extra_ip_address" (the one shown to the user), and moves to the new address when the network
 * changes. Login is anonymous, with write access.
 */
public class FtpServerService extends Service {
    private static final Logger LOG = AppLogger.getClassLogger(FtpServerService.class);

    public static final String EXTRA_IP_ADDRESS = "extra_ip_address";
    public static final String EXTRA_PORT_NUMBER = "extra_port_number";
    private static final int DEFAULT_PORT = 2121;

    public interface FtpServerCallback {
        void onStarted();

        void onIpChanged(String address);

        void onStopped();
    }

    public class FtpServiceBinder extends Binder {
        public FtpServerService getService() {
            return FtpServerService.this;
        }
    }

    /**
     * Static so isRunning can be asked without a bound instance; it is set true only after
     * ftpServer.start() returns, and cleared by stopServer or a failed start.
     */
    private static volatile boolean running;

    private final IBinder binder = new FtpServiceBinder();
    private FtpServer server;
    /**
     * Volatile because the start thread reads it; each reader copies it into a local first, so a
     * concurrent setCallback(null) between the null check and the call cannot cause a null call.
     */
    private volatile FtpServerCallback callback;
    /**
     * Read by FilteredFile on the FTP session threads, so a change applies to the next listing
     * without restarting the server.
     */
    private volatile boolean showHiddenFiles;
    /**
     * Stays null when the intent carried no address; startServer then leaves the listener without
     * a fixed address. The network receiver overwrites it with the new address.
     */
    private String ipAddress;
    /**
     * Kept across the receiver's restarts, so only the address changes when the network does.
     */
    private int port = DEFAULT_PORT;
    private File rootDirectory;
    private BroadcastReceiver networkReceiver;

    public static boolean isRunning() {
        return running;
    }

    public static String getServerUrl(String ipAddress, int port) {
        return "ftp://" + ipAddress + ":" + port;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public void setCallback(FtpServerCallback callback) {
        this.callback = callback;
    }

    public int getPort() {
        return port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // With a null intent the earlier address and port, or the default 2121, are used.
        if (intent != null) {
            ipAddress = intent.getStringExtra(EXTRA_IP_ADDRESS);
            port = intent.getIntExtra(EXTRA_PORT_NUMBER, DEFAULT_PORT);
        }
        // startServer returns at once while a server object exists, so this creates a listener
        // only when none is held.
        startServer();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The server and the service end when the binding ends; returning false asks the system
        // for no onRebind call.
        stopServer();
        stopSelf();
        return false;
    }

    @Override
    public void onDestroy() {
        // Both stopServer and the receiver removal check for null, so running this after onUnbind
        // has already stopped everything does nothing more.
        stopServer();
        super.onDestroy();
    }

    private synchronized void startServer() {
        // This check also covers a server whose start thread has not run yet, since server is
        // assigned before that thread starts.
        if (server != null) {
            return;
        }
        // The anonymous user's home and the FTP root, read again on each start.
        rootDirectory = Environment.getExternalStorageDirectory();
        FtpServerFactory serverFactory = new FtpServerFactory();

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        // When ipAddress is null or not an address, no server address is set and the listener
        // keeps the library's default binding.
        if (DisplayUtils.isIpAddress(ipAddress)) {
            listenerFactory.setServerAddress(ipAddress);
        }
        serverFactory.addListener("default", listenerFactory.createListener());

        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(true);
        // This only allows anonymous sessions at connection level; AnonymousUserManager still
        // decides which logins succeed.
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

        serverFactory.setUserManager(new AnonymousUserManager(rootDirectory.getAbsolutePath()));
        serverFactory.setFileSystem(new HiddenFilterFileSystemFactory());

        final FtpServer ftpServer = serverFactory.createServer();
        // Set before the thread runs so that stopServer or a later startServer can replace it; the
        // thread compares against this exact reference.
        server = ftpServer;
        // The listener binds a socket, so it is started off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holding the instance lock orders this start against stopServer and
                    // startServer. If the field no longer holds this instance, it was stopped or
                    // superseded and is not started.
                    synchronized (FtpServerService.this) {
                        if (server != ftpServer) {
                            return;
                        }
                        ftpServer.start();
                        running = true;
                        LOG.fine("FTP server started on port " + port);
                        // Registered only after a successful start, so address changes are watched
                        // only while a server is up.
                        registerNetworkReceiver();
                    }
                    // The callback runs outside the lock, so it may call back into the service's
                    // synchronized methods without waiting on this thread.
                    FtpServerCallback cb = callback;
                    if (cb != null) {
                        cb.onStarted();
                    }
                } catch (FtpException | RuntimeException e) {
                    // A failed start clears server only if it still holds this instance, so a
                    // newer server set meanwhile is kept. It then reports onStopped.
                    LOG.severe("FTP server could not start: " + e.getMessage());
                    synchronized (FtpServerService.this) {
                        if (server == ftpServer) {
                            server = null;
                        }
                    }
                    running = false;
                    FtpServerCallback cb = callback;
                    if (cb != null) {
                        cb.onStopped();
                    }
                }
            }
        }, "FtpServerStart").start();
    }

    private synchronized void stopServer() {
        // The receiver goes first, so no further network broadcasts are delivered for the server
        // being stopped.
        unregisterNetworkReceiver();
        if (server != null) {
            final FtpServer ftpServer = server;
            server = null;
            // Read before clearing, so onStopped is sent only for a server that actually started.
            // A server whose start thread is still pending is dropped silently, and that thread
            // then skips starting it.
            boolean wasRunning = running;
            running = false;
            // Skips the stop call for a server that never started or has already stopped.
            if (!ftpServer.isStopped()) {
                ftpServer.stop();
            }
            LOG.fine("FTP server stopped");
            FtpServerCallback cb = callback;
            if (wasRunning && cb != null) {
                cb.onStopped();
            }
        }
    }

    private synchronized void registerNetworkReceiver() {
        // Keeps one receiver at a time. stopServer resets the field to null, so each successful
        // start registers a fresh one.
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String current = currentIpAddress();
                // Only a known address that differs from the stored one restarts the server.
                // Repeated broadcasts for the same address, or a lost connection (null), leave it
                // running as it is.
                if (current != null && !current.equals(ipAddress)) {
                    ipAddress = current;
                    // stopServer also unregisters this receiver, and the restarted server
                    // registers a new one once it is up. The callback thus gets onStopped (if the
                    // old server ran), then onIpChanged, and possibly onStarted only afterwards
                    // from the start thread.
                    stopServer();
                    startServer();
                    FtpServerCallback cb = callback;
                    if (cb != null) {
                        cb.onIpChanged(getServerUrl(current, port));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        getApplicationContext().registerReceiver(networkReceiver, filter);
    }

    private synchronized void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is ignored and the field is cleared anyway.
            try {
                getApplicationContext().unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            networkReceiver = null;
        }
    }

    /**
     * The Wi-Fi (or Ethernet) address now held; null when there is none.
     */
    private String currentIpAddress() {
        byte[] bytes = NetworkMonitor.getIpAddressBytes(this);
        // Only 4-byte IPv4 addresses are turned into text; anything else counts as no address, so
        // the receiver keeps the server as it is.
        if (bytes == null || bytes.length != 4) {
            return null;
        }
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * One user, "anonymous", homed at the shared storage root with write access. Any password is
     * taken for it.
     */
    private static class AnonymousUserManager implements UserManager {
        private static final String ANONYMOUS = "anonymous";
        private final BaseUser user;

        AnonymousUserManager(String home) {
            user = new BaseUser();
            user.setName(ANONYMOUS);
            user.setHomeDirectory(home);
            user.setEnabled(true);
            List<Authority> authorities = new ArrayList<>();
            // WritePermission built without a path covers the whole tree under the home directory.
            authorities.add(new WritePermission());
            // In FtpServer's check, zero for both the total and the per-address count means no
            // limit on concurrent logins.
            authorities.add(new ConcurrentLoginPermission(0, 0));
            user.setAuthorities(authorities);
        }

        @Override
        public User getUserByName(String name) {
            // Any other name returns null, so the server treats it as unknown.
            return ANONYMOUS.equals(name) ? user : null;
        }

        @Override
        public String[] getAllUserNames() {
            return new String[]{ANONYMOUS};
        }

        /**
         * The single user is fixed, so deleting and saving users do nothing.
         */
        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return ANONYMOUS.equals(name);
        }

        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            // No password is ever checked. An anonymous login, or a name/password login with the
            // name "anonymous", returns the user, and every other login is refused.
            if (authentication instanceof AnonymousAuthentication) {
                return user;
            }
            if (authentication instanceof UsernamePasswordAuthentication
                    && ANONYMOUS.equals(((UsernamePasswordAuthentication) authentication).getUsername())) {
                return user;
            }
            throw new AuthenticationFailedException("Only anonymous login is allowed");
        }

        @Override
        public String getAdminName() {
            return ANONYMOUS;
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }

    /**
     * The native file system, with names starting with "." left out of listings unless hidden
     * files are to be shown.
     */
    private class HiddenFilterFileSystemFactory implements FileSystemFactory {
        /**
         * One native factory serves every session; each session's view it creates is wrapped
         * below.
         */
        private final NativeFileSystemFactory nativeFactory = new NativeFileSystemFactory();

        @Override
        public FileSystemView createFileSystemView(User user) throws FtpException {
            final FileSystemView view = nativeFactory.createFileSystemView(user);
            // Each call passes through to the native view, and every FtpFile it returns is
            // wrapped, so the filter applies to the home, working directory and any path lookup.
            return new FileSystemView() {
                @Override
                public FtpFile getHomeDirectory() throws FtpException {
                    return wrap(view.getHomeDirectory());
                }

                @Override
                public FtpFile getWorkingDirectory() throws FtpException {
                    return wrap(view.getWorkingDirectory());
                }

                @Override
                public boolean changeWorkingDirectory(String dir) throws FtpException {
                    // Passed through unchanged, since this call returns no file that would need
                    // wrapping.
                    return view.changeWorkingDirectory(dir);
                }

                @Override
                public FtpFile getFile(String file) throws FtpException {
                    return wrap(view.getFile(file));
                }

                @Override
                public boolean isRandomAccessible() throws FtpException {
                    return view.isRandomAccessible();
                }

                @Override
                public void dispose() {
                    view.dispose();
                }
            };
        }

        FtpFile wrap(FtpFile file) {
            // A null result from the native view passes through as null.
            return file == null ? null : new FilteredFile(file);
        }

        private class FilteredFile implements FtpFile {
            private final FtpFile file;

            FilteredFile(FtpFile file) {
                this.file = file;
            }

            @Override
            public List<? extends FtpFile> listFiles() {
                // A null child list from the native file is passed on as null rather than as an
                // empty list.
                List<? extends FtpFile> children = file.listFiles();
                if (children == null) {
                    return null;
                }
                List<FtpFile> result = new ArrayList<>();
                for (FtpFile child : children) {
                    // For example, with hidden files off, children ".nomedia" and "DCIM" list only
                    // "DCIM"; with them on, both are listed. Children are wrapped too, so their
                    // own listings are filtered.
                    if (!showHiddenFiles && child.getName().startsWith(".")) {
                        continue;
                    }
                    result.add(new FilteredFile(child));
                }
                return result;
            }

            @Override
            public boolean move(FtpFile destination) {
                // The underlying file receives the unwrapped destination rather than the wrapper.
                return file.move(destination instanceof FilteredFile ? ((FilteredFile) destination).file : destination);
            }

            @Override
            public String getAbsolutePath() {
                return file.getAbsolutePath();
            }

            @Override
            public String getName() {
                return file.getName();
            }

            /** Shown hidden files are listed even to clients that do not ask with "LIST -a". */
            @Override
            public boolean isHidden() {
                return !showHiddenFiles && file.isHidden();
            }

            @Override
            public boolean isDirectory() {
                return file.isDirectory();
            }

            @Override
            public boolean isFile() {
                return file.isFile();
            }

            @Override
            public boolean doesExist() {
                return file.doesExist();
            }

            @Override
            public boolean isReadable() {
                return file.isReadable();
            }

            @Override
            public boolean isWritable() {
                return file.isWritable();
            }

            @Override
            public boolean isRemovable() {
                return file.isRemovable();
            }

            @Override
            public String getOwnerName() {
                return file.getOwnerName();
            }

            @Override
            public String getGroupName() {
                return file.getGroupName();
            }

            @Override
            public int getLinkCount() {
                return file.getLinkCount();
            }

            @Override
            public long getLastModified() {
                return file.getLastModified();
            }

            @Override
            public boolean setLastModified(long time) {
                return file.setLastModified(time);
            }

            @Override
            public long getSize() {
                return file.getSize();
            }

            @Override
            public Object getPhysicalFile() {
                return file.getPhysicalFile();
            }

            @Override
            public boolean mkdir() {
                return file.mkdir();
            }

            @Override
            public boolean delete() {
                return file.delete();
            }

            @Override
            public OutputStream createOutputStream(long offset) throws IOException {
                // Offsets pass straight to the native file, so resumed transfers behave as on the
                // native file system.
                return file.createOutputStream(offset);
            }

            @Override
            public InputStream createInputStream(long offset) throws IOException {
                return file.createInputStream(offset);
            }
        }
    }
}
