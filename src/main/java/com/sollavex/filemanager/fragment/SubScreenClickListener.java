/*
 * Opens an AboutFragment in fragment_container whenever the attached preference is clicked,
 * whatever its key. The transaction is added to the back stack under the preference's key, so Back
 * returns to the settings.
 */
package com.sollavex.filemanager.fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.sollavex.filemanager.R;

/**
 * An helper class to navigate to a sub-screen when a preference is clicked.
 */
class SubScreenClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment2 fragment;

    SubScreenClickListener(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, new AboutFragment(), preference.getKey());
        ft.addToBackStack(preference.getKey());
        ft.commit();
        return true;
    }
}
