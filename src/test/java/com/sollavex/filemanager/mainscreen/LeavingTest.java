/*
 * Covers leaving the app from home and the items of the home menu. Back on home shows the
 * ExitAdsDialogFragment tagged "exit" without finishing the activity; the dialog's finish button
 * ends it after a short idle. The menu test clicks settings, premium and analyze in turn. The
 * first two start SettingsActivity and PaymentActivity, and the third switches the current page to
 * storage analysis within the same activity.
 */
package com.sollavex.filemanager.mainscreen;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.PaymentActivity;
import com.sollavex.filemanager.activity.SettingsActivity;
import com.sollavex.filemanager.dialog.ExitAdsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving from home through the exit dialog; the home menu's items open their screens. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    @Test
    public void backFromHomeAsksThenExits() throws Exception {
        MainActivity main = TestScreens.startMain();
        Ui.back(main);
        DialogFragment exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("exit");
        assertTrue(exit instanceof ExitAdsDialogFragment);
        Dialog dialog = exit.getDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows its hint and Exit button, and the activity stays open until that button
        // is pressed.
        assertEquals("Press back again to exit\nExit\n", TestScreens.texts(dialog.getWindow().getDecorView()));
        assertFalse(main.isFinishing());

        dialog.findViewById(R.id.finish).performClick();
        // The idle lets the click's work run before finishing is checked.
        TestScreens.idle(java.time.Duration.ofMillis(300));
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeMenuOpensSettingsPremiumAndAnalysis() throws Exception {
        MainActivity main = TestScreens.startMain();
        // clickMenuItem reports whether the activity handled the item; the started intent names
        // the screen it opened.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_premium);
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_analyze);
        // Analysis opens as a page inside this activity rather than as a new activity, so the test
        // idles and checks the current fragment.
        TestScreens.idle(java.time.Duration.ofMillis(300));
        assertEquals(StorageLocation.STORAGE_ANALYSIS, main.getCurrentFragment().getFileLocation());
    }
}
