/*
 * Shows the developer preference screen from R.xml.dev_settings, stored in the USER_SETTINGS
 * preferences file, and keeps the navigation_type list summary showing the chosen entry. It
 * listens for changes only between onResume and onPause, and any change clears AppSession's
 * navigation cache.
 */
package com.sollavex.filemanager.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.sollavex.filemanager.R;

import java.util.UnknownFormatConversionException;

public class DevSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private void updateSummary(String key) {
        ListPreference list = (ListPreference) 
    			getPreferenceScreen().findPreference(key);
    	try {
    		// ListPreference formats its summary with String.format, so an entry with a stray %
    		// sequence makes getSummary throw. The fallback "%s" lets the list substitute its
    		// current entry itself.
    		list.setSummary(list.getEntry());
    		list.getSummary(); // throws UnknownFormatConversionException
    	} catch (UnknownFormatConversionException e) {
    		list.setSummary("%s");
    	}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        PreferenceManager prefMgr = getPreferenceManager();
        // Must be set before addPreferencesFromResource so that the loaded preferences read and
        // write this file.
        prefMgr.setSharedPreferencesName("USER_SETTINGS");
        // Now load the preferences
        addPreferencesFromResource(R.xml.dev_settings);
        updateSummary("navigation_type");
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Cleared for every changed key, not only navigation_type.
        AppSession.resetNavigationCache();
        if (key.equals("navigation_type")) {
			updateSummary(key);			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
	        .registerOnSharedPreferenceChangeListener(this);
	}

	@Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }
}
