/*
 * Reports the Wi-Fi hotspot state and address. The state comes either from whether an interface
 * holds a 192.168.43. site-local address, when AppSettings.useIpForApState() says so, or from
 * WifiManager's getWifiApState looked up by reflection, with the integer mapped onto WifiApState
 * by ordinal. Lookup failures become WIFI_AP_STATE_FAILED or null rather than exceptions.
 */
package com.sollavex.filemanager.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.sollavex.filemanager.storage.AppSettings;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WifiApManager {

    private final WifiManager wifiManager;
    private Context context;

    public WifiApManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Negative codes give FAILED, codes of 10 or more drop by 10, and an index past the last
     * constant throws inside the try and also gives FAILED. Example: 13 becomes 3,
     * WIFI_AP_STATE_ENABLED; 15 becomes 5 and gives FAILED.
     */
    public static WifiApState toApState(int state) {
        try {
            if (state < 0) {
                return WifiApState.WIFI_AP_STATE_FAILED;
            }
            if (state >= 10) {
                state -= 10;
            }
            return (WifiApState.class.getEnumConstants())[state]; 
        } catch (Exception e) {
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Skips loopback and down interfaces and returns the first site-local address starting with
     * 192.168.43.; null when none, or after printing an exception.
     */
    private String findHotspotIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback() || !intf.isUp()){
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                        enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        String ipAddr = inetAddress.getHostAddress();
                        if (ipAddr != null && ipAddr.startsWith("192.168.43.")) {
                            return ipAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean hasHotspotIp() {
        return findHotspotIp() != null;
    }

    public String getHotspotIp() {
        if (AppSettings.canScanHotspotIp()) {
            String ip = findHotspotIp();
            if (ip != null) {
                return ip;
            }
        }
        return "192.168.43.1";
    }

    public WifiConfiguration getApConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e){
            Log.e(WifiApManager.class.toString(), "", e);
            return null;
        }
    }

    public WifiApState getApState() {
        // In IP mode the answer is only ENABLED or FAILED, and the scan runs even when
        // canScanHotspotIp() is off.
        if (AppSettings.useIpForApState()) {
            if (hasHotspotIp()) {
                return WifiApState.WIFI_AP_STATE_ENABLED;
            } else {
                return WifiApState.WIFI_AP_STATE_FAILED;
            }
        }

        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            // A null result fails unboxing and a negative code fails the index; both reach the
            // catch and give FAILED.
            int tmp = (Integer) method.invoke(wifiManager);
            // Map values offset by 10 back to the enum range
            if (tmp >= 10) {
                tmp = tmp - 10;
            }
            return (WifiApState.class.getEnumConstants())[tmp];
        } catch (Exception e) {
            Log.e(WifiApManager.class.toString(), "", e);
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }
}
