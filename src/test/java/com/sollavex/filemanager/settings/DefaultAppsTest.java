/*
 * Robolectric tests of the defaults settings screen. The first stores a text/plain "open with"
 * default through ResolverPrefs, opens the screen, and expects the entry to be listed and then
 * removed by the clear button. The second expects the compatibility-mode switch to stay off and
 * ask for a plugin until that plugin package is installed and announced by a package-added
 * broadcast. Each test reads a freshly built screen from open().
 */
package com.sollavex.filemanager.settings;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.DefaultsSettingsActivity;
import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.user.ResolverPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Default apps: the saved "open with" defaults per type are listed and cleared; compatibility mode. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppsTest {

    /**
     * Builds the activity through setup and visible so the layout is attached and measured, then
     * idles so deferred list loading has run before the caller reads any text.
     */
    private static View open() {
        DefaultsSettingsActivity screen = Robolectric.buildActivity(DefaultsSettingsActivity.class).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(100));
        return screen.getWindow().getDecorView();
    }

    @Test
    public void defaultAppIsListedAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.View");
        // Registers the component in the shadow package manager and marks it exported, so the
        // saved default names an activity that exists for the rest of the test.
        shadowOf(pm).addActivityIfNotPresent(notes).exported = true;
        // What "Always" in the open-with chooser saves for a .txt file.
        ResolverPrefs.addDefaultTarget(app, "text/plain", ShortcutItem.create(ShortcutItem.ShortcutType.GENERAL,
                "file", "text/plain", "txt", notes, false), false);

        View screen = open();
        String texts = TestScreens.texts(screen);
        // The joined screen texts put the MIME type and the dotted extension on consecutive lines,
        // for example "text/plain" then ".txt", so this checks the pair as one entry rather than
        // each word alone.
        assertTrue(texts, texts.contains("text/plain\n.txt\n"));
        assertTrue(texts, texts.contains(notes.getClassName()));
        screen.findViewById(R.id.clear).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        // After clear, the stored default for the type reads back as null, the list adapter holds
        // no rows, and the empty message is shown.
        assertNull(ResolverPrefs.getDefaultTargets(app, "text/plain"));
        assertEquals(0, ((ListView) screen.findViewById(R.id.list)).getCount());
        assertTrue(TestScreens.texts(screen).contains(app.getString(R.string.default_apps_empty)));
    }

    @Test
    public void compatibilityModeNeedsThePlugin() {
        Application app = RuntimeEnvironment.getApplication();
        View screen = open();
        Switch compat = screen.findViewById(R.id.compatibility_mode);
        compat.performClick();
        TestScreens.idle(Duration.ofMillis(100));
        // With no plugin package installed, the click leaves both the switch and the stored flag
        // off and opens a dialog instead.
        assertFalse(compat.isChecked());
        assertFalse(ResolverPrefs.isCompatibilityMode(app));
        String asked = TestScreens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(asked, asked.contains(app.getString(R.string.msg_need_file_uri_plugin)));
        ShadowDialog.getLatestDialog().dismiss();

        // Once the plugin is installed the mode is on by default, and the switch turns it off.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.alphainventor.plugin.fileuri";
        shadowOf(app.getPackageManager()).installPackage(plugin);
        // Installs the package in the shadow package manager and sends the same package-added
        // broadcast a real install produces, then idles so any receiver runs before the screen is
        // opened again.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + plugin.packageName)));
        TestScreens.idle(Duration.ofMillis(100));
        // A newly opened screen reads the state again; with the plugin present the switch is
        // expected to start checked.
        compat = open().findViewById(R.id.compatibility_mode);
        assertTrue(compat.isChecked());
        compat.performClick();
        // There is no idle between the click and this check, so turning the mode off is expected
        // to be stored inside the click itself.
        assertFalse(ResolverPrefs.isCompatibilityMode(app));
    }
}
