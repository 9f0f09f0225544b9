package com.sollavex.filemanager;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric runs this in place of FileManagerApp (its Test-prefixed twin): it lays out the
 * sandbox's storage as a device has it (shared storage mounted, the app's external files dir
 * inside it) before the app starts.
 */
public class TestFileManagerApp extends FileManagerApp {

    @Override
    public void onCreate() {
        File files = getExternalFilesDirs(null)[0];
        String path = files.getAbsolutePath();
        File root = new File(path.substring(0, path.indexOf("/Android/")));
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
