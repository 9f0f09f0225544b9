/*
 * Gives the file manager an SMB network file system with saved server profiles. Profiles live in
 * the "SMBPrefs" preferences under keys of the form field_index, and SmbProfileStore reads, writes
 * and removes them. LogonTask resolves the host, picks SMB1 or SMB2 and logs on, then hands the
 * resulting SmbConfig and start path to the helper through setSession and setHost. Each file
 * operation then sends its call to smb1Ops or smb2Ops according to the session dialect and
 * smb1Only. init must run before connect, and a session must be set before any file operation,
 * because the mode checks read session.dialect.
 */
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.FileDetails;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.error.CancelException;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.NetworkException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileOperationListener.TaskCallback;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.listener.ResultListener;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.util.Preconditions;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * File system for one saved SMB profile, chosen by getIndex(). Its connection state is the
 * connected flag plus the session that LogonTask fills in.
 */
public class SmbFileHelper extends AbstractFileSystem {
    private static final Logger log = Logger.getLogger("FileManager.SmbFileHelper");

    private String host;
    private boolean connected;
    private SmbConfig session;
    /**
     * When true, isSmb1Mode sends only pure SMB1 sessions down the SMB1 path, so SMB1AND2 sessions
     * use SMB2.
     */
    private boolean smb1Only;
    /**
     * Holds the result of getFile for the path equal to host, so the start folder is fetched once
     * per host; setHost clears it.
     */
    FileItem2 cachedFileInfo;

    /**
     * Shared profile store, created lazily by getInstance from the application context.
     */
    private static SmbProfileStore instance;

    /**
     * Created in init only when AppSettings.isSmb2Enabled() is true; smb1Ops is always created
     * there.
     */
    Smb2Client smb2Ops;
    Smb1Operations smb1Ops;


    /**
     * Two objects are on the same server when both are SMB and their first path segment matches.
     * For example "/nas/share/a" and "/nas/other" both yield "nas", so the result is true. The
     * bare root "/" has no host segment and never matches.
     */
    public static boolean isSameServer(FileObject c0, FileObject c1) {
        if (c0.getLocation() == StorageLocation.SMB && c1.getLocation() == StorageLocation.SMB) {
            String path0 = c0.getPath();
            String path1 = c1.getPath();
            if ("/".equals(path0) || "/".equals(path1)) {
                return false;
            }
            return extractHost(path0).equals(extractHost(path1));
        }
        return false;
    }

    /**
     * Walks the cause chain of the exception. Any TimeoutException in it turns the failure into a
     * NetworkException, and everything else goes to ExceptionMapper.wrapNetwork.
     */
    private FileSystemException toSmbException(String path, IOException ex) {
        Throwable t = ex.getCause();
        while (t != null) {
            if (t instanceof TimeoutException) {
                return new NetworkException(path, ex);
            }

            // A throwable that names itself as its cause would loop forever, so the walk stops
            // there.
            if (t != t.getCause()) {
                t = t.getCause();
            } else {
                t = null;
            }
        }

        return ExceptionMapper.wrapNetwork(path, ex);
    }

    /**
     * smb2Ops exists only when SMB2 was enabled at init, hence the null check.
     */
    private void disconnectSmb2() {
        if (smb2Ops != null) {
            smb2Ops.disconnect();
        }
    }

    /**
     * SMB1AND2 marks a session that logged on over both dialects; isSmb1Mode and isSmb2Mode both
     * accept it, and smb1Only decides which one wins.
     */
    public enum SmbVersion {
        SMB1,
        SMB1AND2,
        SMB2,
    }


    /**
     * Runs the logon off the main thread with high priority. On success it stores the session in
     * helper when helper is set, and it reports to callback either the start path or the
     * comma-joined error messages.
     */
    private static class LogonTask extends BackgroundTask<String, Void, Boolean> {
        String protocol;
        String hostName;
        String domain;
        String username;
        String password;
        FileOperationListener.TaskCallback callback;
        String lastIp;
        /**
         * Failure reasons joined by commas; it stays null when no step recorded an error.
         */
        String errorMessages;
        SmbFileHelper helper;
        WifiManager wifiManager;
        int port;


        /**
         * Builds the task for a saved profile, reading its connection fields from the shared store
         * by profileIndex.
         */
        public LogonTask(Context context,  SmbFileHelper helper, FileOperationListener.TaskCallback callback, int profileIndex) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.helper = helper;
            this.callback = callback;
            SmbProfileStore store = SmbFileHelper.getInstance(context);

            loadConfig(store.getServer(profileIndex));
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        }
        /**
         * Joins errors in the order they occur. For example "SMB2 : x" followed by "SMB1 : y"
         * gives "SMB2 : x,SMB1 : y".
         */
        private void appendError(String error) {
            if (errorMessages == null) {
                errorMessages = error;
            } else {
                errorMessages = errorMessages + "," + error;
            }
        }

        /**
         * FileDetails fields are reused as connection fields here: label is the domain, path the
         * host, size the port, mimeType the username, modified the password and group the
         * protocol. lastIp takes getCreated(), which getServer fills from the stored
         * initialPath, so it is a path rather than an address.
         */
        private void loadConfig(FileDetails c) {
            this.domain = c.getLabel();
            this.hostName = c.getPath();
            this.port = c.getSize();
            this.username = c.getMimeType();
            this.password = c.getModified();
            this.lastIp = c.getCreated();
            this.protocol = c.getGroup();
        }


        /**
         * Builds the task for credentials that are not saved yet. helper stays null, so no cached
         * IP is read or saved and no session is kept.
         */
        public LogonTask(Context context,  FileDetails c, FileOperationListener.TaskCallback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            loadConfig(c);
            this.callback = callback;
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }

        /**
         * Tries one set of credentials and returns null when no dialect logs on. When dialect
         * allows SMB2, the SMB2 logon runs first, and under SMB2 a success returns an SMB2 config
         * at once. Then, if nbAddress is known, SMB1 logon runs; on success the config carries
         * both dialects when SMB2 had also worked. If SMB1 fails or is skipped, a successful SMB2
         * logon still yields an SMB2 config.
         */
        private SmbConfig createSession(SmbVersion dialect, SMBClient authContext, UniAddress nbAddress, String ip, int port, String domain, String username, String password) {
            SmbConfig config = null;
            NtlmPasswordAuthentication auth;
            AuthenticationContext client2 = null;
            boolean smb2Available = false;

            // TextUtils.isEmpty treats null as empty, so the null domain from the retry in
            // doInBackground counts here too.
            if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                // anonymous login
                auth = NtlmPasswordAuthentication.ANONYMOUS;
            } else {
                auth = new NtlmPasswordAuthentication(domain, username, password);
            }

            if (dialect == SmbVersion.SMB1AND2|| dialect == SmbVersion.SMB2) {
                // "?" is the domain doInBackground passes for its guest attempts. SMB2 gets an
                // empty domain instead, and the upper-case "GUEST" name is swapped, while the SMB1
                // auth built above keeps the values it was given.
                if ("?".equals(domain)) {
                    if ("GUEST".equals(username)) {
                        username = "SMB2GUESTTESTACCOUNT";
                    }
                    client2 = Smb2Client.newAuthContext("", username, password);
                } else {
                    client2 = Smb2Client.newAuthContext(domain, username, password);
                }

                try { // for smb2
                    Smb2Client.connect(authContext, ip, port, client2);
                    smb2Available = true;

                    if (dialect == SmbVersion.SMB2) {
                        config = new SmbConfig(client2, ip, port);
                        config.context = auth;
                        return config;
                    }
                } catch (SMBRuntimeException | IOException e) {
                    appendError("SMB2 : " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // SMB1 needs a NetBIOS/UniAddress, so without one only the SMB2 result can count.
            if (nbAddress != null) {
                try {
                    // A port of 0 or less means none was saved, so jcifs picks its default port.
                    if (port > 0) {
                        SmbSession.logon(nbAddress, port, auth);
                    } else {
                        SmbSession.logon(nbAddress, auth);
                    }

                    if (smb2Available) {
                        config = new SmbConfig(client2, ip, port, auth);
                    } else {
                        config = new SmbConfig(auth);
                    }

                    return config;
                } catch (SmbException e) {
                    appendError("SMB1 : " + e.getMessage());
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    ErrorReport report = CrashReporter.getReport();
                    report.setTitle("SMB1 LOGON!!");
                    report.addException(e);
                    report.submit();
                }
            }

            if (smb2Available) {
                config = new SmbConfig(client2, ip, port);
                config.context = auth;
            }
            return config;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            SMBClient cifsContext = null;
            // This jcifs property is set before any jcifs call in this method.
            jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");

            // Anonymous only when the username is literally "anonymous" and the password is empty.
            // getServer uses "anonymous" as its default username.
            boolean isAnonymous = "anonymous".equals(username) && TextUtils.isEmpty(password);

            // Starts from the IP saved by an earlier logon, so a failed name lookup below can
            // still go on with it.
            String ip = null;
            if (helper != null) {
                ip = helper.getLastResolvedIp();
            }

            String originIp = ip;
            SmbVersion dialect = SmbVersion.SMB1AND2;
            // resolve ip from host name or ip address in text form
            UniAddress nbAddress = null;
            try {
                boolean resolveLMHostsFirst = true;
                if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    if (dhcpInfo != null && dhcpInfo.ipAddress != 0 && !isLocalIp(dhcpInfo.dns1)) {
                        resolveLMHostsFirst = false;
                    }
                }
                // jcifs 1.3.17 reads its resolve order once, from jcifs.resolveOrder, and has no
                // per-call switch, so resolveLMHostsFirst is only worked out here.
                nbAddress = UniAddress.getByName(hostName, true);
                String resolvedHost = nbAddress.getHostAddress();
                if (!TextUtils.isEmpty(resolvedHost)) {
                    ip = resolvedHost;
                    // Saves the IP only when it differs from the stored one, so a repeat logon to
                    // the same address writes nothing.
                    if (helper != null && !resolvedHost.equals(originIp)) {
                        helper.saveLastResolvedIp(resolvedHost);
                    }
                } else if (!TextUtils.isEmpty(resolvedHost)) {
                    ip = resolvedHost;
                }
            } catch (UnknownHostException e) {
                // A lookup failure ends the logon only when there is no saved IP to fall back on.
                if (TextUtils.isEmpty(ip)) {
                    e.printStackTrace();
                    appendError("Unknown Host : " + e.getMessage());
                    return false;
                }
            }

            String userSpecifiedDomain = null;
            if (TextUtils.isEmpty(ip)) {
                userSpecifiedDomain = hostName;
            } else if (!DisplayUtils.isIpAddress(ip)) {
                userSpecifiedDomain = hostName;
            } else {
                try {
                    nbAddress = UniAddress.getByName(ip);
                } catch (UnknownHostException e) {
                    // ignored
                }
                userSpecifiedDomain = ip;
            }

            // This happens when the name lookup failed but a saved IP exists; if this lookup also
            // fails, nbAddress stays null and createSession skips SMB1.
            if (nbAddress == null) {
                try {
                    nbAddress = UniAddress.getByName(ip);
                } catch (UnknownHostException e) {
                    // ignored
                }
            }

            Connection smb2Client = null;

            // With no saved protocol the dialect is found by probing: a successful SMB2 connection
            // selects SMB2, and anything else selects SMB1. Each branch of this chain sets dialect
            // to SMB1 or SMB2.
            if (protocol == null) {
                if (!AppSettings.isSmb2Enabled() || TextUtils.isEmpty(ip)) {
                    dialect = SmbVersion.SMB1;
                    log.fine("SMB1 used");
                } else {
                    try {
                        cifsContext = Smb2Client.buildClient();
                        smb2Client = Smb2Client.connectClient(cifsContext, ip, port);
                        dialect = SmbVersion.SMB2;
                        log.fine("SMB2 detected");
                    } catch (SMBRuntimeException | IOException|IllegalArgumentException e) {
                        e.printStackTrace();
                        dialect = SmbVersion.SMB1;
                        log.fine("Fallback to SMB1");
                    }
                }
            } else if ("SMB1".equals(protocol)) {
                dialect = SmbVersion.SMB1;
                log.fine("SMB1 selected");
            } else if ("SMB2".equals(protocol) && AppSettings.isSmb2Enabled() && !TextUtils.isEmpty(ip)) {
                dialect = SmbVersion.SMB2;
                log.fine("SMB2 selected");
                try {
                    cifsContext = Smb2Client.buildClient();
                    smb2Client = Smb2Client.connectClient(cifsContext, ip, port);
                } catch (SMBRuntimeException | IOException | IllegalArgumentException e) {
                    dialect = SmbVersion.SMB1;
                    log.fine("Fallback to SMB1");
                }
            } else {
                dialect = SmbVersion.SMB1;
                log.fine("Fallback to SMB1");
            }

            SmbConfig config;
            // Guest logons are tried in this order: "GUEST", "Guest" and "guest" with the "?"
            // domain, then all-empty fields, which createSession turns into an anonymous logon.
            if (isAnonymous) {
                config = createSession(dialect, cifsContext, nbAddress, ip, port, "?", "GUEST", "");
                if (config == null) {
                    config = createSession(dialect, cifsContext, nbAddress, ip, port, "?", "Guest", "");
                    if (config == null) {
                        config = createSession(dialect, cifsContext, nbAddress, ip, port, "?", "guest", "");
                        if (config == null) {
                            config = createSession(dialect, cifsContext, nbAddress, ip, port, "", "", "");
                        }
                    }
                }


            } else {
                String userToLogon = null;
                String passwordToLogon = null;
                String domainToLogon = null;
                boolean retryWithoutDomain = false;

                // Empty strings become null, so unset fields reach the logon as null. username,
                // password and domain must not be null at this point.
                if (username.length() > 0) {
                    userToLogon = username;
                }
                if (password.length() > 0) {
                    passwordToLogon = password;
                }
                // With no saved domain the server name or IP is tried as the domain first, then
                // the logon is retried with no domain.
                if (domain.length() > 0) {
                    domainToLogon = domain;
                } else {
                    domainToLogon = userSpecifiedDomain;
                    retryWithoutDomain = true;
                }

                config = createSession(dialect, cifsContext, nbAddress, ip, port, domainToLogon, userToLogon, passwordToLogon);
                if (config == null && retryWithoutDomain) {
                    config = createSession(dialect, cifsContext, nbAddress, ip, port, null, userToLogon, passwordToLogon);
                }
            }

            // This connection served only to detect the dialect, and it is closed whether or not
            // the logon succeeded.
            if (smb2Client != null) {
                try {
                    smb2Client.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (config == null) {
                return false;
            }
            if (config.dialect == SmbVersion.SMB1) {
                // fall back to the host name when the share root is not reachable this way
                Boolean accessible;
                try {
                    String lastHostFile = "smb://" + userSpecifiedDomain + "/";
                    if (port > 0) {
                        lastHostFile = "smb://" + userSpecifiedDomain + ":" + port + "/";
                    }
                    SmbFile file = new SmbFile(lastHostFile, config.context);
                    accessible = file.exists();
                } catch (Exception ex) {
                    accessible = null;
                    userSpecifiedDomain = null;
                }
                if (accessible == null || !accessible.booleanValue()) {
                    userSpecifiedDomain = hostName;
                }
            }
            if (port > 0) {
                config.setPath(String.format("smb://%s:%s", userSpecifiedDomain, port));
            } else {
                config.setPath(String.format("smb://%s", userSpecifiedDomain));
            }
            // helper is null for the verify-only task made by saveServer, so that session
            // is dropped after the check.
            if (helper != null) {
                helper.setSession(config);
                helper.setHost(lastIp);
            }
            return true;
        }

        boolean isLocalIp(int ip) {
            byte[] b = new byte[] {
                (byte) (ip & 0xFF),
                (byte) ((ip >> 8) & 0xFF),
                (byte) ((ip >> 16) & 0xFF),
                (byte) ((ip >> 24) & 0xFF)
            };

            boolean isLocalIp = false;
            try {
                InetAddress ia = InetAddress.getByAddress(b);
                if (ia.isSiteLocalAddress() || ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
                    isLocalIp = true;
                }
            } catch (UnknownHostException e) {
            }

            return isLocalIp;
        }

        /**
         * On success the callback gets lastIp with a leading separator added when it is not empty;
         * on failure it gets the joined errors, which may be null.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                if (result) {
                    if (!TextUtils.isEmpty(lastIp)) {
                        lastIp = PathUtils.addLeadingSeparator(lastIp);
                    }
                    callback.onResult(true, lastIp);
                }else {
                    callback.onResult(false,
                            this.errorMessages);
                }
            }
        }
    }

    /**
     * Per-profile key, written by saveLastResolvedIp and dropped by SmbProfileStore.remove.
     */
    private String getLastResolvedIp() {
        SharedPreferences pref = getContext().getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
        return pref.getString("lastResolvedIp_" + getIndex(), null);
    }

    /**
     * Expects a path that starts with a separator and returns the text up to the next one. For
     * example "/nas/share" gives "nas" and "/nas" gives "nas".
     */
    private static String extractHost(String path) {
        int idx = path.indexOf("/", 1);
        if (idx == -1) {
            return path.substring(1);
        } else {
            return path.substring(1, idx);
        }
    }


    /**
     * Saves profiles under field_index keys in "SMBPrefs". "count" is one past the highest index
     * stored, and indices freed by remove stay empty rather than being reused.
     */
    public static class SmbProfileStore extends AccountStoreBase {
        Context context;
        CryptoHelper cipher;

        SmbProfileStore(Context context) {
            this.context = context;
            cipher = new CryptoHelper("CIPHER_KEY_PLACEHOLDER");
        }

        /**
         * "count" is left as it is, so the indices of other profiles do not shift; listAccounts
         * skips the emptied slot.
         */
        @Override
        public void remove(int profileIndex) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            pref.edit().remove("version_" + profileIndex)
            .remove("name_" + profileIndex)
            .remove("domain_" + profileIndex)
            .remove("host_" + profileIndex)
            .remove("port_" + profileIndex)
            .remove("username_" + profileIndex)
            .remove("password_" + profileIndex)
            .remove("initialPath_" + profileIndex)
            .remove("created_" + profileIndex)
            .remove("protocol_" + profileIndex)
            .remove("lastResolvedIp_" + profileIndex)
            .commit();
        }

        /** Stores the name the account is shown under. */
        @Override
        public void rename(int idx, String name) {
            context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE).edit()
                    .putString("name_" + idx, name).commit();
        }

        /**
         * The name_ value is passed in the domain position of the LocationItem, and a missing
         * username reads as "anonymous".
         */
        @Override
        public LocationItem getAccount(int profileIndex) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            String domain = pref.getString("name_" + profileIndex, null);
            String username = pref.getString("username_" + profileIndex, "anonymous");
            String initialPath = pref.getString("initialPath_" + profileIndex, null);
            long accessedTime = pref.getLong("created_" + profileIndex, 0);
            return new LocationItem(StorageLocation.SMB, profileIndex, domain, username, initialPath, accessedTime);
        }

        @Override
        public FileDetails getServer(int profileIndex) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            FileDetails credential = new FileDetails();
            int version = pref.getInt("version_" + profileIndex, 0);
            credential.setLabel(pref.getString("domain_" + profileIndex, ""));
            String hostname = pref.getString("host_" + profileIndex, "");
            credential.setPath(hostname);
            credential.setSize(pref.getInt("port_" + profileIndex, 0));
            credential.setMimeType(pref.getString("username_" + profileIndex, "anonymous"));
            String encoded = pref.getString("password_" + profileIndex, "");
            if (version == 2) {
                credential.setModified(cipher.decryptAes(hostname, encoded));
            } else {
                credential.setModified(cipher.decryptDes(encoded));
            }
            credential.setCreated(pref.getString("initialPath_" + profileIndex, null));
            credential.setExtension(pref.getString("name_" + profileIndex, ""));
            credential.setGroup(pref.getString("protocol_" + profileIndex, null));
            return credential;
        }


        /**
         * An index of -100 means a new profile, placed at getCount(). With verify, the credentials
         * are first tried by a LogonTask that has no helper. A failure reports host, port,
         * username and message; a success saves the profile and disconnects a live viewer for that
         * index so its next access logs on with the new settings.
         */
        @Override
        public void saveServer(int profileIndex, FileDetails credential, ResultListener listener, boolean verify) {
            int index = profileIndex;
            if (profileIndex == -100) {
                index = getCount();
            }

           // The verify path returns at once; the profile is saved later, only if the logon
           // succeeds.
           if (verify) {
                int finalIndex = index;
                new LogonTask(context, credential, new FileOperationListener.TaskCallback() {
                    @Override
                    public void onStart() {
                        listener.onConnecting(StorageLocation.SMB);
                    }

                    @Override
                    public void onResult(boolean success, Object result) {
                        if (!success) {
                            String message = null;
                            if (result instanceof String) {
                                message = (String) result;
                            }

                            listener.onConnectFailed(StorageLocation.SMB, credential.getPath(), credential.getSize(), credential.getMimeType(), message);
                            return;
                        }

                        storeConnection(finalIndex, credential);
                        FileStorage fh = ViewerRegistry.getByType(StorageLocation.SMB, finalIndex);
                        if (fh.isConnected()) {
                            ((SmbFileHelper) fh.getFileSystem()).setConnected(false);
                            ((SmbFileHelper) fh.getFileSystem()).disconnectSmb2();
                        }
                        listener.onConnected(StorageLocation.SMB, finalIndex);
                    }
                }).execute();
               return;
           }

            storeConnection(index, credential);
            listener.onConnected(StorageLocation.SMB, index);
        }

        /**
         * Next free profile index; it starts at 0 when nothing has been saved.
         */
        int getCount() {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            return pref.getInt("count", 0);
        }

        /**
         * Visits every index below "count" and keeps only those that still have a host_ key,
         * skipping removed profiles.
         */
        @Override
        public List<LocationItem> listAccounts() {
            List<LocationItem> list = new ArrayList<>();
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            int count = pref.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String domain = pref.getString("host_" + i, null);

                if (domain != null) {
                    list.add(getAccount(i));
                }
            }

            return list;
        }

        /**
         * A profile is new when its index is at or past "count". Only then is created_ stamped and
         * "count" raised to index + 1; an update keeps the original creation time. A port of 0 or
         * less removes port_, so getServer reads 0 and the logon uses the default port.
         */
        void storeConnection(int profileIndex, FileDetails credential) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            boolean newCredential = false;
            if (profileIndex >= pref.getInt("count", 0)) {
                newCredential = true;
            }

            short version = 2;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("version_" + profileIndex, version)
                    .putString("domain_" + profileIndex, credential.getLabel())
                    .putString("host_" + profileIndex, credential.getPath())
                    .putString("username_" + profileIndex, credential.getMimeType())
                    .putString("password_" + profileIndex, cipher.encryptAes(credential.getPath(), credential.getModified()))
                    .putString("initialPath_" + profileIndex, credential.getCreated())
                    .putString("protocol_" + profileIndex, credential.getGroup())
                    .putString("name_" + profileIndex, credential.getExtension());

            if (credential.getSize() > 0) {
                editor.putInt("port_" + profileIndex, credential.getSize());
            } else {
                editor.remove("port_" + profileIndex);
            }

            if (newCredential) {
                long createdTime = System.currentTimeMillis();
                editor.putLong("created_" + profileIndex, createdTime);
            }
            if (newCredential) {
                int count = profileIndex + 1;
                editor.putInt("count", count);
            }

            editor.commit();
        }
    }

    /**
     * Keeps the application context rather than the caller's, so the store does not hold an
     * Activity.
     */
    public static SmbProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new SmbProfileStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Uses apply, so the write finishes in the background while the logon task continues.
     */
    private void saveLastResolvedIp(String ip) {
        SharedPreferences pref = getContext().getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastResolvedIp_" + getIndex(), ip);
        editor.apply();
    }

    @Override
    public String getHost() {
        return host;
    }

    /**
     * Whether SMB2 is available is fixed at this call; later settings changes do not create
     * smb2Ops.
     */
    @Override
    public void init(Context context, StorageRoot root) {
        super.init(context, root);
        smb1Ops = new Smb1Operations(this);
        if (AppSettings.isSmb2Enabled()) {
            smb2Ops = new Smb2Client(this);
        }
    }

    @Override
    public boolean supportsUpload() {
        return false;
    }

    /**
     * Only the root is treated as not accessible; every other non-null folder counts as
     * accessible.
     */
    @Override
    public boolean isAccessible(FileObject folder) {
        if (folder == null) {
            return false;
        }

        return !PathUtils.isRootFile(folder);
    }

    @Override
    public boolean isReadable(FileObject c) {
        return true;
    }

    String getAddress() {
        return session.path;
    }

    @Override
    public int compareNames(String n1, String n2) {
        return -1;
    }

    /**
     * Dialect against result: SMB1 always gives true, SMB2 always gives false, and SMB1AND2 gives
     * true only when smb1Only is false.
     */
    private boolean isSmb1Mode() {
        if (smb1Only) {
            return session.dialect == SmbVersion.SMB1;
        }
        return session.dialect == SmbVersion.SMB1 || session.dialect == SmbVersion.SMB1AND2;
    }

    /**
     * SMB1AND2 also counts as SMB2 here, so openInputStream tries SMB2 first for such sessions.
     */
    private boolean isSmb2Mode() {
        return session.dialect == SmbVersion.SMB2 || session.dialect == SmbVersion.SMB1AND2;
    }

    /**
     * A null path is reported to the crash reporter and then throws. The path equal to host is
     * served from cachedFileInfo after its first fetch. Without a session this throws
     * CancelException.
     */
    @Override
    public FileItem2 getFile(String fullPath) throws FileSystemException {
        if (fullPath == null) {
            ErrorReport report = CrashReporter.getReport();
            report.setTitle("SMBGFI!!!:");
            report.newLine();
            report.addLine("smbtype:" + session.dialect.name());
            report.submit();
            throw new FileSystemException("SMB getFile: null path");
        }
        // host comes from setHost, which LogonTask fills with the profile's saved start path or
        // the default host.
        boolean isTopObject = fullPath.equals(host);
        if (isTopObject) {
            if (cachedFileInfo != null) {
                return cachedFileInfo;
            }
        }
        if (getSession() != null) {
            FileItem2 item;

            if (isSmb1Mode()) {
                item = smb1Ops.getFileInfo(fullPath);
            } else {
                item = smb2Ops.getFileInfo(fullPath);
            }

            if (isTopObject) {
                cachedFileInfo = item;
            }

            return item;
        }
        ErrorReport report = CrashReporter.getReport();
        report.beginEntry();
        report.addMessage("NOT CONNECT CALL GET FILE INFO");
        report.newLine();
        report.submit();
        throw new CancelException("Not connected to server");
    }

    String resolvePath(String name) {
        return concatPath(getAddress(), name);
    }


    static String concatPath(String baseName, String name2) {
        String r = baseName + name2;
        return r;
    }

    /**
     * Reflects only the flag, which setSession sets and disconnect clears; no server check is
     * made.
     */
    @Override
    public boolean isConnected() {
        if (connected) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void disconnect() {
        setConnected(false);
        disconnectSmb2();
    }


    /**
     * If starting the task throws, the callback still gets onStart followed by a failed onResult,
     * so callers see the same sequence as for a failed logon.
     */
    @Override
    public void connect(Activity context, Fragment callback, FileOperationListener.TaskCallback progressCallback) {
        try {
            new LogonTask(getContext(), this, progressCallback, getIndex()).execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (progressCallback != null) {
                progressCallback.onStart();
                progressCallback.onResult(false, e.getMessage());
            }
        }
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Marks the helper connected, and prepares the SMB1 side only for sessions that can use SMB1.
     */
    void setSession(SmbConfig session) {
        setConnected(true);
        this.session = session;
        if (session.dialect == SmbVersion.SMB1 || session.dialect == SmbVersion.SMB1AND2) {
            smb1Ops.init(session.context, session.path);
        }
    }

    SmbConfig getSession() {
        return session;
    }

    /**
     * An empty host falls back to getDefaultHost(). The cached top item is cleared either way,
     * because it belongs to the old host.
     */
    public void setHost(String host) {
        if (TextUtils.isEmpty(host)) {
            this.host = getDefaultHost();
            cachedFileInfo = null;
        } else {
            this.host = host;
            cachedFileInfo = null;
        }
    }

    @Override
    synchronized void search(FileObject folder, String mime, boolean lastFolder, ListActionListener listener, CancelSignal cancelSignal) throws FileSystemException {
        searchRecursive(folder, mime, lastFolder, listener, cancelSignal);
    }

    /**
     * Throws when the folder is gone and requires a directory, then lists through the active
     * dialect.
     */
    @Override
    public List<FileObject> listFiles(FileObject folder) throws FileSystemException {
        if (!folder.exists()) {
            throw new GeneralException();
        }
        com.sollavex.filemanager.util.Preconditions.assertTrue(folder.isDirectory());


        if (isSmb1Mode()) {
            return smb1Ops.listFiles(folder);
        }
        return smb2Ops.listFiles(folder);
    }

    @Override
    public void deleteRecursively(FileObject c) throws FileSystemException {
        Logger2.warn("not support delete file recursively");
    }

    @Override
    public void deleteFile(FileObject c) throws FileSystemException {
        if (isSmb1Mode()) {
            smb1Ops.deleteFile(c);
            return;
        }
        smb2Ops.delete(c);
    }

    @Override
    public boolean createDirectory(FileObject c) {
        if (isSmb1Mode()) {
            return smb1Ops.createDirectory(c);
        }
        return smb2Ops.createDirectory(c);
    }

    @Override
    public boolean createFile(FileObject c) {
        if (isSmb1Mode()) {
            return smb1Ops.createFile(c);
        }
        return smb2Ops.createFile(c);
    }

    /**
     * A move is a server-side rename, so progress is reported once, with the full size, after it
     * completes. The destination must not exist yet.
     */
    @Override
    public void moveFile(FileObject c0, FileObject c1, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        com.sollavex.filemanager.util.Preconditions.assertFalse(c1.exists());
        long totalSize = c0.getSize();
        if (isSmb1Mode()) {
            smb1Ops.rename(c0, c1);
        } else {
            smb2Ops.rename(c0, c1);
        }

        if (progress != null) {
            progress.onProgress(totalSize, totalSize);
        }
    }


    /**
     * Sessions without SMB2 read through SMB1. Otherwise SMB2 is tried first, and its failure
     * falls back to SMB1 only when the session also allows SMB1 (SMB1AND2 with smb1Only false).
     */
    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        if (getSession() == null) {
            throw new CancelException("Not connected to server");
        }

        if (!isSmb2Mode()) {
            return smb1Ops.openStreamAt(file, offset);
        }

        try {
            return smb2Ops.openInputStream(file, offset);
        } catch (FileSystemException e) {
            if (!isSmb1Mode()) {
                throw e;
            }
            return smb1Ops.openStreamAt(file, offset);
        }
    }


    /**
     * Opens the target through the active dialect and copies the source into it with progress and
     * cancel checks. It closes both streams and then sets the last-modified time. The target must
     * not exist yet.
     */
    @Override
    public void writeFile(FileObject newFile, StreamSource source, String newName, long sizeHint,
                          Long lastModified, boolean retry, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        com.sollavex.filemanager.util.Preconditions.assertFalse(newFile.exists());

        OutputStream out = null;
        InputStream in = null;

        try {
            if (isSmb1Mode()) {
                out = smb1Ops.openOutputStream(newFile);
            } else {
                out = smb2Ops.openOutputStream(newFile);
            }
            in = source.openStream();
            StreamUtils.copyWithProgress(in, out, sizeHint, cancelSignal, progress);
        } catch (IOException e) {
            // An SMB1 error that maps to a specific FileSystemException subclass is rethrown; a
            // plain FileSystemException falls through to the general mapping below.
            if (e instanceof SmbException) {
                FileSystemException exception = Smb1Operations.wrapSmb1Exception("smb1 writeFile", (SmbException) e);
                if (!FileSystemException.class.equals(exception.getClass())) {
                    throw exception;
                }
            }
            // SMB2 API failures are mapped by Smb2Client; everything else goes through
            // toSmbException, which gives timeouts special handling.
            if (!isSmb1Mode() && e.getCause() instanceof SMBApiException) {
                throw Smb2Client.wrapException(e);
            }
            throw toSmbException("smb write file", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }

        // The time is set after the output stream is closed. A null or negative value skips it,
        // and failures are only logged, so the copy still counts as successful.
        try {
            if (lastModified != null && lastModified.longValue() >= 0) {
                if (isSmb1Mode()) {
                    smb1Ops.setLastModified(newFile, lastModified.longValue());
                } else {
                    smb2Ops.setLastModified(newFile, lastModified.longValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public InputStream openStream(String uri, String checkPath) {
        return openThumbnail(uri, checkPath);
    }

    /**
     * Only images get a thumbnail path; every other category returns null.
     */
    @Override
    public String getThumbnail(FileObject fsf) {
        Category mediaType = fsf.getCategory();
        if (Category.IMAGE == mediaType) {
            return ThumbnailUtil.getThumbnailPath(fsf);
        } else {
            return null;
        }
    }

    /**
     * Copies by streaming the source into writeFile, passing along its name, size as the progress
     * total and last-modified time, with retry set to false.
     */
    @Override
    public void copyFile(FileObject source, FileObject destination, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException, PlainException {
        writeFile(destination, createSource(source), source.getName(), source.getSize(), source.getLastModified(), false, cancelSignal, progress);
    }
}
