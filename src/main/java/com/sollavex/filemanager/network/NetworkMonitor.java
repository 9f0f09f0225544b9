/*
 * Tracks the current network type and state in one shared instance and answers connectivity
 * questions from them, and also keeps a list of file servers and the paths they share. Static
 * helpers find a local IPv4 address, preferring the Wi-Fi address and falling back to an eth
 * interface when that is the active connection. register records the active network first and then
 * listens for Wi-Fi and connectivity broadcasts. The query methods reflect only what updateState
 * last recorded.
 */
package com.sollavex.filemanager.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sollavex.filemanager.WindowUtils.FileServer;
import com.sollavex.filemanager.receiver.ScheduledCheckReceiver;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NetworkMonitor {

    private static NetworkMonitor instance;
    /**
     * Sentinel stored in type when there is no active network info, so isConnecting reports false.
     */
    private static int noNetworkType = -1;
    private NetworkInfo.State state;
    private int type;
    private ScheduledCheckReceiver receiver;
    private List<FileServer> fileServers;
    private List<String> sharedPaths;

    /**
     * Returns the first non-loopback address without a colon, that is an IPv4 literal, on an
     * interface whose name starts with eth; null when none matches or when enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces;
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // get ethernet interface only
                if (intf.getName().startsWith("eth")) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (isIPv4) {
                                return sAddr;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // ignore errors
        return null;
    }

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    /**
     * The Wi-Fi address is used unless it is 0; then, if the active connection passes
     * isEthernetConnected, the eth IPv4 text is parsed back to bytes, and if that yields nothing
     * the Wi-Fi integer is converted below.
     */
    public static byte[] getIpAddressBytes(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        int ipAddress = 0;
        if (wifiManager != null) {
            ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        }

        if (ipAddress == 0 && isEthernetConnected(context)) {
            String eth0IpAddress = getLocalIpAddress();
            if (eth0IpAddress != null) {
                try {
                    return InetAddress.getByName(eth0IpAddress).getAddress();
                } catch (UnknownHostException e) {
                }
            }
        }


        // Reverse little-endian values so the bytes are always big-endian
        int convert = ipAddress;
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            // Example: 0x0501A8C0 becomes 0xC0A80105, and toByteArray gives C0 A8 01 05.
            convert = Integer.reverseBytes(ipAddress);
        }
        return BigInteger.valueOf(convert).toByteArray();
    }

    /**
     * True only when an active network exists, its type code equals 9 and it reports connected.
     */
    public static boolean isEthernetConnected(Context context) {
        ConnectivityManager connected = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connected.getActiveNetworkInfo();
        return mobile != null && mobile.getType() == 9
                && mobile.isConnected();
    }

    private NetworkMonitor() {
        state = null;
        receiver = new ScheduledCheckReceiver();
        fileServers = new ArrayList<FileServer>();
        sharedPaths = new ArrayList<String>();
    }

    public void addFileServer(FileServer fs) {
        fileServers.add(fs);
    }

    /**
     * A SecurityException yields null, which updateState records as no network.
     */
    public NetworkInfo getActiveNetworkInfo2(Context context) { 
        ConnectivityManager connManager;
        try { 
            connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return connManager.getActiveNetworkInfo();
        } catch ( SecurityException e ) {
            return null;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Records the current network before registering, so state is right before any broadcast
     * arrives; the receiver goes on the application context.
     */
    public void register(Context context) {
        Context applicationContext = context.getApplicationContext();
        getInstance().updateState(getInstance().getActiveNetworkInfo2(context));
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        applicationContext.registerReceiver(receiver, filter);
    }

    /**
     * True for CONNECTED or CONNECTING on any recorded type; after updateState(null) it is false.
     */
    public boolean isConnecting() {
        return type != noNetworkType
                && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
    }

    public boolean hasFileServers() {
        return fileServers.size() > 0;
    }

    public boolean hasSharedPaths() {
        return sharedPaths.size() > 0;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    /**
     * Only Wi-Fi or Ethernet count, and only once CONNECTED, not while still connecting.
     */
    public boolean isConnectedToLan() {
        return (type == ConnectivityManager.TYPE_WIFI && state == NetworkInfo.State.CONNECTED)
                || (type == ConnectivityManager.TYPE_ETHERNET && state == NetworkInfo.State.CONNECTED);
    }

    /**
     * Rebuilds sharedPaths from the servers and stops each one; the servers stay in fileServers.
     * With no servers the old paths are kept rather than cleared.
     */
    public void refreshSharedPaths(Context context) {
        if (fileServers.size() > 0) {
            sharedPaths.clear();
            Iterator<FileServer> iter = fileServers.iterator();
            while (iter.hasNext()) {
                FileServer fs = iter.next();
                sharedPaths.add(fs.getSharedPath());
                fs.stop();
            }
        }
    }

    /**
     * The shared path is read before the server is removed; List.remove drops only the first match
     * of each.
     */
    public void removeFileServer(FileServer fs) {
        removeSharedPath(fs.getSharedPath());
        fileServers.remove(fs);
    }

    public void removeSharedPath(String path) {
        sharedPaths.remove(path);
    }

    /**
     * A null info means no network: type becomes the sentinel and state is cleared.
     */
    public void updateState(NetworkInfo info) {
        if (info == null) {
            type = noNetworkType;
            state = null;
        } else {
            type = info.getType();
            state = info.getState();
        }
    }
}
