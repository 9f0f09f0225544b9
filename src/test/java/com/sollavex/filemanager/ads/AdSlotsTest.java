package com.sollavex.filemanager.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.StorageAnalysisFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ad slots of an unpaid install past its first ad-free days, on a tall screen with a WebView: the
 * ad network stand-in never fills, so every slot stays empty and the screens work without ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AdSlotsTest {

    @Before
    public void unpaidInstallPastFirstDays() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 3 * 86400000L).commit();
    }

    @Test
    public void desktopSlotStaysEmptyAndExitDialogCloses() throws Exception {
        MainActivity main = TestScreens.startMain();
        // Home asks for an ad after its consent check; the network answers "no fill".
        assertTrue(TestScreens.idleUntil(() -> main.getAdStatus() == AdManager.AdState.AD_ERROR_NO_FILL));
        assertNull(main.getAdView());
        assertEquals(0, main.getDesktopAdContainer().getChildCount());

        // Back on home asks before leaving; there is no ad to show in the dialog.
        main.onBackPressed();
        TestScreens.idle(Duration.ofMillis(100));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        CoordinatorLayout slot = exit.findViewById(R.id.ad_container);
        assertEquals(0, slot.getChildCount());
        exit.findViewById(R.id.finish).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        assertFalse(exit.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void analysisSlotStaysHidden() throws Exception {
        MainActivity main = TestScreens.startMain();
        TestScreens.toolbarMenu(main).performIdentifierAction(R.id.menu_analyze, 0);
        assertTrue(TestScreens.idleUntil(() -> main.getCurrentFragment() instanceof StorageAnalysisFragment
                && main.getCurrentFragment().getView() != null
                && main.getCurrentFragment().getView().findViewById(R.id.ads_progress) != null));
        Fragment page = main.getCurrentFragment();
        View card = (View) page.getView().findViewById(R.id.ads_progress).getParent();
        TestScreens.idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(1, ((ViewGroup) card).getChildCount());
    }
}
