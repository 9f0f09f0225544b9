package com.sollavex.filemanager.activity;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.AboutFragment;

/** Hosts AboutFragment; the fragment sets the title itself when it resumes. */
public class AboutActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.about_preference;
    }

    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }
}
