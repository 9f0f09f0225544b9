package com.sollavex.filemanager.activity;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.DefaultAppsFragment;

/** Hosts DefaultAppsFragment, the list of saved "open with" defaults. */
public class DefaultsSettingsActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.settings_defaults_title;
    }

    @Override
    protected Fragment createFragment() {
        return new DefaultAppsFragment();
    }
}
