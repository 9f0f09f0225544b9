/*
 * Builds a real folder under Robolectric's external storage, lists it through the main-storage
 * FileStorage from ViewerRegistry, and checks FileUtils' filtering, sorting and size formatting on
 * the result. listing gives each entry a later modified time than the one before and each file a
 * size equal to its name's length, so date and size orders are known in advance. Filter results
 * are name-sorted before comparing, so the order they come back in does not matter.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.sollavex.filemanager.StorageLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules a listed folder goes through before it shows: which entries, in which order, sizes. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private static List<String> names(List<FileObject> files) {
        List<String> names = new ArrayList<>();
        for (FileObject f : files) {
            names.add(f.getName());
        }
        return names;
    }

    /**
     * A trailing slash marks a folder and is stripped from its name; everything is made in a
     * folder named List.
     */
    private List<FileObject> listing(String... entries) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "List");
        dir.mkdirs();
        // Start time, with 60000 ms added before each entry, so the first entry is oldest: in the
        // sort test file10.txt gets 1000000060000 and c.jpeg gets 1000000360000.
        long time = 1000000000000L;
        for (String entry : entries) {
            File f = new File(dir, entry.replace("/", ""));
            if (entry.endsWith("/")) {
                f.mkdirs();
            } else {
                StringBuilder content = new StringBuilder();
                // One x per character of the entry, so file10.txt holds 10 bytes.
                for (int i = 0; i < entry.length(); i++) content.append('x');
                java.nio.file.Files.write(f.toPath(), content.toString().getBytes());
            }
            f.setLastModified(time += 60000);
        }
        FileStorage storage = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.MAINSTORAGE, 0));
        return storage.listFiles(storage.getFile(dir.getAbsolutePath()));
    }

    @Test
    public void filterDropsHiddenEntriesAndKeepsKeywordMatches() throws Exception {
        List<FileObject> all = listing("Music/", ".config/", ".$recycle_bin$/", ".android_secure/",
                "file10.txt", ".nomedia", "Photo.JPG");

        // With the third argument false every dot entry goes; true keeps .config and .nomedia but
        // still drops .$recycle_bin$ and .android_secure, and with the fourth false as well all
        // seven remain.
        assertEquals(List.of("file10.txt", "Music", "Photo.JPG"),
                sorted(FileUtils.filterItems(all, null, false, true)));
        assertEquals(List.of(".config", ".nomedia", "file10.txt", "Music", "Photo.JPG"),
                sorted(FileUtils.filterItems(all, null, true, true)));
        assertEquals(7, FileUtils.filterItems(all, null, true, false).size());
        // The keyword matches regardless of case: photo finds Photo.JPG.
        assertEquals(List.of("Photo.JPG"), sorted(FileUtils.filterItems(all, "photo", false, true)));
    }

    private static List<String> sorted(List<FileObject> files) {
        return names(FileUtils.sortItems(files, Strings.toSortOrder("NameUpNoSeparate")));
    }

    @Test
    public void sortOrdersPutFoldersFirstUnlessNoSeparate() throws Exception {
        // made in this order, one minute apart; a file's size is its name's length
        List<FileObject> all = listing("file10.txt", "b/", "file2.txt", "Photo.JPG", "A/", "c.jpeg");

        // Name order ignores case and compares numbers by value, so file2 comes before file10;
        // folders A and b come first.
        assertEquals(List.of("A", "b", "c.jpeg", "file2.txt", "file10.txt", "Photo.JPG"),
                names(FileUtils.sortItems(all, Strings.toSortOrder("NameUp"))));
        // NameDown reverses order within each group, but folders still come first.
        assertEquals(List.of("b", "A", "Photo.JPG", "file10.txt", "file2.txt", "c.jpeg"),
                names(FileUtils.sortItems(all, Strings.toSortOrder("NameDown"))));
        // NoSeparate mixes folders with files, leaving pure creation order, oldest first.
        assertEquals(List.of("file10.txt", "b", "file2.txt", "Photo.JPG", "A", "c.jpeg"),
                names(FileUtils.sortItems(all, Strings.toSortOrder("DateUpNoSeparate"))));
        // Folders come first, newest first (A was made after b), then files newest first.
        assertEquals(List.of("A", "b", "c.jpeg", "Photo.JPG", "file2.txt", "file10.txt"),
                names(FileUtils.sortItems(all, Strings.toSortOrder("DateDown"))));
    }

    @Test
    public void sizesFollowTheSizeUnitSetting() {
        Context context = RuntimeEnvironment.getApplication();
        // By default units step by 1000: two decimals in formatFileSize, one in the medium form,
        // none in the short form.
        assertEquals("12.35 MB", FileUtils.formatFileSize(context, 12345678));
        assertEquals("12.4 MB", FileUtils.formatMediumFileSize(context, 12345678));
        assertEquals("12 MB", FileUtils.formatShortFileSize(context, 12345678));
        // file_size_unit "1" switches to 1024-based units: 12345678 / 1048576 gives 11.77 MiB.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("file_size_unit", "1").commit();
        assertEquals("11.77 MiB", FileUtils.formatFileSize(context, 12345678));
        assertEquals("11.8 MiB", FileUtils.formatMediumFileSize(context, 12345678));
        // Zero prints as 0 B with no decimals.
        assertEquals("0 B", FileUtils.formatMediumFileSize(context, 0));
    }
}
