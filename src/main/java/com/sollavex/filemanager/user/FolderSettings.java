/*
 * Stores per-folder view settings (hidden files, view type, icon size, sort order) in a
 * SharedPreferences file chosen by storage location, adjusted index and whether the folder is an
 * analysis view. Within that file a setting can have a plain key and category keys of the form
 * key:category. Getters prefer the category key, then the plain key, then a per-setting default.
 * Setters write only the key that buildKey returns, and analysis views always use plain keys.
 */
package com.sollavex.filemanager.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavex.filemanager.StorageLocation;

import java.util.HashSet;
import java.util.Set;

/**
 * Folder Settings
 */
public class FolderSettings {

	private static SharedPreferences getPrefs(Context context, StorageLocation stLocation, int index, boolean analyzed) {
		// The index is normalised through StorageLocation before the file is named, so get and set
		// calls for the same folder land in the same file.
		index = StorageLocation.getAdjustedIndex(stLocation, index);
		String prefName = buildPrefsName(stLocation, index, analyzed);
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(prefName, 0);
	}

	public static String buildPrefsName(StorageLocation stLocation, int index, boolean analyzed) {
        if (!analyzed) {
            // For example, if getKey returned "main" and the index were 1, the names would be
            // "settings_main_1" and "settings_main_1_analysis".
            return "settings_" + stLocation.getKey() + "_" + index;
        } else {
            return "settings_" + stLocation.getKey() + "_" + index + "_analysis";
        }
	}

    public static String buildKey(String key, String category, boolean analyzed) {
        // A null category or an analysis view yields the bare key; otherwise "view_type" with
        // category "music" becomes "view_type:music".
        if (category == null || analyzed) {
            return key;
        }
        return key + ":" + category ;
    }

	public static boolean getShowHidden(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed) {
		SharedPreferences prefs = getPrefs(context, stLocation, index, analyzed);
        String key = buildKey("show_hidden", category, analyzed);
        // Checks contains first, so a category that was never set falls back to the plain key
        // instead of going straight to false.
        if (prefs.contains(key)) {
            boolean showHidden = prefs.getBoolean(key, false);
            return showHidden;
        } else {
            return prefs.getBoolean("show_hidden", false);
        }
	}

    public static void setShowHidden(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed, boolean showHidden) {
		SharedPreferences.Editor editor = getPrefs(context, stLocation, index, analyzed).edit();
        String key = buildKey("show_hidden", category, analyzed);
        editor.putBoolean(key, showHidden);
		editor.apply();
	}

	public static int getViewType(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed) {
        int defaultViewType;
		// Images and video default to view type 2 and every other location to 0; a stored value
		// wins over both.
		switch (stLocation) {
		case IMAGE:
		case VIDEO:
			defaultViewType = 2;
            break;
		default:
			defaultViewType = 0;
		}
		SharedPreferences prefs = getPrefs(context, stLocation, index, analyzed);
        String key = buildKey("view_type", category, analyzed);
        if (prefs.contains(key)) {
            return prefs.getInt(key, defaultViewType);
        } else {
            return prefs.getInt("view_type", defaultViewType);
        }
	}

    public static void setViewType(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed, int viewType) {
		SharedPreferences.Editor editor = 
                getPrefs(context, stLocation, index, analyzed).edit();
        String key = buildKey("view_type", category, analyzed);
        editor.putInt(key, viewType);
		editor.apply();
	}

    public static int getIconSize(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed) {
		SharedPreferences prefs = getPrefs(context, stLocation, index, analyzed);
        String key = buildKey("icon_size", category, analyzed);
        if (prefs.contains(key)) {
            // The default icon size is 2 for both lookups.
            return prefs.getInt(key, 2);
        } else {
            return prefs.getInt("icon_size", 2);
        }
    }

    public static void setIconSize(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed, int iconSize) {
		SharedPreferences.Editor editor = getPrefs(context, stLocation, index, analyzed).edit();
        String key = buildKey("icon_size", category, analyzed);
        editor.putInt(key, iconSize);
		editor.apply();
	}

	/**
	 * Returns 0 for every location, unlike the IMAGE and VIDEO default that getViewType uses.
	 */
	public static int getDefaultViewType(StorageLocation stLocation) {
		return 0;
	}

	public static String getSortType(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed) {
        String defSort;
        // Analysis views default to "SizeDown"; other views take the location's own sort order.
        if (analyzed) {
            defSort = "SizeDown";
        } else {
            defSort = stLocation.getSortOrder();
        }
		SharedPreferences prefs = getPrefs(context, stLocation, index, analyzed);
        String key = buildKey("sort_type", category, analyzed);
        if (prefs.contains(key)) {
            return prefs.getString(key, defSort);
        } else {
            return prefs.getString("sort_type", defSort);
        }
	}

    public static void setSortType(Context context, StorageLocation stLocation, int index,
            String category, boolean analyzed, String sortOrder) {
		SharedPreferences.Editor editor = getPrefs(context, stLocation, index, analyzed).edit();
        String key = buildKey("sort_type", category, analyzed);
        editor.putString(key, sortOrder);
		editor.apply();
	}

    public static void clearSettings(Context context, StorageLocation stLocation, int index,
            boolean analyzed, String category) {
		SharedPreferences prefs = getPrefs(context, stLocation, index, analyzed);
        SharedPreferences.Editor editor = prefs.edit();
        // The keys are copied into a new set before the loop. Removals gather in one editor and
        // are written in the background by apply().
        Set<String> keysToRemove = new HashSet<String>(prefs.getAll().keySet());
        for (String key: keysToRemove) {
            if (key == null) continue;
            // Removes every key whose name contains the category text followed by a colon; a null
            // category becomes the text "null:".
            if (key.contains(category + ":")) {
                editor.remove(key);
            }
        }
		editor.apply();
    }


}
