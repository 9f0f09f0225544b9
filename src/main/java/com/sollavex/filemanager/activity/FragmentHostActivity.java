package com.sollavex.filemanager.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;

/**
 * Hosts one fragment below a toolbar with the given title; the toolbar's navigation button closes
 * the activity. Each start is tracked under the subclass's name.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {

    protected abstract int getTitleRes();

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getTitleRes());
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
            ft.replace(R.id.fragment_container, createFragment());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen(getClass().getSimpleName());
    }
}
