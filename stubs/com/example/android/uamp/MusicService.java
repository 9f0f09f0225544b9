/*
 * Stand-in for the UAMP-based music playback service the app ships in modified form (not served
 * by any registry). It only tracks whether the service is alive; no playback here. Called members
 * only.
 */
package com.example.android.uamp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MusicService extends Service {
    private static volatile boolean running;

    /** True while an instance of the service exists. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
