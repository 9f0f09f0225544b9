package com.sollavex.filemanager.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.intents.FileIntent;

/**
 * Target of the launcher shortcuts to a folder or a file (action OPEN_SHORTCUT, data
 * {@code <location key>://<index>/<path>}, extra IS_DIRECTORY). It hands the shortcut to the
 * main screen, which opens the folder or the file, and closes.
 */
public class ShortcutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent received = getIntent();
        if ("com.sollavex.filemanager.OPEN_SHORTCUT".equals(received.getAction())
                && received.getData() != null) {
            final Intent mainIntent = FileIntent.createMainIntent(this, received.getAction(),
                    received.getData());
            mainIntent.putExtra("IS_DIRECTORY", received.getBooleanExtra("IS_DIRECTORY", true));
            startActivity(mainIntent);
        }
        finish();
    }
}
