/*
 * Drives the main screen under Robolectric over files written to shared storage, checking what
 * folder pages show and how back, scrolling and saved folder settings change that. Each test
 * writes its files before starting the main activity, then reaches a folder by tapping a home tile
 * or by calling openLocation and openPath directly. Every page change is followed by
 * Ui.pageShowing, which idles until the page in front lists the expected path, so later reads of
 * the list see that folder's entries.
 */
package com.sollavex.filemanager.mainscreen;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.DesktopFragment;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.fragment.StorageFragment;
import com.sollavex.filemanager.user.FolderSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Browsing local storage from home: the folder page, its folders and files, back, view settings. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest {

    @Test
    public void openMainStorageEnterFolderAndGoBack() throws Exception {
        // root is the shared storage directory itself, the base of every path that Ui.write takes.
        String root = Ui.storage("").getPath();
        Ui.write("Photos/trip.jpg", "jpeg");
        Ui.write("notes.txt", "hello");
        Ui.write("list.csv", "a,b");
        MainActivity main = TestScreens.startMain();

        // Ui.tap looks the tile up by its StorageRoot label and fails, listing the tile names, if
        // it is missing.
        Ui.tap((GridView) main.findViewById(R.id.grid), "Main storage");
        FileListFragment page = Ui.pageShowing(main, root);
        assertTrue(page instanceof StorageFragment);
        assertEquals("Main storage", Ui.toolbarText(main, R.id.title));
        List<String> names = Ui.names(Ui.fileList(main));
        // Folders first, then files, each by name.
        assertTrue(names.toString(), names.indexOf("Photos") < names.indexOf("list.csv")
                && names.indexOf("list.csv") < names.indexOf("notes.txt"));

        Ui.tap(Ui.fileList(main), "Photos");
        assertNotNull(Ui.pageShowing(main, root + "/Photos"));
        assertEquals(Arrays.asList("trip.jpg"), Ui.names(Ui.fileList(main)));
        // The subtitle shows the path relative to the storage root, so root + /Photos appears as
        // /Photos.
        assertEquals("/Photos", Ui.toolbarText(main, R.id.subtitle));

        Ui.back(main);
        assertNotNull(Ui.pageShowing(main, root));
        assertTrue(Ui.names(Ui.fileList(main)).contains("notes.txt"));
        // The first back went up from Photos to the root; this second one leaves storage for the
        // home screen.
        Ui.back(main);
        assertTrue(main.getCurrentFragment() instanceof DesktopFragment);
        // toolbarText returns an empty string for a hidden view, so this also proves the title is
        // visible again.
        assertEquals("File Manager", Ui.toolbarText(main, R.id.title));
    }

    @Test
    public void aFolderOpenedFromAScrolledListShowsItsTop() throws Exception {
        String root = Ui.storage("").getPath();
        // Big ends up with 61 entries, sixty files plus the folder Sub, enough that selecting
        // position 40 has to scroll.
        for (int i = 0; i < 60; i++) {
            Ui.write(String.format("Big/f%02d.txt", i), "x");
            Ui.write(String.format("Big/Sub/g%02d.txt", i), "x");
        }
        MainActivity main = TestScreens.startMain();
        main.openLocation(StorageLocation.MAINSTORAGE, 0);
        FileListFragment page = Ui.pageShowing(main, root);
        page.openPath(root + "/Big");
        Ui.pageShowing(main, root + "/Big");
        Ui.fileList(main).setSelection(40);
        // Drawing frames lets the list lay out after setSelection, so getFirstVisiblePosition
        // reflects the scroll.
        Ui.frames(main);
        assertTrue(Ui.fileList(main).getFirstVisiblePosition() > 0);

        page.openPath(root + "/Big/Sub");
        Ui.pageShowing(main, root + "/Big/Sub");
        Ui.frames(main);
        assertEquals(0, Ui.fileList(main).getFirstVisiblePosition());
    }

    @Test
    public void viewSettingsOfTheFolderApply() throws Exception {
        String root = Ui.storage("").getPath();
        Ui.write("b.txt", "b");
        Ui.write("a.txt", "a");
        Ui.write(".secret", "s");
        MainActivity main = TestScreens.startMain();
        main.openLocation(StorageLocation.MAINSTORAGE, 0);
        Ui.pageShowing(main, root);
        AbsListView list = Ui.fileList(main);
        // Ui.fileList picks the list when it is visible and the grid otherwise, so the id shows
        // which one the page uses by default.
        assertTrue(list.getId() == R.id.list);
        List<String> names = Ui.names(list);
        assertFalse(names.contains(".secret"));
        assertTrue(names.indexOf("a.txt") < names.indexOf("b.txt"));

        // Grid, names Z..A and hidden files, as the view-settings popup stores them.
        Context context = RuntimeEnvironment.getApplication();
        FolderSettings.setViewType(context, StorageLocation.MAINSTORAGE, 0, null, false, 2);
        FolderSettings.setSortType(context, StorageLocation.MAINSTORAGE, 0, null, false, "NameDown");
        FolderSettings.setShowHidden(context, StorageLocation.MAINSTORAGE, 0, null, false, true);
        // refreshList makes the page read the stored settings again; the wait ends once the hidden
        // file is listed.
        main.getCurrentFragment().refreshList();
        TestScreens.idleUntil(() -> Ui.names(Ui.fileList(main)).contains(".secret"));
        list = Ui.fileList(main);
        assertTrue(list.getId() == R.id.grid);
        names = Ui.names(list);
        // Descending by name gives b.txt, a.txt, then .secret, since the dot sorts before any
        // letter.
        assertTrue(names.toString(), names.indexOf("b.txt") < names.indexOf("a.txt")
                && names.indexOf("a.txt") < names.indexOf(".secret"));
    }

    @Test
    public void downloadCameraAndSystemOpenOnTheirFolders() throws Exception {
        Ui.write("Download/paper.pdf", "pdf");
        Ui.write("DCIM/Camera/shot.jpg", "jpeg");
        MainActivity main = TestScreens.startMain();

        Ui.tap((GridView) main.findViewById(R.id.grid), "Download");
        // The Download tile opens a storage page on the Download folder, titled with the folder
        // name rather than Main storage.
        assertTrue(Ui.pageShowing(main, Ui.storage("Download").getPath()) instanceof StorageFragment);
        assertEquals(Arrays.asList("paper.pdf"), Ui.names(Ui.fileList(main)));
        assertEquals("Download", Ui.toolbarText(main, R.id.title));
        Ui.back(main);

        main.openLocation(StorageLocation.CAMERA, 0);
        assertNotNull(Ui.pageShowing(main, Ui.storage("DCIM/Camera").getPath()));
        assertEquals(Arrays.asList("shot.jpg"), Ui.names(Ui.fileList(main)));
        Ui.back(main);

        main.openLocation(StorageLocation.SYSTEM, 0);
        // SYSTEM opens the filesystem root /, and the check only needs an entry such as dev to be
        // listed there.
        assertTrue(Ui.pageShowing(main, "/") instanceof StorageFragment);
        assertTrue(Ui.names(Ui.fileList(main)).contains("dev"));
    }
}
