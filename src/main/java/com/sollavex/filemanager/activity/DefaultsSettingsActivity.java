package com.sollavex.filemanager.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.DefaultAppsFragment;

/**
 * Hosts DefaultAppsFragment, the list of saved "open with" defaults, below the toolbar; the toolbar's
 * navigation button closes the activity.
 */
public class DefaultsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.settings_defaults_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only on first creation: after a configuration change the fragment manager restores it.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, new DefaultAppsFragment());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen(DefaultsSettingsActivity.class.getSimpleName());
    }
}
