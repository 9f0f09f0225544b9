/*
 * Tests the storage analysis screens and the Analysis model behind them. Each test lays out sized
 * files and starts the main screen. It then opens the analysis page from the menu and reads its
 * cards as text, opens a page through a card's button or a shortcut intent, or calls Analysis
 * directly. trash() moves a file into the recycle bin, so tests can check that binned files leave
 * the totals and that the bin card empties it. Sizes are built from MB, 2^20 bytes, and the screen
 * shows them in units of 1000, so 12 * MB reads as 12.6 MB.
 */
package com.sollavex.filemanager.collection;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.AppCachesFragment;
import com.sollavex.filemanager.fragment.LargeFilesFragment;
import com.sollavex.filemanager.fragment.LargeFoldersFragment;
import com.sollavex.filemanager.fragment.StorageAnalysisFragment;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sollavex.filemanager.collection.CollectionUi.await;
import static com.sollavex.filemanager.collection.CollectionUi.dialog;
import static com.sollavex.filemanager.collection.CollectionUi.file;
import static com.sollavex.filemanager.collection.CollectionUi.fileList;
import static com.sollavex.filemanager.collection.CollectionUi.names;
import static com.sollavex.filemanager.collection.CollectionUi.start;
import static com.sollavex.filemanager.collection.CollectionUi.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Storage analysis: its cards, the large files / folders and app caches pages, clearing. */
@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisTest {
    private static final long MB = 1 << 20;

    private static StorageAnalysisFragment openAnalysis(MainActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_analyze);
        await("analysis cards", () -> main.getCurrentFragment() instanceof StorageAnalysisFragment
                && withText(main.getCurrentFragment().getView(), "Main storage") != null);
        return (StorageAnalysisFragment) main.getCurrentFragment();
    }

    private static String shown(MainActivity main) {
        // The asserts match these texts as a title and a value on consecutive lines ending in \n.
        return TestScreens.texts(main.getCurrentFragment().getView());
    }

    /** The card with this title. */
    private static View card(MainActivity main, String title) {
        View view = withText(main.getCurrentFragment().getView(), title);
        assertTrue(title + " card in " + shown(main), view != null);
        // Climbs from the title's text view until a view whose subtree holds a more button, and
        // takes that view as the card.
        while (view.findViewById(R.id.more) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void trash(File file) throws Exception {
        FileStorage storage = ViewerRegistry.forFile(file);
        // The bin is made on main storage before the move, so the file has a place to go.
        RecycleBinFileSystem.ensureRecycleBin(storage, StorageRoot.mainStorage, false);
        RecycleBinFileSystem.moveToRecycleBin(storage, storage.getFile(file.getPath()), null);
    }

    @Test
    public void cardsShowSizesLargeFilesAndCachesAndOpenTheirPages() throws Exception {
        file("Movies/big.mp4", 12 * MB);
        file("Download/small.zip", 1000);
        file("Pictures/p.jpg", 3000);
        file("Android/data/com.example.app/cache/c.bin", 5000);
        file("Android/data/com.other/cache/d.bin", 7000);
        MainActivity main = start();

        openAnalysis(main);
        String cards = shown(main);
        // 3000 bytes show as 3 kB and 1000 as 1 kB; 12 * MB is 12,582,912 bytes, shown as 12.6 MB.
        assertTrue(cards, cards.contains("Images\n3 kB\n") && cards.contains("Videos\n12.6 MB\n")
                && cards.contains("Archives\n1 kB\n"));
        // Only big.mp4 is large enough for the card; small.zip at 1000 bytes is left out.
        assertTrue(cards, cards.contains("Large files\n") && cards.contains("big.mp4\n/Movies\n")
                && !cards.contains("small.zip"));
        // The cache total is 5000 + 7000 = 12000 bytes, shown as 12.00 kB, with the larger app
        // listed first.
        assertTrue(cards, cards.contains("App caches\n12.00 kB\n") && cards.contains("com.other\n7 kB\n")
                && cards.contains("com.example.app\n5 kB\n"));
        // Nothing is binned yet, so no recycle bin card shows.
        assertFalse(cards, cards.contains("Recycle bin"));

        card(main, "Large files").findViewById(R.id.more).performClick();
        await("large files page", () -> main.getCurrentFragment() instanceof LargeFilesFragment
                && fileList(main).getCount() > 0);
        assertEquals(Arrays.asList("big.mp4"), names(fileList(main)));
        main.onBackPressed();
        await("back at the cards", () -> main.getCurrentFragment() instanceof StorageAnalysisFragment);

        card(main, "App caches").findViewById(R.id.more).performClick();
        await("app caches page", () -> main.getCurrentFragment() instanceof AppCachesFragment
                && fileList(main).getCount() == 2);
        // The caches page lists the same apps in the same order, with two decimals.
        assertTrue(shown(main), shown(main).contains("com.other\n7.00 kB\ncom.example.app\n5.00 kB\n"));
    }

    @Test
    public void cardsClearTheAppCachesAndEmptyTheRecycleBin() throws Exception {
        File cache = file("Android/data/com.example.app/cache/c.bin", 5000);
        File data = file("Android/data/com.example.app/files/keep.bin", 5000);
        File old = file("Download/old.txt", 2000);
        MainActivity main = start();
        trash(old);

        openAnalysis(main);
        // The binned old.txt is listed on the recycle bin card.
        assertTrue(shown(main), shown(main).contains("Recycle bin\n") && shown(main).contains("old.txt\n"));

        card(main, "App caches").findViewById(R.id.clear).performClick();
        CollectionUi.confirm();
        // After clearing, the page shows Main storage again and no App caches card.
        await("caches cleared", () -> !cache.exists() && withText(main.getCurrentFragment().getView(), "Main storage") != null
                && withText(main.getCurrentFragment().getView(), "App caches") == null);
        // Only the app's cache folder is cleared; its files folder stays.
        assertTrue(data.exists());

        card(main, "Recycle bin").findViewById(R.id.clear).performClick();
        CollectionUi.confirm();
        await("bin emptied", () -> withText(main.getCurrentFragment().getView(), "Main storage") != null
                && withText(main.getCurrentFragment().getView(), "Recycle bin") == null);
        // The recycle bin's root lists nothing after emptying.
        assertTrue(ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.RECYCLE_BIN, 0)).listFiles(
                ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.RECYCLE_BIN, 0)).getFile("/")).isEmpty());
    }

    @Test
    public void largeFoldersShortcutListsFoldersBySizeWithSubfolders() throws Exception {
        file("Movies/a/one.mp4", 3 * MB);
        file("Movies/b/two.mp4", 2 * MB);
        file("Download/three.zip", 4 * MB);
        MainActivity main = start();

        // Delivers the shortcut intent to the running activity through the saved controller, and
        // the URI picks the large folders page.
        CollectionUi.controller.newIntent(new Intent(MainActivity.ACTION_OPEN_SHORTCUT,
                Uri.parse("large_folders://0/")));
        await("large folders page", () -> main.getCurrentFragment() instanceof LargeFoldersFragment
                && fileList(main).getCount() >= 4);
        // Folders are ordered by size across levels: Movies 5 MB (a plus b), Download 4 MB, then a
        // at 3 MB and b at 2 MB.
        assertEquals(Arrays.asList("Movies", "Download", "a", "b"), names(fileList(main)).subList(0, 4));
        // 5 * MB is 5,242,880 bytes, shown as 5.24 MB, and the two items are the subfolders a and
        // b.
        assertTrue(shown(main), shown(main).contains("Movies\n2 items (5.24 MB)\n"));
    }

    @Test
    public void analysisKeepsFilesOver10MbAndFoldersBySizeAndDropsDeletedOnes() throws Exception {
        file("Movies/big.mp4", 11 * MB);
        File bigger = file("Movies/bigger.mkv", 20 * MB);
        file("Movies/ten.mp4", 10 * MB);
        file("Music/a.mp3", 1000);
        file("Documents/d.pdf", 2000);
        file("Documents/sheet.xlsx", 3000);
        file("Android/data/com.x/cache/y/z.bin", 700);
        file("Android/data/com.x/files/cache/no.bin", 900);
        File old = file("Download/old.zip", 50 * MB);
        start();
        trash(old);

        Analysis volume = Analysis.getDefault();
        // The scan runs directly on the model, and the getters below read its results.
        assertTrue(volume.analyze());
        // ten.mp4 is exactly 10 MB, not larger; the binned zip is not counted anywhere
        assertEquals(Arrays.asList("/Movies/bigger.mkv", "/Movies/big.mp4"), paths(volume.getLargeFiles()));
        // Large files total 20 MB + 11 MB = 31 MB; videos total 11 + 20 + 10 = 41 MB, since
        // ten.mp4 still counts as a video.
        assertEquals(31 * MB, volume.getLargeFilesSize());
        assertEquals(41 * MB, volume.getCategorySize(Category.VIDEO));
        assertEquals(1000, volume.getCategorySize(Category.AUDIO));
        // Documents are 2000 + 3000 = 5000 bytes, and the two .bin files, 700 + 900 = 1600, fall
        // under others; no archive counts once old.zip is binned.
        assertEquals(5000, volume.getCategorySize(Category.GROUP_DOCUMENT));
        assertEquals(1600, volume.getCategorySize(Category.OTHERS));
        assertEquals(0, volume.getCategorySize(Category.ARCHIVE));
        // only an app's own cache folder, with all that is below it
        assertEquals(Arrays.asList("/Android/data/com.x/cache"), paths(volume.getAppCaches()));
        // The 700 bytes are z.bin, nested below the cache folder; no.bin's 900 bytes are not
        // counted as cache.
        assertEquals(700, volume.getTotalCacheSize());

        // The large folders analysis ranks top-level folders by size: Movies at 41 MB first, then
        // Documents at 5000 bytes.
        List<Analysis.AnalysisEntry> folders =
                Analysis.getInstance(StorageRoot.of(StorageLocation.LARGE_FOLDERS, 0)).getEntries();
        assertEquals(Arrays.asList("/Movies", "/Documents"), paths(folders).subList(0, 2));
        assertEquals(41 * MB, folders.get(0).getSize());
        // /Android holds both .bin files, 700 + 900 = 1600 bytes.
        assertEquals(1600, folders.get(paths(folders).indexOf("/Android")).getSize());

        // deleting from the large files page takes the file off its list and its total
        Analysis page = Analysis.getInstance(StorageRoot.of(StorageLocation.LARGE_FILES, 0));
        // The large files storage lists entries largest first, so bigger.mkv comes first.
        FileStorage storage = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.LARGE_FILES, 0));
        List<FileObject> listed = storage.listFiles(storage.getFile("/"));
        assertEquals("bigger.mkv", listed.get(0).getName());
        // Deleting through this storage removes the file from disk and updates the same Analysis,
        // so 31 MB − 20 MB leaves 11 MB.
        storage.delete(listed.get(0));
        assertFalse(bigger.exists());
        assertEquals(Arrays.asList("/Movies/big.mp4"), paths(page.getEntries()));
        assertEquals(11 * MB, page.getTotalSize());
    }

    /**
     * Maps entries to their paths, keeping order, for list comparisons.
     */
    private static List<String> paths(List<Analysis.AnalysisEntry> entries) {
        List<String> paths = new ArrayList<>();
        for (Analysis.AnalysisEntry e : entries) {
            paths.add(e.getPath());
        }
        return paths;
    }
}
