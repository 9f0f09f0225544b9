/*
 * Stores the HTTP server ports and the hidden-file flag in the private "ServerPrefs" shared
 * preferences. The media port is chosen and saved on first read, and chosen again whenever the
 * stored one is not valid.
 */
package com.sollavex.filemanager.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavex.filemanager.util.DisplayUtils;

public class ServerPrefs {

    /**
     * Returns -1 when no port has been saved.
     */
    public static int getPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        return sp.getInt("port", -1);
    }

    /**
     * Never returns the -1 default: a free port is picked and persisted when none is stored or the
     * stored one fails isValidPort.
     */
    public static int getMediaPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        int port = sp.getInt("media_port", -1);
        if(port < 0) {
            port = DisplayUtils.findFreePort();
            setMediaPort(context, port);
        } else {
            if (!DisplayUtils.isValidPort(port)) {
                port = DisplayUtils.findFreePort();
                setMediaPort(context, port);
            }
        }
        return port;
    }

    public static void setPort(Context context, int port) {
        SharedPreferences sp = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so a following read sees the new port.
        sp.edit().putInt("port",port).commit();
    }

    public static void setMediaPort(Context context, int port) {
        SharedPreferences sp = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("media_port",port).commit();
    }

    public static void setShowHiddenFile(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        // apply() writes asynchronously, unlike the port setters.
        sp.edit().putBoolean("show_hidden_file", value).apply();
    }

    public static boolean getShowHiddenFile(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        return sp.getBoolean("show_hidden_file", false);
    }

}
