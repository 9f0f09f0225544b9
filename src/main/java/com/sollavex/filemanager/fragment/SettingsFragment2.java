/*
 * Drives the main settings screen. It inflates the preference tree, hides entries the build or
 * device does not support, and wires the about entry and the hidden payment and defaults entries
 * to their activities. onResume refreshes the list summaries for every key and registers the
 * change listener, and onPause unregisters it, so changes are handled only while the screen is in
 * front. Each change first updates the summary of its own list preference, then applies the
 * setting, for example switching night mode and recreating the activity, or enabling the USB
 * attach activity.
 */
package com.sollavex.filemanager.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.AboutActivity;
import com.sollavex.filemanager.activity.DefaultsSettingsActivity;
import com.sollavex.filemanager.activity.PaymentActivity;
import com.sollavex.filemanager.activity.UsbAttachActivity;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.dialog.MessageDialogFragment;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.sollavex.filemanager.util.RootHelper;
import com.sollavex.filemanager.util.Utils;
import com.sollavex.filemanager.util.UiUtils;

public class SettingsFragment2 extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * "%s" makes a ListPreference show its selected entry as the summary. The key must name a
     * ListPreference on this screen, because the result is cast and used without a null check.
     */
    private void resetListPreferenceSummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        pref.setSummary("%s");
    }

    /**
     * Values above 100 show the selected entry, and any value up to 100 shows the explanation text
     * instead. For example, 80 shows the explanation and 101 shows the entry.
     */
    private void updateStorageThresholdSummary() {
        if (SettingsStore.getStorageFullThreshold(getContext()) > 100) {
            resetListPreferenceSummary("storage_full_threshold");
        } else {
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(
                    "storage_full_threshold");
            pref.setSummary(getString(R.string.storage_full_threshold_explanation));
        }
    }

    /**
     * "ALL" updates every dependent summary at once. Any other key updates only the one it names,
     * and unrelated keys change nothing.
     */
    private void updateDependentPreference(String key) {
        if (key.equals("storage_full_threshold") || key.equals("ALL")) {
            updateStorageThresholdSummary();
        }
        if (key.equals("file_size_unit") || key.equals("ALL")) {
            resetListPreferenceSummary("file_size_unit");
        }
        if (key.equals("night_mode") || key.equals("ALL")) {
            resetListPreferenceSummary("night_mode");
        }
    }

    /**
     * Hides the payment, night mode and defaults entries each time it runs. Each of these keys
     * must exist in the settings XML, because the findPreference results are used without a null
     * check.
     */
    private void disableOptionalPreferences() {
        Preference billing = findPreference("settings_payment");
        Preference payment = findPreference("payment_screen");
        Preference night = findPreference("night_mode");
        Preference defaults = findPreference("settings_defaults");
        Preference about = findPreference("settings_about");
        billing.setVisible(false);
        payment.setVisible(false);
        night.setVisible(false);
        defaults.setVisible(false);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        // If the package lookup fails, the summary shows an empty version name.
        Preference about = findPreference("about_screen");
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        about.setSummary(getString(R.string.version_number, versionName));

        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity == null) return false;
                Intent intent = new Intent(activity, AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // The payment and defaults entries get click handlers but are hidden right away.
        Preference billing = findPreference("payment_screen");
        if (billing != null) {
            billing.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return false;
                    Intent intent = new Intent(activity, PaymentActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            billing.setVisible(false);
        }

        Preference defaults = findPreference("defaults_screen");
        if (defaults != null) {
            defaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return false;
                    Intent intent = new Intent(activity, DefaultsSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            defaults.setVisible(false);
        }

        if (!AppSettings.isFileSizeUnitSupported()) {
            findPreference("file_size_unit").setVisible(false);
        }

        // The root access entry follows RootHelper and is shown only when root is supported.
        Preference rootPref = findPreference("root_access_mode");
        if (!RootHelper.isRootSupported()) {
            rootPref.setVisible(false);
        } else {
            rootPref.setVisible(true);
        }

        if (!AppSettings.isVideoPlayerSupported()) {
            findPreference("use_internal_video_player").setVisible(false);
        }

        disableOptionalPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateDependentPreference(key);

        // Night mode takes effect by setting the app-wide default, announcing the theme change
        // through a local broadcast, and recreating this activity with the new theme.
        if ("night_mode".equals(key)) {

            UiUtils.warmUpWebView(getActivity());
            AppCompatDelegate.setDefaultNightMode(SettingsStore.getNightMode(getContext()));
            LocalBroadcaster.getInstance().sendAction("local.intent.action.THEME_CHANGED");
            getActivity().recreate();

        } else if ("detect_usb_attached".equals(key)) {

            // Enables or disables UsbAttachActivity as a component to match the stored setting.
            boolean detectUsbAttach = SettingsStore.isDetectUsbAttached(getContext());
            Utils.setComponentEnabled(getContext(), UsbAttachActivity.class,
                    detectUsbAttach);

        } else if ("root_access_mode".equals(key)) {

            boolean rootAccessMode = SettingsStore.isRootAccessMode(getContext());
            // Only turning root access on shows the explanatory dialog; turning it off does
            // nothing here.
            if (rootAccessMode) {
                if (getFragmentManager() != null) {
                    MessageDialogFragment.newInstance(
                            R.string.setting_root_access_mode,
                            R.string.setting_root_access_mode_summary,
                            android.R.string.ok,
                            0,
                            true).show(getFragmentManager(), "dialog");
                }
            }

        } else if ("file_size_unit".equals(key)) {

            LocalBroadcaster.getInstance().sendAction("local.intent.action.FILE_SIZE_UNIT_CHANGED");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Refreshes every summary before registering, because values may have changed while the
     * listener was off. The host must be an AppCompatActivity; its action bar title is set only if
     * it has one.
     */
    @Override
    public void onResume() {
        super.onResume();
        disableOptionalPreferences();

        updateDependentPreference("ALL");

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                    R.string.menu_settings);
        }
    }
}
