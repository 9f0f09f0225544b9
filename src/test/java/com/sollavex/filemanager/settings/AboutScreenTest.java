/*
 * Opens AboutActivity under Robolectric and checks its screen by visible text through TestScreens.
 * It checks the version line, that five taps on it reveal the debug-mode setting, and that
 * toggling the usage diagnostics preference turns crash reporting off and back on. It then follows
 * the open-source licences entry into OssLicenseActivity, checks the order of two entries, and
 * checks that tapping one starts a view intent for its licence text.
 */
package com.sollavex.filemanager.settings;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.AboutActivity;
import com.sollavex.filemanager.oss.OssLicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About: version (quick taps reveal debug mode), diagnostics, open-source licences. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutShowsVersionDebugDiagnosticsAndLicences() {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        // A short idle lets the screen's rows bind before their texts are read.
        TestScreens.idle(Duration.ofMillis(100));
        View screen = about.getWindow().getDecorView();
        // The expected line fills the version resource with 1.0, so the test build must report
        // that version name.
        String version = app.getString(R.string.version_number, "1.0");
        String debug = app.getString(R.string.setting_user_debug_mode);
        assertTrue(TestScreens.texts(screen).contains(version));
        assertFalse(TestScreens.texts(screen).contains(debug));

        // Five taps in a row with no idling between them, which counts as quick tapping.
        for (int tap = 0; tap < 5; tap++) {
            TestScreens.clickText(screen, version);
        }
        TestScreens.idle(Duration.ofMillis(100));
        assertTrue(TestScreens.texts(screen).contains(debug));

        // Usage diagnostics (offered when remote settings say so) also switch crash reports.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) about.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        CheckBoxPreference diagnostics = page.findPreference("usage_diagnostics");
        // The first click must turn crash reporting off, so the preference starts checked and
        // reporting enabled; the second click restores both.
        diagnostics.performClick();
        assertFalse(CrashReporter.isEnabled());
        diagnostics.performClick();
        assertTrue(CrashReporter.isEnabled());

        TestScreens.clickText(screen, app.getString(R.string.open_source_licenses));
        // The licences row starts OssLicenseActivity; Robolectric only records the intent, so the
        // test builds that activity from it.
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(OssLicenseActivity.class.getName(), started.getComponent().getClassName());
        OssLicenseActivity licences = Robolectric.buildActivity(OssLicenseActivity.class, started).setup().visible().get();
        View list = licences.getWindow().getDecorView();
        String texts = TestScreens.texts(list);
        // Comparing indexOf positions in the joined texts checks the listing order; the message
        // shows the whole text when it fails.
        assertTrue(texts, texts.indexOf("Android Open Source Project") < texts.indexOf("Apache Commons"));
        TestScreens.clickText(list, "Apache Commons");
        // Tapping an entry starts a view intent for that entry's licence text, checked by action
        // and data string.
        Intent web = shadowOf(licences).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0.txt", web.getDataString());
    }
}
