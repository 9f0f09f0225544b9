/*
 * Exercises SettingsActivity through three tests. The first opens it from the main screen's
 * toolbar menu and changes four settings: file size unit, USB attach detection, root access mode
 * and show system. Each is checked in SettingsStore and where it takes effect: the main storage
 * size line, the USB component's enabled state, an explanation dialog, and the drawer. The second
 * sets the hidden night-mode preference and checks the app-wide AppCompat mode and recreation. The
 * third checks the version entry and that it opens AboutActivity. The two helpers read the main
 * screen's storage tile and drawer.
 */
package com.sollavex.filemanager.settings;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.AboutActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.SettingsActivity;
import com.sollavex.filemanager.activity.UsbAttachActivity;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.user.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's settings, opened from the main screen's menu: each change is stored and applied. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SettingsScreenTest {

    /**
     * Splits the main screen's texts into lines and returns the line just after the main storage
     * label, which the test treats as the tile's size text. The loop stops one line early so the
     * next line always exists, and it fails if the label is missing or comes last.
     */
    private static String mainStorageLine(MainActivity main) {
        String[] lines = TestScreens.texts(main.getWindow().getDecorView()).split("\n");
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].equals(main.getString(R.string.location_mainstorage))) {
                return lines[i + 1];
            }
        }
        throw new AssertionError("no main storage tile");
    }

    /**
     * Scans the drawer adapter for a Bookmark whose location is SYSTEM. Items of other types are
     * skipped by the instanceof test.
     */
    private static boolean drawerHasSystem(MainActivity main) {
        Adapter drawer = ((ListView) main.findViewById(R.id.drawer_list)).getAdapter();
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItem(i);
            if (item instanceof Bookmark && ((Bookmark) item).getLocation() == StorageLocation.SYSTEM) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsFromMainMenuAreStoredAndApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> mainController = TestScreens.startMainController();
        MainActivity main = mainController.get();
        // Waits until the size line contains a slash, which the test takes as the sign that the
        // storage size has been filled in.
        assertTrue(TestScreens.idleUntil(() -> mainStorageLine(main).contains("/")));
        String sizeBefore = mainStorageLine(main);
        assertFalse(drawerHasSystem(main));

        TestScreens.toolbarMenu(main).performIdentifierAction(R.id.menu_settings, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Pauses and stops the main screen as if it had gone to the background behind settings, so
        // it can later be restarted and resumed.
        mainController.pause().stop();
        ActivityController<SettingsActivity> settingsController =
                Robolectric.buildActivity(SettingsActivity.class, started).setup().visible();
        SettingsActivity settings = settingsController.get();
        TestScreens.idle(Duration.ofMillis(100));

        // File size unit: 1024-based units from now on, and home redraws its sizes at once.
        TestScreens.clickText(settings.getWindow().getDecorView(), app.getString(R.string.setting_file_size_unit));
        TestScreens.idle(Duration.ofMillis(100));
        Dialog units = ShadowDialog.getLatestDialog();
        // Picks the 1024-based option by its label; SettingsStore then reports unit 1.
        TestScreens.clickText(units.getWindow().getDecorView(), "KB, MB (1024 bytes = 1 KB)");
        TestScreens.idle(Duration.ofMillis(100));
        assertEquals(1, SettingsStore.getFileSizeUnit(app));
        assertTrue(TestScreens.texts(settings.getWindow().getDecorView()).contains("KB, MB (1024 bytes = 1 KB)"));
        // The main screen is still stopped here, so its size text is expected to be redrawn
        // without waiting for it to resume.
        assertTrue(TestScreens.idleUntil(() -> !mainStorageLine(main).equals(sizeBefore)));
        assertNotEquals(sizeBefore, mainStorageLine(main));

        // USB attach off: the USB-attached activity component is switched off, and on again.
        ComponentName usb = new ComponentName(app, UsbAttachActivity.class);
        // There is no idle between the click and the checks, so both the stored flag and the
        // component state are expected to change inside the click.
        TestScreens.clickText(settings.getWindow().getDecorView(), app.getString(R.string.setting_detect_usb_attached));
        assertFalse(SettingsStore.isDetectUsbAttached(app));
        // The component state is compared with the explicit DISABLED and then ENABLED values, not
        // with the default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(usb));
        TestScreens.clickText(settings.getWindow().getDecorView(), app.getString(R.string.setting_detect_usb_attached));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(usb));

        // Root access mode (shown on rooted devices only): turning it on explains it first.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ((CheckBoxPreference) page.findPreference("root_access_mode")).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        // The root preference is clicked through the fragment, not by its text. Turning it on
        // stores true and opens a dialog carrying the setting's summary, which is dismissed before
        // the next step.
        assertTrue(SettingsStore.isRootAccessMode(app));
        String explained = TestScreens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(explained, explained.contains(app.getString(R.string.setting_root_access_mode_summary)));
        ShadowDialog.getLatestDialog().dismiss();

        // Show system: the drawer lists the system folder once the main screen is back.
        TestScreens.clickText(settings.getWindow().getDecorView(), app.getString(R.string.setting_show_system));
        assertTrue(SettingsStore.isShowSystem(app));
        // Destroying settings and restarting then resuming the main screen runs its return path,
        // after which the drawer is expected to list the SYSTEM bookmark.
        settingsController.pause().stop().destroy();
        mainController.restart().start().resume();
        assertTrue(TestScreens.idleUntil(() -> drawerHasSystem(main)));
    }

    @Test
    public void nightModeIsAppliedToTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup().visible();
        SettingsActivity before = controller.get();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) before.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Kept off the screen for now (disableOptionalPreferences); a new value still applies.
        ListPreference night = page.findPreference("night_mode");
        // The preference is not visible, so setValue stands in for the user's choice. The string
        // "2" is read back as the integer 2 and applied as MODE_NIGHT_YES.
        assertFalse(night.isVisible());
        night.setValue("2");
        TestScreens.idle(Duration.ofMillis(100));
        assertEquals(2, SettingsStore.getNightMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The controller now holds a different instance, which shows the activity was recreated to
        // apply the mode.
        assertNotSame(before, controller.get());
        controller.pause().stop().destroy();
        // The default night mode is static to the process, so it is reset here to keep it from
        // carrying into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void aboutEntryShowsVersionAndOpensAbout() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(100));
        String texts = TestScreens.texts(settings.getWindow().getDecorView());
        // The version string is formatted with "1.0", and the same formatted text is then clicked.
        assertTrue(texts, texts.contains(app.getString(R.string.version_number, "1.0")));
        TestScreens.clickText(settings.getWindow().getDecorView(), app.getString(R.string.version_number, "1.0"));
        // The click records a start of AboutActivity on the settings activity's shadow.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
