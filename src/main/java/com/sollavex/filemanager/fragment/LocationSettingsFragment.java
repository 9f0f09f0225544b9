/*
 * Shows the display settings for one storage location (view type, icon size, sort order, hidden
 * files) and stores each choice either for one folder or, when the apply-to-all box is checked, as
 * a shared value with a null folder path. onCreatePreferences calls initPreferences, which reads
 * the arguments, picks the shared-preferences file, inflates the screen, repoints keys and
 * attaches listeners. The two radio rows are set up only when the list binds them, and their
 * listeners save through saveIconSize and saveViewType. The ignoreChanges flag mutes
 * onSharedPreferenceChanged while this fragment clears and rewrites values itself, and that
 * listener is registered only between onResume and onPause.
 */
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
import androidx.preference.PreferenceViewHolder;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.RadioGroupPreference;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.util.Preconditions;
import com.sollavex.filemanager.dialog.PopupSettingsDialog;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.listener.ClickListener;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.UnknownFormatConversionException;

public class LocationSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private StorageLocation location;
	/**
	 * Index from the arguments after StorageLocation.getAdjustedIndex; together with location and
	 * showAnalysis it names the preferences file and is passed to every FolderSettings call.
	 */
	private int locationKey;
	/**
	 * Null when no folder was given; then only location-wide keys are used and the apply-to-all
	 * box is hidden.
	 */
	private String folderPath;
    private CheckBoxPreference applyToAllPref;
	private RadioGroupPreference viewTypePref;
	private RadioGroupPreference iconSizePref;

	private RadioGroup viewTypeGroup;
	private RadioGroup iconSizeGroup;

	/**
	 * Raised while this fragment clears and writes values itself, so onSharedPreferenceChanged
	 * returns at once instead of reacting to those writes.
	 */
	private boolean ignoreChanges;
	/**
	 * When true, hasFolderPath is false, so folder keys are never used, and the settings_view
	 * section is removed.
	 */
	private boolean showAnalysis;
	
	/**
	 * Radio id checked when the row was bound; the click listener compares against it to spot a
	 * click on the button that is already checked.
	 */
	private int viewTypeChecked;
	private int iconSizeChecked;
	private CheckBoxPreference showHiddenPref;
	private ListPreference sortPref;

	/**
	 * Maps an icon-size radio id to its stored value: medium gives 2, large gives 4; any other id
	 * reaches Preconditions.fail and then returns 2.
	 */
	private int iconSizeFromId(int id) {
		if (id == R.id.icon_medium) {
			return 2;
		} else if (id == R.id.icon_large) {
			return 4;
		}
		Preconditions.fail();
		return 2;
	}

	/**
	 * Maps a view-type radio id to its stored value: list 0, details 1, grid 2; any other id
	 * reaches Preconditions.fail and then returns 0.
	 */
	private int viewTypeFromId(int id) {
		if (id == R.id.view_list) {
			return 0;
		} else if (id == R.id.view_details) {
			return 1;
		} else if (id == R.id.view_grid) {
			return 2;
		}
		Preconditions.fail();
		return 0;
	}
	
	/**
	 * True only with a folder path outside analysis mode; it decides whether folder keys and the
	 * apply-to-all box are used.
	 */
	private boolean hasFolderPath() {
		return folderPath != null && showAnalysis == false;
	}
	
	/**
	 * Repoints the four preferences at keys from FolderSettings.buildKey, so a null path selects
	 * the shared location-wide keys and a real path that folder's keys. Only keys change; no
	 * stored value is copied or removed here.
	 */
	private void loadPrefValues(String folderPath) {
		viewTypePref.setKey(FolderSettings.buildKey("view_type", folderPath, showAnalysis));
		iconSizePref.setKey(FolderSettings.buildKey("icon_size", folderPath, showAnalysis));
		sortPref.setKey(FolderSettings.buildKey("sort_type", folderPath, showAnalysis));
		showHiddenPref.setKey(FolderSettings.buildKey("show_hidden", folderPath, showAnalysis));
	}

	private void initPreferences() {
		Bundle args = getArguments();
		// With no arguments there is nothing to configure, so the activity is closed before any
		// preference is looked up.
		if (args == null) {
			getActivity().finish();
			return;
		}
		this.location = (StorageLocation) args.getSerializable("location");
		this.locationKey = StorageLocation.getAdjustedIndex(location, args.getInt("locationKey"));
		this.folderPath = args.getString("folderPath");
		this.showAnalysis = args.getBoolean("show_analysis", false);

		// Has to come before addPreferencesFromResource so the inflated preferences read and write
		// the file for this location, key and mode.
		getPreferenceManager().setSharedPreferencesName(FolderSettings.buildPrefsName(location, locationKey, showAnalysis));

		addPreferencesFromResource(R.xml.location_settings);

		this.applyToAllPref = (CheckBoxPreference) findPreference("apply_to_all");
		viewTypePref = (RadioGroupPreference) findPreference("view_type");
		iconSizePref = (RadioGroupPreference) findPreference("icon_size");
		sortPref = (ListPreference) findPreference("sort_type");
		showHiddenPref = (CheckBoxPreference) findPreference("show_hidden");

		// With a folder the keys point at that folder's entries; otherwise the keys from the XML
		// stay and the apply-to-all box is hidden.
		if (hasFolderPath()) {
			loadPrefValues(folderPath);
		} else {
			applyToAllPref.setVisible(false);
		}

		bindSortPref();
		bindShowHiddenPref();

		// The radio rows are filled only when the list binds their views, so their setup runs in
		// these bind callbacks rather than here.
		viewTypePref.setOnBindListener(new RadioGroupPreference.OnBindListener() {
			@Override
			public void onBind(PreferenceViewHolder holder) {
				bindViewTypeGroup(holder);
			}
		});
		iconSizePref.setOnBindListener(new RadioGroupPreference.OnBindListener() {
			@Override
			public void onBind(PreferenceViewHolder holder) {
				bindIconSizeGroup(holder);
			}
		});
		// Toggling apply-to-all repoints keys through onApplyToAllChanged; returning true lets the
		// checkbox store its new state.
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
				return true;
			}
		});
		// These run after every lookup above because they remove preferences from the screen.
		hideAppOnlyPrefs();
		hideViewSettingsIfAnalysis();
	}

	private void bindIconSizeGroup(PreferenceViewHolder holder) {
		final Context context = getActivity().getApplicationContext();

		// the row itself takes neither focus nor clicks, only its radio buttons do
		holder.itemView.setFocusable(false);
		holder.itemView.setClickable(false);
		
		// Read before the group is fetched; any stored value other than 4 is shown as medium.
		int iconSize = FolderSettings.getIconSize(context, location, locationKey, folderPath, showAnalysis);

        this.iconSizeGroup = iconSizePref.getRadioGroup();
		// If the group is missing, a report is sent through CrashReporter and the row is left
		// without listeners.
		if (iconSizeGroup == null) {
		    ErrorReport report = CrashReporter.newReport();
		    report.prepare();
		    report.setMessage("CRITICAL: onBindRadioGroup 2");
		    report.send();
		    return;
		}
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
		
		// Clicking the already-checked button fires no checked-change event, so this listener
		// covers it: when the id equals the one checked at bind time and apply-to-all is on, the
		// size is saved again as the shared value.
		ClickListener forceSaveClick = new ClickListener() {
            @Override
            public void onClicked(View v) {
		        if (iconSizeChecked != v.getId()) return;
		        
                if (isApplyToAll()) saveIconSize(context, iconSizeFromId(v.getId()));
            }
        };
        
		mediumButton.setOnClickListener(forceSaveClick);
        largeButton.setOnClickListener(forceSaveClick);
		// Each real change of selection saves the new size, for the folder or shared, depending on
		// the box.
		iconSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveIconSize(context, iconSizeFromId(checkedId));
            }
        });
	}
	
	private void bindShowHiddenPref() {
	    if (!isApplyToAll()) {
    		// Loads the checkbox from the stored value for this folder, or for the location when
    		// folderPath is null.
    		showHiddenPref.setChecked(FolderSettings.getShowHidden(getActivity(), location, locationKey, folderPath, showAnalysis));
	    } else  {
	        Preconditions.fail();
            showHiddenPref.setChecked(FolderSettings.getShowHidden(getActivity(), location, locationKey, null, showAnalysis));
	    }
	    
		// In apply-to-all mode, calls clearSettings for show_hidden and writes the value with a
		// null folder path, tells a PopupSettingsDialog parent to apply it, and returns false so
		// the preference does not persist it under its own key. Otherwise it returns true and the
		// preference stores it normally.
		showHiddenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returns true without writing when getContext() is null.
				if (getContext() == null) return true;
				if ((newValue instanceof Boolean) == false) return true;
				
				if (isApplyToAll()) {
                    // Raised around the clear and the write so onSharedPreferenceChanged ignores
                    // both.
                    ignoreChanges = true;
                    FolderSettings.clearSettings(getContext(), location, locationKey, showAnalysis,
                            "show_hidden");
					FolderSettings.setShowHidden(getContext(), location, locationKey, null, showAnalysis,
                            (Boolean)newValue);
					ignoreChanges = false;
					Fragment fragment = getParentFragment();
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
	
	/**
	 * Works like bindShowHiddenPref, but for the sort list: the value is loaded for the folder,
	 * and in apply-to-all mode a change is written as the shared sort_type and refused with false.
	 */
	private void bindSortPref() {
	    String sortValue;
	    if (!isApplyToAll()) {
            sortValue = FolderSettings.getSortType(getActivity(), location, locationKey, folderPath, showAnalysis);
	    } else {
	        Preconditions.fail();
            sortValue = FolderSettings.getSortType(getActivity(), location, locationKey, null, showAnalysis);
	    }
		sortPref.setValue(sortValue);
		sortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (getContext() == null) return true;
				if ((newValue instanceof String) == false) return true;
				
				if (isApplyToAll()) {
                    ignoreChanges = true;
                    FolderSettings.clearSettings(getContext(), location, locationKey, showAnalysis,
                            "sort_type");
					FolderSettings.setSortType(getContext(), location, locationKey, null, showAnalysis,
					        (String)newValue);
					ignoreChanges = false;
                    Fragment fragment = getParentFragment();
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

	private void bindViewTypeGroup(PreferenceViewHolder holder) {
		final Context context = getActivity().getApplicationContext();
		// the row itself takes neither focus nor clicks, only its radio buttons do
		holder.itemView.setFocusable(false);
		holder.itemView.setClickable(false);

		int viewType = FolderSettings.getViewType(context, location, locationKey, folderPath, showAnalysis);

	       this.viewTypeGroup = viewTypePref.getRadioGroup();
	        if (viewTypeGroup == null) {
	            ErrorReport report = CrashReporter.newReport();
	            report.prepare();
	            report.setMessage("CRITICAL: onBindRadioGroup");
	            report.send();
	            return;
	        }
		// Stored 0, 2 and 1 check list, grid and details; any other value checks no button and
		// leaves viewTypeChecked as it was.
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
		
		// Same forced save as in bindIconSizeGroup: clicking the already-checked button saves the
		// view type again when apply-to-all is on.
		ClickListener forceSaveClick = new ClickListener() {
		    @Override
		    public void onClicked(View v) {
		        if (viewTypeChecked != v.getId()) return;
		        
		        if (isApplyToAll()) saveViewType(context, viewTypeFromId(v.getId()));
		    }
		};
		listButton.setOnClickListener(forceSaveClick);
		gridButton.setOnClickListener(forceSaveClick);
		detailsButton.setOnClickListener(forceSaveClick);
		
		viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        saveViewType(context, viewTypeFromId(checkedId));
		    }
		});
	}

    /**
     * Read from the checkbox's current state, so each save and bind path follows what the box
     * holds at that moment.
     */
    private boolean isApplyToAll() {
        return applyToAllPref.isChecked();
    }

    /**
     * Only for StorageLocation.APP: drops the settings_etc entry from the screen and the icon-size
     * row from settings_view, skipping each one that is not found.
     */
    private void hideAppOnlyPrefs() {
		if (this.location == StorageLocation.APP) {
			PreferenceGroup prefGroup = getPreferenceScreen();
			Preference settingsEtc = getPreferenceManager().findPreference("settings_etc");
			if (settingsEtc != null) prefGroup.removePreference(settingsEtc);
			
			PreferenceCategory settingsView = (PreferenceCategory) getPreferenceManager().findPreference("settings_view");
			if (settingsView != null) {
				if (iconSizePref != null) settingsView.removePreference(iconSizePref);
			}
		}
	}
	
	private void hideViewSettingsIfAnalysis() {
		// In analysis mode the whole settings_view category is taken off the screen.
		if (showAnalysis == true) {
			PreferenceGroup prefGroup = getPreferenceScreen();
			Preference settingsView = getPreferenceManager().findPreference("settings_view");
			prefGroup.removePreference(settingsView);
		}
	}

	private void onApplyToAllChanged(boolean applyToAll) {
        // Without a folder this branch switches to the shared keys and hides the box. Otherwise
        // checked selects the shared null-path keys and unchecked the folder's keys.
        if (!hasFolderPath()) {
            Preconditions.fail();
            loadPrefValues(null);
            applyToAllPref.setVisible(false);
            return;
        }
        
	    if (applyToAll) {
	        loadPrefValues(null);
	    } else {
            loadPrefValues(folderPath);
	    }
	}

	private void saveIconSize(Context context, int iconSize) {
        // In apply-to-all mode, calls clearSettings for icon_size with the listener muted, writes
        // the shared value with a null folder path, and asks a PopupSettingsDialog parent to apply
        // it. Otherwise only this folder's value is written.
        if (isApplyToAll()) {
            ignoreChanges = true;
            FolderSettings.clearSettings(getContext(), location, locationKey, showAnalysis, "icon_size");
            FolderSettings.setIconSize(context, location, locationKey, null, showAnalysis, iconSize);
            ignoreChanges = false;
            Fragment fragment = getParentFragment();
            if (fragment instanceof PopupSettingsDialog) {
                ((PopupSettingsDialog) fragment).applyResult();
            }
        } else {
            FolderSettings.setIconSize(context, location, locationKey, folderPath, showAnalysis, iconSize);
        }
	}

    private void saveViewType(Context context, int viewType) {
        // Same steps as saveIconSize, for view_type.
        if (isApplyToAll()) {
            ignoreChanges = true;
            FolderSettings.clearSettings(getContext(), location, locationKey, showAnalysis, "view_type");
            FolderSettings.setViewType(context, location, locationKey, null, showAnalysis, viewType);
            ignoreChanges = false;
            Fragment fragment = getParentFragment();
            if (fragment instanceof PopupSettingsDialog) {
                ((PopupSettingsDialog) fragment).applyResult();
            }
        } else {
            FolderSettings.setViewType(context, location, locationKey, folderPath, showAnalysis, viewType);
        }
    }

	/**
	 * Shows the selected sort entry as the list's summary; an UnknownFormatConversionException
	 * from setSummary is swallowed and the summary is left as it was.
	 */
	private void reapplySortValue() {
		try {
			sortPref.setSummary(sortPref.getEntry());
		} catch (UnknownFormatConversionException e) {}
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		initPreferences();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
	    // Changes made by this fragment's own clear-and-write steps stop here.
	    if (ignoreChanges) return;
	    
		reapplySortValue();
		
		Fragment fragment = getParentFragment();
		if (fragment instanceof PopupSettingsDialog) {
		    // In apply-to-all mode, a value just written under the changed key is followed by a
		    // clearSettings call for that key with the listener muted, before the dialog applies
		    // the result.
		    if (isApplyToAll()) {
                ignoreChanges = true;
                FolderSettings.clearSettings(getContext(), location, locationKey, showAnalysis,
                        key);
                ignoreChanges = false;
            }
			((PopupSettingsDialog) fragment).applyResult();
		}
	}
	
	@Override
	public void onPause() {
		// Unregistered here and registered again in onResume, so no change events arrive in between.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is refreshed before registering, because changes made while paused were not
		// observed.
		reapplySortValue();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
}
