package com.sollavex.filemanager.service;

import android.content.Context;

/**
 * Settings of the local media HTTP server. The port is the free port kept in ServerPrefs
 * ("media_port"), chosen once and chosen again only when it stops being usable.
 */
public class HttpServerSettings {
    private static HttpServerSettings instance;

    private final Context context;

    private HttpServerSettings(Context context) {
        this.context = context;
    }

    public static synchronized HttpServerSettings getInstance(Context context) {
        if (instance == null) {
            instance = new HttpServerSettings(context.getApplicationContext());
        }
        return instance;
    }

    public int getPort() {
        return ServerPrefs.getMediaPort(context);
    }

    public void setPort(int port) {
        ServerPrefs.setMediaPort(context, port);
    }
}
