package com.sollavex.filemanager.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.user.DevSettingsFragment;

/**
 * Hosts the developer settings (DevSettingsFragment, a framework PreferenceFragment) as the whole
 * content of the activity.
 */
public class DevSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a configuration change the fragment manager restores it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DevSettingsFragment())
                    .commit();
        }
    }
}
