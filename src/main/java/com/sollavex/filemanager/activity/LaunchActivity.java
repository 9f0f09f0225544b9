/*
 * Forwards an open_ui or ACTION_VIEW launch to the main activity, carrying over the action, data
 * URI and all extras, then closes without showing anything.
 */
package com.sollavex.filemanager.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.intents.FileIntent;

public class LaunchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();

        if ("com.example.android.uamp.open_ui".equals(receivedAction)
                || Intent.ACTION_VIEW.equals(receivedAction)) {
            Intent mainIntent = FileIntent.createMainIntent(this, receivedAction, receivedIntent.getData());
            mainIntent.putExtras(receivedIntent);
            startActivity(mainIntent);
        }
        // Runs for every action, so any other action simply closes the activity.
        finish();
    }
}
