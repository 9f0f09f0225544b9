package com.sollavex.filemanager.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcasts ("local.intent.action.*"), over the application's
 * {@link LocalBroadcastManager}, so receivers registered with that manager directly get them too.
 * {@link #init} runs at application start, before any {@link #getInstance}.
 */
public class LocalBroadcaster {
    private static volatile LocalBroadcaster instance;

    private final LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        instance = new LocalBroadcaster(app != null ? app : context);
    }

    public static LocalBroadcaster getInstance() {
        LocalBroadcaster result = instance;
        if (result == null) {
            throw new IllegalStateException("LocalBroadcaster.init has not run");
        }
        return result;
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    /** Sends an intent with just this action. */
    public boolean sendAction(String action) {
        return manager.sendBroadcast(new Intent(action));
    }

    public void register(String action, BroadcastReceiver receiver) {
        manager.registerReceiver(receiver, new IntentFilter(action));
    }

    public void register(IntentFilter filter, BroadcastReceiver receiver) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
