package com.sollavex.filemanager.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.PopupSettingsDialog;

/**
 * Preference changes are listened for only between onResume and onPause; each change is passed to applyResult
 * when getParentFragment() is a PopupSettingsDialog.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener{

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.selection_settings);

        // hide the recycle bin settings where the location has no recycle bin
        if (!StorageLocation.isRecycleBinSupported((StorageLocation)getArguments()
                .getSerializable("location"))) {

            Preference p = findPreference("settings_recycle_bin");
            p.setVisible(false);

            p = findPreference("use_recycle_bin");
            p.setVisible(false);

            p = findPreference("recycle_bin_confirmation_2");
            p.setVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the same listener that onResume adds, so no changes reach this fragment after onPause.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        // Every key change triggers applyResult; for any other getParentFragment() result the change is ignored
        // here.
        Fragment f = getParentFragment();
        if (f instanceof PopupSettingsDialog) {
            ((PopupSettingsDialog)f).applyResult();
        }
    }
}
