/*
 * Drives favourites and recents through the UI. A folder's "more" menu adds and removes it, and
 * the drawer list opens, renames and removes favourites. A recent added through BookmarkManager
 * must show up in a fresh adapter. Drawer contents are read straight from the adapter's Bookmark
 * items, and each step waits with await for asynchronous loads.
 */
package com.sollavex.filemanager.collection;

import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.bookmark.BookmarkAdapter;
import com.sollavex.filemanager.bookmark.BookmarkManager;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.StorageRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sollavex.filemanager.collection.CollectionUi.await;
import static com.sollavex.filemanager.collection.CollectionUi.choosePopupItem;
import static com.sollavex.filemanager.collection.CollectionUi.dialog;
import static com.sollavex.filemanager.collection.CollectionUi.file;
import static com.sollavex.filemanager.collection.CollectionUi.fileList;
import static com.sollavex.filemanager.collection.CollectionUi.names;
import static com.sollavex.filemanager.collection.CollectionUi.openTile;
import static com.sollavex.filemanager.collection.CollectionUi.position;
import static com.sollavex.filemanager.collection.CollectionUi.start;
import static org.junit.Assert.assertTrue;

/** Favourites (a folder's "more" menu, the drawer's list) and the recents list. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

    /**
     * Returns the display names in adapter order, which is also the drawer's display order.
     */
    private static List<String> favorites(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Bookmark) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    /** Selects the folder on the page in front and picks this entry of its "more" menu. */
    private static void more(MainActivity main, String name, String item) throws InterruptedException {
        // Idles, clears any earlier choices so only this folder is selected, waits for the
        // selection bar's more button, then picks the menu entry by its text.
        TestScreens.idle(Duration.ofSeconds(1));
        AbsListView list = fileList(main);
        list.clearChoices();
        list.setItemChecked(position(list, name), true);
        await("selection bar", () -> main.getCurrentFragment().getView().findViewById(R.id.bottom_menu_more).isShown());
        main.getCurrentFragment().getView().findViewById(R.id.bottom_menu_more).performClick();
        choosePopupItem(item);
        TestScreens.idle(Duration.ofMillis(300));
    }

    /** Holds a finger on a favourite and picks this entry of its menu. */
    private static void favoriteMenu(ListView list, String name, String item) {
        int i = favorites(list).indexOf(name);
        // Calls the long-click listener directly with the child view at the adapter index,
        // treating the list as scrolled to the top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        choosePopupItem(item);
        TestScreens.idle(Duration.ofMillis(300));
    }

    @Test
    public void folderAddedToFavouritesOpensFromTheDrawerIsRenamedAndRemoved() throws Exception {
        file("Projects/plan.txt", 3);
        MainActivity main = start();
        String root = StorageRoot.mainStorage.getRootPath();
        openTile(main, StorageLocation.MAINSTORAGE);
        await("main storage", () -> names(fileList(main)).contains("Projects"));
        // Adds the folder through its own "more" menu, as a user would.
        more(main, "Projects", "Add to favorites");

        // The drawer lists the favourites, the default folders first added.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView list = main.findViewById(R.id.favorites_list);
        // The new favourite is listed first, ahead of the default folders.
        await("favourites listed", () -> list.getAdapter() != null && favorites(list).equals(
                Arrays.asList("Projects", "Camera", "Movies", "Music", "Backups")));
        int projects = favorites(list).indexOf("Projects");
        list.performItemClick(list.getChildAt(projects), projects, projects);
        // The drawer entry must open a file list whose current folder is exactly root/Projects.
        await("the favourite opens", () -> main.getCurrentFragment() instanceof FileListFragment
                && ((FileListFragment) main.getCurrentFragment()).getCurrentFolder() != null
                && (root + "/Projects").equals(((FileListFragment) main.getCurrentFragment()).getCurrentFolder().getPath()));
        await("its files", () -> names(fileList(main)).equals(Arrays.asList("plan.txt")));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TestScreens.idle(Duration.ofMillis(300));
        favoriteMenu(list, "Projects", "Rename");
        AlertDialog ask = (AlertDialog) dialog();
        ((EditText) ask.findViewById(R.id.text)).setText("Plans");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename shows in the drawer at once: the new name is present and the old one is gone.
        await("renamed", () -> favorites(list).contains("Plans") && !favorites(list).contains("Projects"));
        // A default favourite can be removed the same way as one the user added.
        favoriteMenu(list, "Movies", "Remove");
        await("removed from the drawer", () -> !favorites(list).contains("Movies"));

        // The folder's menu offers to take it out again.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Back returns from Projects to the main storage listing, where the folder's menu is used
        // again.
        main.onBackPressed();
        await("main storage", () -> names(fileList(main)).contains("Projects"));
        more(main, "Projects", "Remove from favorites");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Both the renamed favourite (taken out through the folder menu) and Movies are gone,
        // leaving the remaining defaults in order.
        await("taken out", () -> favorites(list).equals(Arrays.asList("Camera", "Music", "Backups")));
    }

    @Test
    public void recentsAreListed() throws Exception {
        MainActivity main = start();
        Bookmark download = Bookmark.forRoot(main, StorageRoot.download);
        // Adds the Download root to history and waits until it is stored as a recent before
        // building the adapter.
        BookmarkManager.getInstance(main).addToHistory(download);
        await("recent saved", () -> BookmarkManager.getInstance(main).isBookmarked(Bookmark.asRecent(download)));
        // A new adapter built with these flags must list exactly the one recent.
        BookmarkAdapter recents = new BookmarkAdapter(main, false, true);
        await("recent listed", () -> recents.getCount() == 1);
        String recent = TestScreens.texts(recents.getView(0, null, new FrameLayout(main)));
        // The rendered row is the name on one line and then a path ending in /Download.
        assertTrue(recent, recent.startsWith("Download\n") && recent.endsWith("/Download\n"));
    }
}
