/*
 * Passes GET_CONTENT and OPEN_DOCUMENT requests on to the main activity along with the caller's
 * package, and closes without showing a UI.
 */
package com.sollavex.filemanager.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.intents.FileIntent;

public class PickerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        // Null unless this activity was started for a result, which pick requests normally are.
        String callingPackageId = getCallingPackage();
        if (Intent.ACTION_GET_CONTENT.equals(receivedIntent.getAction())) {
            FileIntent.startMainWithIntent(this, getIntent(), callingPackageId);
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(receivedIntent.getAction())) {
            FileIntent.startMainWithIntent(this, getIntent(), callingPackageId);
        } else if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(receivedIntent.getAction())) {
            // Ringtone picks are not handled
        }
        // Always finishes, including for ringtone picks and unknown actions.
        finish();
    }
}
