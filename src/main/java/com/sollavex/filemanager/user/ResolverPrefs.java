/*
 * Persists app-chooser state in four private preference files: usage counts per component, the
 * last chosen component per label/action/type key, sets of serialized ShortcutItem defaults per
 * type label, and a compatibility-mode flag. Default-target sets are copied before editing.
 * Entries that ShortcutItem.parse rejects are skipped when reading and left untouched when
 * filtering. resolveLabel supplies a usable type label from a file path when the given one is an
 * unknown MIME type.
 */
package com.sollavex.filemanager.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResolverPrefs {

    public static void incrementFrequency(Context context, ComponentName component, int howmuch) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ResolverFrequencyPrefs", Context.MODE_PRIVATE);
        // Counts are keyed by the flattened component name and start from 0 when absent. For
        // example, a count of 3 with howmuch 2 becomes 5; a negative howmuch lowers the count.
        int freq = prefs.getInt(component.flattenToString(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(component.flattenToString(), freq + howmuch);
        editor.apply();
    }

    public static Map<String, List<ShortcutItem>> getAllFrequentTargets(Context context) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Map<String, List<ShortcutItem>> allTargets = new HashMap<String, List<ShortcutItem>>();
        Map<String, ?> keys = prefs.getAll();
        // A null result from getAll is turned into an empty map rather than null.
        if (keys == null) return allTargets;
        for (String key : keys.keySet()) {
            Set<String> strings = prefs.getStringSet(key, null);
            // Keys without a string set are skipped. A type whose entries all fail to parse still
            // appears, mapped to an empty list.
            if (strings == null) continue;
            List<ShortcutItem> targets = new ArrayList<ShortcutItem>();
            for (String s : strings) {
                try {
                    targets.add(ShortcutItem.parse(s));
                } catch (IllegalArgumentException e) {
                    // skip
                }
            }
            allTargets.put(key, targets);
        }
        return allTargets;
    }

    public static Map<String, ?> getAllRawFrequencies(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ResolverFrequencyPrefs", Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    public static String resolveLabel(String typeLabel, String filePath) {
        // Known labels are returned unchanged; an unknown MIME label is replaced by a guess from
        // the file name, and by the extension key when no guess exists.
        if (FileUtils.isUnknownMime(typeLabel)) {
            typeLabel = FileUtils.mimeFromName(filePath);
            if (typeLabel == null) {
                typeLabel = FileUtils.extensionKey(filePath);
            }
        }
        return typeLabel;
    }

    public static ComponentName getLastSelected(Context context, String label, String actionQuery, String typeLabel) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ResolverLastSelectedPrefs", Context.MODE_PRIVATE);
        String cached = prefs.getString(buildLastSelectedKey(label, actionQuery, typeLabel), null);
        // Returns null when nothing was stored for this key; otherwise the stored string is turned
        // back into a ComponentName.
        return cached != null ? ComponentName.unflattenFromString(cached) : null;
    }

    private static String buildLastSelectedKey(String label, String actionQuery, String typeLabel) {
        // The three parts are joined with colons, so ("open", "VIEW", "image/png") gives
        // "open:VIEW:image/png". A null part becomes the text "null".
        return label + ":" + actionQuery + ":" + typeLabel;
    }

    public static List<ShortcutItem> getDefaultTargets(Context context, String typeLabel) {
        Set<String> defaultSet = getDefaultPrefs(context).getStringSet(typeLabel, null);
        // Returns null when no set exists for the type, but returns an empty list when every
        // stored entry fails to parse.
        if (defaultSet == null) return null;
        List<ShortcutItem> targets = new ArrayList<ShortcutItem>();
        for (String str : defaultSet) {
            try {
                targets.add(ShortcutItem.parse(str));
            } catch (IllegalArgumentException e) {
                // skip
            }
        }
        return targets;
    }

    private static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(
                "ResolverDefaultPrefs", Context.MODE_PRIVATE);
    }

    public static boolean isCompatibilityMode(Context context) {
        // An unsupported build always reports false, whatever value is stored.
        if (!AppSettings.isCompatibilitySupported()) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "ResolverGeneralPrefs", Context.MODE_PRIVATE);
        if (!FileIntent.isFileUriPluginInstalled(context)) {
            if (prefs.contains("use_compatibility_mode")) {
                // Dropping the key means that once the plugin is present again, the mode starts
                // from the default true rather than an earlier choice.
                prefs.edit().remove("use_compatibility_mode").apply();
            }
            return false;
        }
        return prefs.getBoolean("use_compatibility_mode", true);
    }

    public static void setLastSelected(Context context, String label, String actionQuery, String typeLabel, ComponentName component) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ResolverLastSelectedPrefs", Context.MODE_PRIVATE);
        // This overwrites any earlier component stored under the same key.
        prefs.edit().putString(buildLastSelectedKey(label, actionQuery, typeLabel), component.flattenToString()).apply();
    }

    public static void addDefaultTarget(Context context, String typeLabel, ShortcutItem answer, boolean removeExisting) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Set<String> defaultSet = prefs.getStringSet(typeLabel, null);
        Set<String> newDefaultSet;
        // A new set is built because the set returned by getStringSet must not be modified in
        // place. It starts empty when nothing is stored or removeExisting is set.
        if (defaultSet == null || removeExisting) {
            newDefaultSet = new HashSet<>();
        } else {
            newDefaultSet = new HashSet<>(defaultSet);
        }
        for (Iterator<String> iterator = newDefaultSet.iterator(); iterator.hasNext(); ) {
            String str = iterator.next();
            try {
                ShortcutItem target = ShortcutItem.parse(str);
                // Parsed entries with the same key as the answer are removed, so after the add the
                // answer's key appears in only one parseable entry; unparseable strings are kept.
                if (DisplayUtils.isEqual(target.key, answer.key)) {
                    iterator.remove();
                }
            } catch (IllegalArgumentException e) {
                // skip
            }
        }
        newDefaultSet.add(answer.serialize());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(typeLabel, newDefaultSet);
        editor.apply();
    }

    public static void clearDefaults(Context context, String typeLabel) {
        getDefaultPrefs(context).edit().remove(typeLabel).apply();
    }

    /**
     * Removes every parseable entry whose component equals the given one. When nothing is left,
     * the key itself is deleted, so getDefaultTargets returns null rather than an empty list.
     */
    public static void removeDefaultTarget(Context context, String typeLabel, ComponentName component) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Set<String> defaultSet = prefs.getStringSet(typeLabel, null);
        Set<String> targetSet;
        if (defaultSet == null) {
            targetSet = new HashSet<>();
        } else {
            targetSet = new HashSet<>(defaultSet);
        }
        for (Iterator<String> iterator = targetSet.iterator(); iterator.hasNext(); ) {
            String str = iterator.next();
            try {
                ShortcutItem answer = ShortcutItem.parse(str);
                if (DisplayUtils.isEqual(answer.component, component)) {
                    iterator.remove();
                }
            } catch (IllegalArgumentException e) {
                // skip
            }
        }
        if (targetSet.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(typeLabel, targetSet);
            editor.apply();
        } else {
            prefs.edit().remove(typeLabel).apply();
        }
    }

    public static void setCompatibilityMode(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ResolverGeneralPrefs", Context.MODE_PRIVATE);
        // Stores an explicit choice; isCompatibilityMode still ignores it while the build lacks
        // support or the plugin is missing.
        prefs.edit().putBoolean("use_compatibility_mode", enabled).apply();
    }
}
