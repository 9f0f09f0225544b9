/*
 * Hosts the settings fragment under a toolbar whose up arrow closes the screen. In night mode, on
 * devices that support it, the status bar is painted black. Each start is reported to analytics as
 * a screen view.
 */
package com.sollavex.filemanager.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.ProgressTints;
import com.sollavex.filemanager.fragment.SettingsFragment2;
import com.sollavex.filemanager.util.UiUtils;

public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fragment);

        // Applies only when both checks pass; otherwise the theme's status bar color stays.
        if (AppSettings.isStatusBarColorSupported() && UiUtils.isNightMode(this)) {
            ProgressTints.setStatusBarColor(getWindow(), Color.BLACK);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.menu_settings);
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Create the fragment only when the activity is created for the first time.
        // ie. not after orientation changes
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // On recreation the fragment manager restores the existing fragment, so a new one
            // would duplicate it.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new SettingsFragment2();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from another app counts as another view.
        Analytics.getInstance().trackScreen(SettingsActivity.class.getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
