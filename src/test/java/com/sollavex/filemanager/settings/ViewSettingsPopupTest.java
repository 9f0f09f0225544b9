/*
 * Creates a Docs folder holding three visible files of distinct sizes and one hidden file, then
 * opens it from the main storage tile. The view settings popup is used to sort by size descending,
 * show hidden files and switch to a grid. In between, the selection settings popup, reached
 * through the page's action mode, toggles recycle bin use. FolderSettings is checked for the Docs
 * path, and the storage root is checked to keep its own values. The helpers read file names in
 * screen order and find shown views by type.
 */
package com.sollavex.filemanager.settings;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.user.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A folder's view settings popup (sort order, hidden files, view type) and the selection settings
 * popup, each applied to the page that opened it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ViewSettingsPopupTest {
    /**
     * Only lines equal to one of these names count when reading the page, so headers, sizes and
     * dates in the texts are ignored.
     */
    private static final List<String> NAMES = Arrays.asList("a.txt", "b.txt", "c.txt", ".secret");

    /**
     * Writes size zero bytes. The sizes used below (5, 500, 50, 1) are all different, so a size
     * sort has exactly one order.
     */
    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Keeps the names in screen order. For example, the default name sort gives a.txt, b.txt,
     * c.txt, and .secret appears only while hidden files are shown.
     */
    private static List<String> shown(BaseFileFragment page) {
        List<String> names = new ArrayList<>();
        for (String line : TestScreens.texts(page.getView()).split("\n")) {
            if (NAMES.contains(line)) {
                names.add(line);
            }
        }
        return names;
    }

    /**
     * Opens the popup from the toolbar menu, idles, asserts it is showing, and returns its decor
     * view for clicking texts.
     */
    private static View openViewSettings(MainActivity main) {
        TestScreens.toolbarMenu(main).performIdentifierAction(R.id.menu_view_settings, 0);
        TestScreens.idle(Duration.ofMillis(200));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup.getWindow().getDecorView();
    }

    @Test
    public void folderViewSettingsApplyToItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        assertTrue(docs.mkdirs());
        write(new File(docs, "a.txt"), 5);
        write(new File(docs, "b.txt"), 500);
        write(new File(docs, "c.txt"), 50);
        write(new File(docs, ".secret"), 1);

        MainActivity main = TestScreens.startMain();
        TestScreens.clickText(main.getWindow().getDecorView(), app.getString(R.string.location_mainstorage));
        assertTrue(TestScreens.idleUntil(() -> main.getCurrentFragment() != null
                && main.getCurrentFragment().getView() != null
                && TestScreens.texts(main.getCurrentFragment().getView()).contains("Docs\n")));
        TestScreens.clickText(main.getCurrentFragment().getView(), "Docs");
        BaseFileFragment page = main.getCurrentFragment();
        // Waits for exactly three names, because .secret is hidden by default.
        assertTrue(TestScreens.idleUntil(() -> shown(page).size() == 3));
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), shown(page));

        // Sort by size, largest first: stored for this folder and the page is listed again.
        View popup = openViewSettings(main);
        // Clicking the current sort label opens a second dialog that lists the sort choices.
        TestScreens.clickText(popup, "Name (A to Z)");
        TestScreens.idle(Duration.ofMillis(100));
        TestScreens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Size (largest first)");
        TestScreens.idle(Duration.ofMillis(200));
        // The sort is stored as "SizeDown" under the location, index 0 and the folder path. Sizes
        // 500 > 50 > 5 give the order b.txt, c.txt, a.txt.
        assertEquals("SizeDown", FolderSettings.getSortType(app, StorageLocation.MAINSTORAGE, 0, docs.getPath(), false));
        assertTrue(TestScreens.idleUntil(() -> shown(page).equals(Arrays.asList("b.txt", "c.txt", "a.txt"))));

        // Hidden files shown.
        popup = openViewSettings(main);
        TestScreens.clickText(popup, app.getString(R.string.setting_show_hidden));
        assertTrue(TestScreens.idleUntil(() -> shown(page).contains(".secret")));

        // Selection settings, from the selection's menu: recycle bin use for this page's deletes.
        AbsListView list = (AbsListView) findView(page.getView(), AbsListView.class);
        // Checking the first item starts the selection action mode, whose menu holds the selection
        // settings entry.
        list.setItemChecked(0, true);
        TestScreens.idle(Duration.ofMillis(100));
        // getActionMode is not public, so it is reached by reflection to open the mode's menu.
        Method getActionMode = BaseFileFragment.class.getDeclaredMethod("getActionMode");
        getActionMode.setAccessible(true);
        ActionMode mode = (ActionMode) getActionMode.invoke(page);
        mode.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        TestScreens.idle(Duration.ofMillis(200));
        popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Reads the current value first and expects it flipped afterwards, so the check holds
        // whatever the default is.
        boolean recycle = SettingsStore.isUseRecycleBin(app);
        TestScreens.clickText(popup, app.getString(R.string.setting_use_recycle_bin));
        assertEquals(!recycle, SettingsStore.isUseRecycleBin(app));
        ShadowDialog.getLatestDialog().dismiss();
        // Finishes the selection so the toolbar menu is in its normal state before the view
        // settings are opened again.
        mode.finish();
        TestScreens.idle(Duration.ofMillis(100));

        // Grid view.
        popup = openViewSettings(main);
        // The grid button switches the page; the test then waits until a shown GridView becomes
        // VISIBLE.
        popup.findViewById(R.id.view_grid).performClick();
        assertTrue(TestScreens.idleUntil(() -> {
            View grid = findView(page.getView(), GridView.class);
            return grid != null && grid.getVisibility() == View.VISIBLE;
        }));
        // The Docs folder now has view type 2, while the storage root keeps type 0 and hidden
        // files off, since these settings are kept per folder path.
        assertEquals(2, FolderSettings.getViewType(app, StorageLocation.MAINSTORAGE, 0, docs.getPath(), false));
        // Other folders keep their own settings.
        assertEquals(0, FolderSettings.getViewType(app, StorageLocation.MAINSTORAGE, 0,
                Environment.getExternalStorageDirectory().getPath(), false));
        assertFalse(FolderSettings.getShowHidden(app, StorageLocation.MAINSTORAGE, 0,
                Environment.getExternalStorageDirectory().getPath(), false));
    }

    /**
     * Searches depth first and returns the first view of the type that is shown. isShown also
     * requires every ancestor to be visible, so a hidden list or grid is skipped. Returns null
     * when nothing matches.
     */
    private static View findView(View v, Class<?> type) {
        if (type.isInstance(v) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findView(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
