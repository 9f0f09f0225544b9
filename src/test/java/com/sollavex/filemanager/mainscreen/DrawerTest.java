/*
 * Drives the navigation drawer on the main screen through the toolbar's navigation button. The
 * test turns on the always_show_recycle_bin preference, writes a file under Music, opens the
 * drawer and checks its entries and usage. It then opens main storage from the drawer, walks into
 * Music and back home. Last, it checks that the folder just left is listed as an entry that
 * reopens it. tapToolbarButton is used for every step that opens the drawer or goes back.
 */
package com.sollavex.filemanager.mainscreen;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.DesktopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The drawer lists the storages with their usage, the recycle bin and the folders last visited. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerOpensStoragesAndLastVisitedFolders() throws Exception {
        // Set before the activity starts, so the drawer includes the recycle bin entry the
        // expected text below relies on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("always_show_recycle_bin", true).apply();
        String root = Ui.storage("").getPath();
        Ui.write("Music/song.mp3", "mp3");
        MainActivity main = TestScreens.startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView list = main.findViewById(R.id.drawer_list);

        tapToolbarButton(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Usage fills in after the list appears, so the test idles until the text matches: a
        // percentage for main storage and 0 B for the recycle bin.
        assertTrue(TestScreens.idleUntil(() -> TestScreens.texts(list).matches(
                "Home\nMain storage\n[0-9]+%\nRecycle bin\n0 B\n")));
        // Row 1, the main storage entry after Home, shows its usage bar.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.progress).getVisibility());

        Ui.tap(list, "Main storage");
        Ui.frames(main);
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(Ui.pageShowing(main, root));
        Ui.tap(Ui.fileList(main), "Music");
        Ui.pageShowing(main, root + "/Music");
        tapToolbarButton(main);   // back arrow: up to the storage root
        Ui.pageShowing(main, root);
        tapToolbarButton(main);   // back arrow: home
        assertTrue(main.getCurrentFragment() instanceof DesktopFragment);

        // The folder just left is listed under the fixed entries, and opens again from there.
        tapToolbarButton(main);
        // The folder appears by its full path after the fixed entries; the message argument prints
        // the whole list if the check fails.
        assertTrue(TestScreens.texts(list), TestScreens.texts(list).endsWith(
                "Main storage\n" + root + "/Music\n"));
        Ui.tap(list, "Music");
        Ui.frames(main);
        assertNotNull(Ui.pageShowing(main, root + "/Music"));
        assertEquals(Arrays.asList("song.mp3"), Ui.names(Ui.fileList(main)));
    }

    /**
     * Clicks each ImageButton that is a direct child of the toolbar, then runs frames so the
     * click's effects settle before the caller checks anything.
     */
    private static void tapToolbarButton(MainActivity main) {
        android.view.ViewGroup container = main.findViewById(R.id.toolbar_container);
        android.view.ViewGroup toolbar = (android.view.ViewGroup) container.getChildAt(0);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button: menu on home, back arrow on a page.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Ui.frames(main);
    }
}
