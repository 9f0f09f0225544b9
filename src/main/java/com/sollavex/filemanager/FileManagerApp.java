package com.sollavex.filemanager;

import android.app.Application;
import android.util.Log;

/**
 * The application: starts the shared components once per process, before any activity,
 * service or receiver runs.
 */
public class FileManagerApp extends Application {

    private static final String TAG = "FileManager";

    /** Writes a line to the app log. */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationHolder.initInstance(this);
        ApplicationHolder.markOnCreateCalled();
    }
}
