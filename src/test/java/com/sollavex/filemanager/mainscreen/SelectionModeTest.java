/*
 * Checks that a long-press on a folder page turns on selection mode, which checks and highlights
 * the row, shows the selected count with Select all and reveals the bottom menu, and that back
 * leaves the mode without leaving the folder.
 */
package com.sollavex.filemanager.mainscreen;

import android.view.View;
import android.widget.AbsListView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A long-press starts selection; the toolbar and the bottom menu show what can be done with it. */
@RunWith(RobolectricTestRunner.class)
public class SelectionModeTest {

    @Test
    public void longPressSelectsAndBackLeavesSelection() throws Exception {
        String root = Ui.storage("").getPath();
        Ui.write("one.txt", "1");
        Ui.write("two.txt", "2");
        MainActivity main = TestScreens.startMain();
        main.openLocation(StorageLocation.MAINSTORAGE, 0);
        assertNotNull(Ui.pageShowing(main, root));
        View page = main.getCurrentFragment().getView();
        View bottomMenu = page.findViewById(R.id.bottom_menu_layout);
        assertEquals(View.GONE, bottomMenu.getVisibility());

        AbsListView list = Ui.fileList(main);
        // Ui.longPress holds a touch down on the row past the tap and long-press timeouts before
        // lifting it.
        Ui.longPress(list, "one.txt");
        int one = Ui.names(list).indexOf("one.txt");
        assertTrue(list.isItemChecked(one));
        // The list's children are only its visible rows, so the row view is found at the position
        // minus the first visible position.
        assertTrue(list.getChildAt(one - list.getFirstVisiblePosition()).isActivated());
        View window = main.getWindow().getDecorView();
        assertTrue(TestScreens.texts(window), TestScreens.texts(window).contains("\n1\nSelect all\n"));
        assertEquals(View.VISIBLE, bottomMenu.getVisibility());
        assertEquals("Copy\nCut\nDelete\nRename\nMore\n", TestScreens.texts(bottomMenu));

        // While selecting, a tap adds to the selection instead of opening.
        Ui.tap(list, "two.txt");
        assertEquals(2, list.getCheckedItemCount());
        assertTrue(TestScreens.texts(window).contains("\n2\nSelect all\n"));

        // Back clears the selection first; the final check shows the page still lists the root
        // folder.
        Ui.back(main);
        assertEquals(0, list.getCheckedItemCount());
        assertFalse(TestScreens.texts(window).contains("Select all"));
        assertEquals(View.GONE, bottomMenu.getVisibility());
        assertEquals(root, Ui.pageShowing(main, root).getCurrentFolder().getPath());
    }
}
