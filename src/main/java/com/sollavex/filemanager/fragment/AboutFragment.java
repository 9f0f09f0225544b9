/*
 * Builds the About preference screen. It fills in the installed version name and sets which
 * entries are visible from the consent, ads and debug settings. Clicking the consent entry opens
 * the consent dialog, and clicking the licenses entry opens the licenses screen. Tapping the
 * version entry in quick succession reveals a hidden debug entry and later composes an email whose
 * body is a plain-text storage report built by buildDebugInfo with appendFileInfo. While resumed,
 * it listens for changes to the diagnostics preference and passes the new value on to analytics
 * and crash reporting.
 */
package com.sollavex.filemanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.ads.GdprConsentDialog;
import com.sollavex.filemanager.ads.GdprConsentHelper;
import com.sollavex.filemanager.oss.OssLicenseActivity;
import com.sollavex.filemanager.storage.StorageManagerHelper;
import com.sollavex.filemanager.storage.StorageVolumeInfo;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.DisplayUtils;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

/**
 * About settings screen. It reacts to the consent dialog as its target fragment, and to
 * shared-preference changes only while registered, which runs from onResume to onPause.
 */
public class AboutFragment extends PreferenceFragmentCompat
        implements GdprConsentDialog.ConsentListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Counts version-entry taps that each came within two seconds of the previous one. A slow tap
     * resets it to 0, and sending the report sets it to -10.
     */
    private int tapCount;
    /**
     * Wall-clock time of the previous version-entry tap in milliseconds. It starts at 0, so the
     * first tap always counts as slow.
     */
    private long lastTapTime;

    /**
     * Assembles the report in fixed sections: device build fields, the primary external storage
     * directory, entries under /storage (and /mnt below API 21), storage volumes from API 23,
     * app-specific external directories from API 19, an environment variable, then the raw text of
     * /proc/mounts and vold.fstab. Sections that need newer APIs are left out on older releases.
     */
    private String buildDebugInfo() {
        StringBuffer buf = new StringBuffer();
        buf.append("----Device----\n");
        buf.append("BRAND : " + Build.BRAND + "\n");
        buf.append("MODEL : " + Build.MODEL + "\n");
        buf.append("DEVICE : " + Build.DEVICE + "\n");
        buf.append("VERSION : " + Build.VERSION.SDK_INT + "\n");
        buf.append("APP VERSION : 2.5.6\n");

        buf.append("\n----MainStorage----\n");
        File f1 = Environment.getExternalStorageDirectory();
        appendFileInfo(buf, f1);
        // getTotalSpace returns 0 when the path names no partition. No newline follows because the
        // next header begins with one.
        buf.append("Total Space : " + f1.getTotalSpace());

        buf.append("\n----Storages----\n");
        File f2 = new File("/storage/emulated/0");
        appendFileInfo(buf, f2);
        // listFiles returns null when /storage cannot be listed, so the check leaves this section
        // with only the fixed entry above.
        File[] f3 = new File("/storage").listFiles();
        if (f3 != null) {
            for (File f : f3) {
                if (f != null) {
                    appendFileInfo(buf, f);
                }
            }
        }

        if (Build.VERSION.SDK_INT < 21) {
            File[] fm = new File("/mnt").listFiles();
            if (fm != null) {
                for (File f : fm) {
                    if (f != null) {
                        appendFileInfo(buf, f);
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {
            buf.append("\n----Storage Volumes----\n");
            StorageManager sm = (StorageManager)getContext().getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolumeInfo> volumes = StorageManagerHelper.getVolumes(sm);
            for (StorageVolumeInfo v : volumes) {
                buf.append("VOLUME STRING:" + v.toString() + "\n");
                buf.append("VOLUME DESC:" + v.getDescription(getContext()) + "\n");
                buf.append("VOLUME STATE:" + v.getState() + "\n");
                buf.append("VOLUME ID:" + v.getId() + "\n");
                buf.append("VOLUME PATH:" + v.getPath() + "\n");
                buf.append("DISK FLAGS:" + v.getDiskFlags(sm) + "\n");
                buf.append("VOLUME INFO: primary=" + v.isPrimary() + ",removable=" + v.isRemovable() + ",uuid=" + v.getUuid() + "\n\n");
            }
        }

        if (Build.VERSION.SDK_INT >= 19) {
            buf.append("\n----ExternalFilesDirs----\n");
            // An entry can be null for a storage device that is currently unavailable, so it is
            // written as "null" rather than skipped.
            File[] files = getContext().getExternalFilesDirs(null);
            if (files != null) {
                for (File f : files) {
                    if (f == null) {
                        buf.append("null\n");
                    } else {
                        appendFileInfo(buf, f);
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 18) {
            buf.append("\n----Environment----\n");
            buf.append("SECONDARY_STORAGE:" + System.getenv("SECONDARY_STORAGE") + "\n");
        }

        buf.append("\n----Mounts----\n");
        try {
            // A missing or unreadable file throws FileNotFoundException, which is an IOException,
            // and its message is written in place of the section body.
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                buf.append(line + "\n");
            }
            scanner.close();
        } catch (IOException e) {
            buf.append(e.getMessage() + "\n");
        }

        buf.append("\n----vold.fstab----\n");
        try {
            Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                buf.append(line + "\n");
            }
            scanner.close();
        } catch (IOException e) {
            buf.append(e.getMessage() + "\n");
        }

        return buf.toString();
    }

    /**
     * Writes the absolute path, then existence, type, access, modification time and storage state
     * for one file, and ends with a blank line that separates entries. Any exception from these
     * queries becomes an EXCEPTION line, so one bad entry does not stop the rest of the report.
     */
    private void appendFileInfo(StringBuffer buf, File f) {
        String path = f.getAbsolutePath();
        buf.append(path + "\n");
        try {
            buf.append("EXIST : " + f.exists() + "\n");
            buf.append("DIR : " + f.isDirectory() + "\n");
            buf.append("WRITABLE : " + f.canWrite() + "\n");
            buf.append("READABLE : " + f.canRead() + "\n");
            buf.append("MODIFIED : " + f.lastModified() + "\n");
            if (Build.VERSION.SDK_INT >= 21) {
                buf.append("REMOVABLE : " + Environment.isExternalStorageRemovable(f) + "\n");
                buf.append("STATE : " + Environment.getExternalStorageState(f) + "\n");
                // For a path such as /storage/emulated/0/Android/data/pkg/files, index points at
                // "/Android" and root becomes /storage/emulated/0, whose state is reported as
                // well.
                int index = path.indexOf("/Android");
                if (index != -1) {
                    String root = path.substring(0, index);
                    buf.append("ROOT STATE : " + Environment.getExternalStorageState(new File(root)) + "\n");
                }
            } else {
                // Below API 21 the per-path Environment queries are unavailable, so the compat
                // helper supplies the state.
                buf.append("STATE : " + EnvironmentCompat.getStorageState(new File(path)) + "\n");
                int index = path.indexOf("/Android");
                if (index != -1) {
                    String root = path.substring(0, index);
                    buf.append("ROOT STATE : " + EnvironmentCompat.getStorageState(new File(root)) + "\n");
                }
            }
        } catch (Exception e) {
            buf.append("EXCEPTION : " + e.getMessage() + "\n");
        }
        buf.append("\n");
    }

    private void sendDebugEmail() {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "STORAGE INFORMATION");
        intent.putExtra(Intent.EXTRA_TEXT, buildDebugInfo());
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Shows or hides the "user_debug_mode" entry. It does nothing if the loaded XML has no such
     * key.
     */
    private void setDebugModeVisible(boolean show) {
        Preference p = findPreference("user_debug_mode");
        if (p != null) {
            if (show) {
                p.setVisible(true);
            } else {
                p.setVisible(false);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Must run before the findPreference calls below, which look up keys defined in this XML.
        setPreferencesFromResource(R.xml.settings_about, rootKey);

        Preference version = findPreference("app_version");
        String version_name = "";
        try {
            // If the package lookup fails, the summary shows an empty version name.
            version_name = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setSummary(getString(R.string.version_number, version_name));
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Quick repeated taps reveal the debug option and finally offer the storage report by mail
                if (lastTapTime + 2000 > System.currentTimeMillis()) {
                    tapCount++;

                    // Trace: after a slow first tap the count is 0, and each quick tap adds one.
                    // The fourth quick tap makes it 4 and reveals the debug entry. The ninth makes
                    // it 9, sends the report and drops it to -10, so the reveal check below does
                    // not fire on that tap.
                    if (tapCount > 8) {
                        sendDebugEmail();
                        tapCount = -10;
                    }

                    if (tapCount > 3) {
                        setDebugModeVisible(true);
                    }

                } else {
                    tapCount = 0;
                }

                // Updated on every tap, so the two-second window runs from the previous tap, not
                // from the first.
                lastTapTime = System.currentTimeMillis();
                return true;
            }
        });

        Preference preference = findPreference("gdpr_consent");
        // The entry appears when the helper reports an EEA user or the ads config asks for ads
        // settings. Its click listener is attached either way.
        if (GdprConsentHelper.getInstance().isInEea() || AdsConfig.getInstance().showAdsSettings()) {
            preference.setVisible(true);
        } else {
            preference.setVisible(false);
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                // Returns false without showing anything when the activity or getFragmentManager() is missing.
                if (activity != null && getFragmentManager() != null) {
                    GdprConsentDialog dialog = new GdprConsentDialog();
                    dialog.setTargetFragment(AboutFragment.this, 0);
                    dialog.setCancelable(true);
                    DisplayUtils.showDialog(getFragmentManager(), dialog, "GDPR", true);

                    return true;
                } else {
                    return false;
                }
            }
        });

        Preference diagnostics = findPreference("usage_diagnostics");
        if (AdsConfig.getInstance().showDiagnosticsSettings()) {
            diagnostics.setVisible(true);
        } else {
            diagnostics.setVisible(false);
        }

        Preference license = findPreference("open_source_licenses");
        license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null || getFragmentManager() == null) {
                    return false;
                } else {
                    Intent intent = new Intent(getActivity(), OssLicenseActivity.class);
                    startActivity(intent);
                    return true;
                }
            }
        });

        // Restores the debug entry's visibility from the stored setting each time the screen is
        // built, since the tap-based reveal lives only in this instance.
        if (SettingsStore.isUserDebugMode(getContext())) {
            setDebugModeVisible(true);
        } else {
            setDebugModeVisible(false);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConsentChanged(boolean status) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the diagnostics key is handled. The value is read back through SettingsStore rather
        // than from the passed preferences, and one flag switches both analytics and crash
        // reporting.
        if ("usage_diagnostics".equals(key)) {
            boolean enabled = SettingsStore.isUsageDiagnostics(getContext());
            Analytics.getInstance().setEnabled(enabled);
            CrashReporter.setEnabled(enabled);
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume. Changes made between onPause and the next onResume are not
        // applied here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The title is set only when the host's getActivity() is non-null. The cast requires an
        // AppCompatActivity host.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.about_preference);
        }
    }

}
