/*
 * Checks that admin mode, seeded in the USER_SETTINGS preferences before the main screen starts,
 * makes the home show a Debug tile. Clicking that tile must start DevSettingsActivity. The
 * captured start intent is then used to build that activity, where picking a navigation type from
 * a dialog updates AppSession and the text shown on the screen.
 */
package com.sollavex.filemanager.settings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.DevSettingsActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.user.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Developer settings: the home's Debug tile (admin devices) opens them; the navigation type is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DevSettingsTest {

    @Test
    public void debugTileOpensDevSettingsAndNavigationTypeIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses commit rather than apply so the flag is written synchronously before MainActivity
        // starts and reads it.
        app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("admin_mode", true).commit();
        MainActivity main = TestScreens.startMain();
        assertTrue(TestScreens.idleUntil(() -> TestScreens.texts(main.getWindow().getDecorView())
                .contains(app.getString(R.string.debug))));
        TestScreens.clickText(main.getWindow().getDecorView(), app.getString(R.string.debug));
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the activity is built by hand from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DevSettingsActivity.class.getName(), started.getComponent().getClassName());

        DevSettingsActivity dev = Robolectric.buildActivity(DevSettingsActivity.class, started).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(100));
        View screen = dev.getWindow().getDecorView();
        // The navigation type starts at 1. Clicking the "WINDOW" text opens a choice dialog, and
        // picking NO_DRAWER there should change the type to 3.
        assertEquals(1, AppSession.getNavigationType());
        TestScreens.clickText(screen, "WINDOW");
        TestScreens.idle(Duration.ofMillis(100));
        TestScreens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "NO_DRAWER");
        TestScreens.idle(Duration.ofMillis(100));
        assertEquals(3, AppSession.getNavigationType());
        assertEquals("NO_DRAWER", AppSession.getNavigationTypeName());
        // The screen must also show the new name, not only store it.
        assertTrue(TestScreens.texts(screen).contains("NO_DRAWER"));
    }
}
