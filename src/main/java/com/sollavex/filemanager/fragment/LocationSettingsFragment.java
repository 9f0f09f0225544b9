package com.sollavex.filemanager.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.l_2;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.RadioGroupPreference;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.debug.DebugAssert;
import com.sollavex.filemanager.dialog.PopupSettingsDialog;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.widget.ClickListener;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.UnknownFormatConversionException;

/**
 * Settings screen for one storage location, optionally narrowed to one folder. Values are read and
 * written through FolderSettings, keyed by location, locationKey, folder path and analysis mode.
 */
public class LocationSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private StorageLocation location;
	private int locationKey;
	private String folderPath;
    private CheckBoxPreference applyToAllPref;
	private RadioGroupPreference viewTypePref;
	private RadioGroupPreference iconSizePref;

	private RadioGroup viewTypeGroup;
	private RadioGroup iconSizeGroup;

	private boolean ignoreChanges;
	private boolean showAnalysis;
	
	private int viewTypeChecked;
	private int iconSizeChecked;
	private CheckBoxPreference showHiddenPref;
	private ListPreference sortPref;

	/**
	 * Maps a radio id to the stored icon size: medium is 2 and large is 4. An unknown id asserts
	 * and falls back to 2.
	 */
	private int iconSizeFromId(int id) {
		if (id == R.id.icon_medium) {
			return 2;
		} else if (id == R.id.icon_large) {
			return 4;
		}
		DebugAssert.fail();
		return 2;
	}

	/**
	 * Maps a radio id to the stored view type: list is 0, details is 1 and grid is 2. An unknown
	 * id asserts and falls back to 0.
	 */
	private int viewTypeFromId(int id) {
		if (id == R.id.view_list) {
			return 0;
		} else if (id == R.id.view_details) {
			return 1;
		} else if (id == R.id.view_grid) {
			return 2;
		}
		DebugAssert.fail();
		return 0;
	}
	
	/**
	 * Per-folder values apply only when a folder path was given and the screen is not in analysis
	 * mode.
	 */
	private boolean hasFolderPath() {
		return folderPath != null && showAnalysis == false;
	}
	
	/**
	 * Called with null for the location-wide keys when apply-to-all is on, and with folderPath
	 * otherwise.
	 */
	private void loadPrefValues(String folderPath) {
		viewTypePref.q0(FolderSettings.getPrefKey("view_type", folderPath, showAnalysis));
		iconSizePref.q0(FolderSettings.getPrefKey("icon_size", folderPath, showAnalysis));
		sortPref.q0(FolderSettings.getPrefKey("sort_type", folderPath, showAnalysis));
		showHiddenPref.q0(FolderSettings.getPrefKey("show_hidden", folderPath, showAnalysis));
	}

	private void initPreferences() {
		Bundle args = c0();
		// Without arguments there is no location to edit, so the host activity is closed.
		if (args == null) {
			X().finish();
			return;
		}
		this.location = (StorageLocation) args.getSerializable("location");
		this.locationKey = StorageLocation.resolveKey(location, args.getInt("locationKey"));
		this.folderPath = args.getString("folderPath");
		this.showAnalysis = args.getBoolean("show_analysis", false);

		x2().s(FolderSettings.getPrefsName(location, locationKey, showAnalysis));

		t2(R.xml.location_settings);

		this.applyToAllPref = (CheckBoxPreference) r("apply_to_all");
		viewTypePref = (RadioGroupPreference) r("view_type");
		iconSizePref = (RadioGroupPreference) r("icon_size");
		sortPref = (ListPreference) r("sort_type");
		showHiddenPref = (CheckBoxPreference) r("show_hidden");

		// Without a per-folder path, apply-to-all has nothing to switch between, so it is set off
		// here. onApplyToAllChanged asserts if it is reached in that state.
		if (hasFolderPath()) {
			loadPrefValues(folderPath);
		} else {
			applyToAllPref.A0(false);
		}

		bindSortPref();
		bindShowHiddenPref();

		viewTypePref.setOnBindListener(new RadioGroupPreference.OnBindListener() {
			@Override
			public void onBind(l_2 holder) {
				bindViewTypeGroup(holder);
			}
		});
		iconSizePref.setOnBindListener(new RadioGroupPreference.OnBindListener() {
			@Override
			public void onBind(l_2 holder) {
				bindIconSizeGroup(holder);
			}
		});
		applyToAllPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					if ((Boolean)newValue) {
						onApplyToAllChanged(true);
					} else {
						onApplyToAllChanged(false);
					}
				}
				// Returning true keeps the new checkbox value. Non-Boolean values are ignored.
				return true;
			}
		});
		hideAppOnlyPrefs();
		hideViewSettingsIfAnalysis();
	}

	private void bindIconSizeGroup(l_2 holder) {
		final Context context = X().getApplicationContext();

		// the row itself takes neither focus nor clicks, only its radio buttons do
		holder.a_4.setFocusable(false);
		holder.a_4.setClickable(false);
		
		int iconSize = FolderSettings.getIconSize(context, location, locationKey, folderPath, showAnalysis);

        this.iconSizeGroup = iconSizePref.getRadioGroup();
		if (iconSizeGroup == null) {
		    ErrorReport report = CrashReporter.newReport();
		    report.prepare();
		    report.setMessage("CRITICAL: onBindRadioGroup 2");
		    report.send();
		    return;
		}
		// Only a stored size of 4 selects large; any other value shows medium.
		if (iconSize == 4) {
			iconSizeGroup.check(R.id.icon_large);
			this.iconSizeChecked = R.id.icon_large;
		} else {
			iconSizeGroup.check(R.id.icon_medium);
			this.iconSizeChecked = R.id.icon_medium;
		}
		
		RadioButton mediumButton = (RadioButton) iconSizeGroup.findViewById(R.id.icon_medium);
		RadioButton largeButton = (RadioButton) iconSizeGroup.findViewById(R.id.icon_large);
		
		AppSettings.setupRadioButton(mediumButton);
		AppSettings.setupRadioButton(largeButton);
		
		// Clicking the button that is already checked raises no checked-change event. This
		// listener re-saves in apply-to-all mode so per-folder overrides are cleared again.
		ClickListener forceSaveClick = new ClickListener() {
            @Override
            public void onViewClick(View v) {
		        if (iconSizeChecked != v.getId()) return;
		        
                if (isApplyToAll()) saveIconSize(context, iconSizeFromId(v.getId()));
            }
        };
        
		mediumButton.setOnClickListener(forceSaveClick);
        largeButton.setOnClickListener(forceSaveClick);
		// Attached after check() above, so the initial selection is not saved back through this
		// listener.
		iconSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveIconSize(context, iconSizeFromId(checkedId));
            }
        });
	}
	
	private void bindShowHiddenPref() {
	    // Apply-to-all is expected to be off while binding; the other branch asserts and reads the
	    // location-wide value.
	    if (!isApplyToAll()) {
    		showHiddenPref.H0(FolderSettings.isShowHidden(X(), location, locationKey, folderPath, showAnalysis));
	    } else  {
	        DebugAssert.fail();
            showHiddenPref.H0(FolderSettings.isShowHidden(X(), location, locationKey, null, showAnalysis));
	    }
	    
		showHiddenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returns true without writing when e0() is null.
				if (e0() == null) return true;
				if ((newValue instanceof Boolean) == false) return true;
				
				// Apply-to-all first clears every folder's show_hidden override, then writes the
				// location-wide value. ignoreChanges keeps onSharedPreferenceChanged from reacting
				// to these writes.
				if (isApplyToAll()) {
                    ignoreChanges = true;
                    FolderSettings.clearFolderValues(e0(), location, locationKey, showAnalysis,
                            "show_hidden");
					FolderSettings.setShowHidden(e0(), location, locationKey, null, showAnalysis,
                            (Boolean)newValue);
					ignoreChanges = false;
					Fragment fragment = q0();
					if (fragment instanceof PopupSettingsDialog) {
						((PopupSettingsDialog) fragment).applyResult();
					}
			        // False stops the preference from also persisting newValue under its own key,
			        // since the value was already written above.
			        return false;
				} else {
				    return true;
				}
			}
		});
	}
	
	private void bindSortPref() {
	    String sortValue;
	    if (!isApplyToAll()) {
            sortValue = FolderSettings.getSortType(X(), location, locationKey, folderPath, showAnalysis);
	    } else {
	        DebugAssert.fail();
            sortValue = FolderSettings.getSortType(X(), location, locationKey, null, showAnalysis);
	    }
		sortPref.S0(sortValue);
		sortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (e0() == null) return true;
				if ((newValue instanceof String) == false) return true;
				
				// Same sequence as show_hidden: clear per-folder sort_type values, write the
				// location-wide value, then notify the dialog once.
				if (isApplyToAll()) {
                    ignoreChanges = true;
                    FolderSettings.clearFolderValues(e0(), location, locationKey, showAnalysis,
                            "sort_type");
					FolderSettings.setSortType(e0(), location, locationKey, null, showAnalysis,
					        (String)newValue);
					ignoreChanges = false;
                    Fragment fragment = q0();
                    if (fragment instanceof PopupSettingsDialog) {
                        ((PopupSettingsDialog) fragment).applyResult();
                    }
                    return false;
				} else {
				    return true;
				}
			}
		});
	}

	private void bindViewTypeGroup(l_2 holder) {
		final Context context = X().getApplicationContext();
		// the row itself takes neither focus nor clicks, only its radio buttons do
		holder.a_4.setFocusable(false);
		holder.a_4.setClickable(false);

		int viewType = FolderSettings.getViewType(context, location, locationKey, folderPath, showAnalysis);

	       this.viewTypeGroup = viewTypePref.getRadioGroup();
	        if (viewTypeGroup == null) {
	            ErrorReport report = CrashReporter.newReport();
	            report.prepare();
	            report.setMessage("CRITICAL: onBindRadioGroup");
	            report.send();
	            return;
	        }
		// Stored values outside 0, 1 and 2 leave no button checked and viewTypeChecked unchanged.
		if (viewType == 0) {
			viewTypeGroup.check(R.id.view_list);
			viewTypeChecked = R.id.view_list;
		} else if (viewType == 2) {
			viewTypeGroup.check(R.id.view_grid);
			viewTypeChecked = R.id.view_grid;
		} else if (viewType == 1) {
			viewTypeGroup.check(R.id.view_details);
			viewTypeChecked = R.id.view_details;
		}

		RadioButton listButton = (RadioButton) viewTypeGroup.findViewById(R.id.view_list);
		RadioButton gridButton = (RadioButton) viewTypeGroup.findViewById(R.id.view_grid);
		RadioButton detailsButton = (RadioButton) viewTypeGroup.findViewById(R.id.view_details);
		
		AppSettings.setupRadioButton(listButton);
		AppSettings.setupRadioButton(gridButton);
		AppSettings.setupRadioButton(detailsButton);
		
		// Same re-save on clicking the already-checked button as for icon size.
		ClickListener forceSaveClick = new ClickListener() {
		    @Override
		    public void onViewClick(View v) {
		        if (viewTypeChecked != v.getId()) return;
		        
		        if (isApplyToAll()) saveViewType(context, viewTypeFromId(v.getId()));
		    }
		};
		listButton.setOnClickListener(forceSaveClick);
		gridButton.setOnClickListener(forceSaveClick);
		detailsButton.setOnClickListener(forceSaveClick);
		
		// Attached after check() above, so the initial selection is not saved back through this
		// listener.
		viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        saveViewType(context, viewTypeFromId(checkedId));
		    }
		});
	}

    private boolean isApplyToAll() {
        return applyToAllPref.G0();
    }

    private void hideAppOnlyPrefs() {
		// The APP location drops the settings_etc entry and the icon size row.
		if (this.location == StorageLocation.APP) {
			PreferenceGroup prefGroup = y2();
			Preference settingsEtc = x2().a("settings_etc");
			if (settingsEtc != null) prefGroup.P0(settingsEtc);
			
			PreferenceCategory settingsView = (PreferenceCategory) x2().a("settings_view");
			if (settingsView != null) {
				if (iconSizePref != null) settingsView.P0(iconSizePref);
			}
		}
	}
	
	private void hideViewSettingsIfAnalysis() {
		// Analysis mode removes the whole view section.
		if (showAnalysis == true) {
			PreferenceGroup prefGroup = y2();
			Preference settingsView = x2().a("settings_view");
			prefGroup.P0(settingsView);
		}
	}

	private void onApplyToAllChanged(boolean applyToAll) {
        // Should be unreachable without a folder path. It falls back to location-wide keys and
        // turns apply-to-all off.
        if (!hasFolderPath()) {
            DebugAssert.fail();
            loadPrefValues(null);
            applyToAllPref.A0(false);
            return;
        }
        
	    if (applyToAll) {
	        loadPrefValues(null);
	    } else {
            loadPrefValues(folderPath);
	    }
	}

	/**
	 * Apply-to-all clears all per-folder icon_size overrides before writing the location-wide
	 * size, guarded by ignoreChanges. Otherwise only this folder's value is written.
	 */
	private void saveIconSize(Context context, int iconSize) {
        if (isApplyToAll()) {
            ignoreChanges = true;
            FolderSettings.clearFolderValues(e0(), location, locationKey, showAnalysis, "icon_size");
            FolderSettings.setIconSize(context, location, locationKey, null, showAnalysis, iconSize);
            ignoreChanges = false;
            Fragment fragment = q0();
            if (fragment instanceof PopupSettingsDialog) {
                ((PopupSettingsDialog) fragment).applyResult();
            }
        } else {
            FolderSettings.setIconSize(context, location, locationKey, folderPath, showAnalysis, iconSize);
        }
	}

    /**
     * Same rules as saveIconSize, for view_type.
     */
    private void saveViewType(Context context, int viewType) {
        if (isApplyToAll()) {
            ignoreChanges = true;
            FolderSettings.clearFolderValues(e0(), location, locationKey, showAnalysis, "view_type");
            FolderSettings.setViewType(context, location, locationKey, null, showAnalysis, viewType);
            ignoreChanges = false;
            Fragment fragment = q0();
            if (fragment instanceof PopupSettingsDialog) {
                ((PopupSettingsDialog) fragment).applyResult();
            }
        } else {
            FolderSettings.setViewType(context, location, locationKey, folderPath, showAnalysis, viewType);
        }
    }

	/**
	 * An UnknownFormatConversionException from z0 is discarded so this refresh cannot fail the
	 * screen.
	 */
	private void reapplySortValue() {
		try {
			sortPref.z0(sortPref.O0());
		} catch (UnknownFormatConversionException e) {}
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		initPreferences();
	}

	@Override
	public void Z0(Bundle savedInstanceState) {
		super.Z0(savedInstanceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
	    // Skips the writes this fragment makes itself while ignoreChanges is set.
	    if (ignoreChanges) return;
	    
		reapplySortValue();
		
		Fragment fragment = q0();
		if (fragment instanceof PopupSettingsDialog) {
		    // In apply-to-all mode, an outside change to a key also clears that key's per-folder
		    // values, so the location-wide value takes effect.
		    if (isApplyToAll()) {
                ignoreChanges = true;
                FolderSettings.clearFolderValues(e0(), location, locationKey, showAnalysis,
                        key);
                ignoreChanges = false;
            }
			((PopupSettingsDialog) fragment).applyResult();
		}
	}
	
	@Override
	public void p1() {
		// Unregistered here and registered again in t1, so no change events arrive in between.
		y2().y().unregisterOnSharedPreferenceChangeListener(this);
		super.p1();
	}

	@Override
	public void t1() {
		super.t1();
		// The sort value is refreshed before listening again, so a change made elsewhere while
		// paused is shown.
		reapplySortValue();
		y2().y().registerOnSharedPreferenceChangeListener(this);
	}
}
