package com.sollavex.filemanager.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.PopupSettingsDialog;

/**
 * Preference changes are listened for only between t1 and p1; each change is passed to applyResult
 * when q0() is a PopupSettingsDialog.
 */
public class SettingsFragment extends androidx.preference.g_2
    implements SharedPreferences.OnSharedPreferenceChangeListener{

    @Override
    public void C2(Bundle savedInstanceState, String rootKey) {
        t2(R.xml.selection_settings);

        // hide the recycle bin settings where the location has no recycle bin
        if (!StorageLocation.isRecycleBinSupported((StorageLocation)c0()
                .getSerializable("location"))) {

            Preference p = r("settings_recycle_bin");
            p.A0(false);

            p = r("use_recycle_bin");
            p.A0(false);

            p = r("recycle_bin_confirmation_2");
            p.A0(false);
        }
    }

    @Override
    public void Z0(Bundle savedInstanceState) {
        super.Z0(savedInstanceState);

    }

    @Override
    public void p1() {
        super.p1();
        // Removes the same listener that t1 adds, so no changes reach this fragment after p1.
        y2().y()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void t1() {
        super.t1();
        y2().y()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        // Every key change triggers applyResult; for any other q0() result the change is ignored
        // here.
        Fragment f = q0();
        if (f instanceof PopupSettingsDialog) {
            ((PopupSettingsDialog)f).applyResult();
        }
    }
}
