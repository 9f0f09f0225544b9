/*
 * Runs the main-storage FileStorage end to end under Robolectric. Each test gets the storage from
 * ViewerRegistry and resolves paths against the external-storage directory. It then drives create,
 * write, list, read, move, delete and space queries and checks the results on the storage itself.
 * The helpers at, write and read wrap getFile, writeFile and openInputStream so tests can name
 * paths relative to the root. The scan test brackets its work with acquire and release, and shows
 * that a media scan reaches ScanService once the hold is released.
 */
package com.sollavex.filemanager.intents;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.service.PendingScan;
import com.sollavex.filemanager.service.ScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local storage as the program reaches it: StorageLocation.MAINSTORAGE names LocalFileHelper,
 * ViewerRegistry builds it into the FileStorage of the main-storage root, and every step takes
 * its entries fresh from the storage by path.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    private FileStorage storage;
    private String root;

    @Before
    public void setUp() {
        // Set up again before each test, so every test starts from the MAINSTORAGE root with index
        // 0.
        storage = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.MAINSTORAGE, 0));
        // Absolute path of the external-storage directory; every relative path in the tests is
        // appended to it, so "/Docs" becomes root + "/Docs".
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Looks the entry up on each call, so a FileObject reflects the file as it is now and not as
     * it was before an earlier move or delete.
     */
    private FileObject at(String relative) throws FileSystemException {
        return storage.getFile(root + relative);
    }

    private void write(String relative, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Passes the byte count as the size and null for the modification time and the progress
        // callback (the positions the main test fills with 1500000000000L and a lambda), so no
        // timestamp is set and nothing reports progress.
        storage.writeFile(at(relative), StreamUtils.fromBytes(bytes), "text/plain", bytes.length,
                null, false, null, null);
    }

    private String read(String relative, long offset) throws Exception {
        try (InputStream in = storage.openInputStream(at(relative), offset)) {
            // Decodes what openInputStream yields after skipping offset bytes; with offset 6 on
            // "hello world" this gives "world".
            return new String(StreamUtils.readAll(in, 1000), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sorting makes listing assertions independent of the order the file system returns entries
     * in.
     */
    private static List<String> names(List<FileObject> files) {
        List<String> names = new ArrayList<>();
        for (FileObject f : files) {
            names.add(f.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void listMakeReadWriteRenameMoveAndDelete() throws Exception {
        // The MAINSTORAGE root is backed by LocalFileHelper, and its root path is the
        // external-storage directory itself.
        assertTrue(storage.getFileSystem() instanceof LocalFileHelper);
        assertEquals(root, storage.getRootPath());
        storage.acquire();

        assertTrue(storage.createDirectory(at("/Docs"), false));
        assertTrue(storage.createFile(at("/Docs/empty.txt")));
        // The callback keeps only the latest (done, total) pair; after writing the 11 bytes of
        // "hello world" both are 11, so the last report covers the full size.
        final long[] progress = new long[2];
        byte[] text = "hello world".getBytes(StandardCharsets.UTF_8);
        storage.writeFile(at("/Docs/note.txt"), StreamUtils.fromBytes(text), "text/plain", text.length,
                1500000000000L, false, null, (done, total) -> {
                    progress[0] = done;
                    progress[1] = total;
                });
        assertArrayEquals(new long[] {11, 11}, progress);

        List<FileObject> children = storage.listFiles(at("/Docs"));
        assertEquals(List.of("empty.txt", "note.txt"), names(children));
        FileObject note = at("/Docs/note.txt");
        assertEquals(11, note.getSize());
        // The timestamp handed to writeFile is applied to the written file, and the MIME type
        // given is kept.
        assertEquals(1500000000000L, note.getLastModified());
        assertEquals("text/plain", note.getMimeType());
        assertEquals(StorageRoot.mainStorage, note.getStorageRoot());
        assertEquals("world", read("/Docs/note.txt", 6));

        // rename in place, then move into a folder made with its missing parent
        storage.moveFile(at("/Docs/note.txt"), at("/Docs/renamed.txt"), null, null);
        // The true flag lets createDirectory build the missing Sub before Deeper; the move
        // target's parent then exists.
        assertTrue(storage.createDirectory(at("/Docs/Sub/Deeper"), true));
        storage.moveFile(at("/Docs/renamed.txt"), at("/Docs/Sub/moved.txt"), null, null);
        // After both moves Docs holds only Sub and empty.txt, and the moved file keeps its
        // content.
        assertEquals(List.of("Sub", "empty.txt"), names(storage.listFiles(at("/Docs"))));
        assertEquals("hello world", read("/Docs/Sub/moved.txt", 0));
        // a folder moves with its contents
        storage.moveFile(at("/Docs/Sub"), at("/Sub"), null, null);
        assertEquals(List.of("Deeper", "moved.txt"), names(storage.listFiles(at("/Sub"))));

        // Deletion runs child first because, as the next test shows, a folder that still has
        // children refuses to be deleted.
        storage.delete(at("/Sub/moved.txt"));
        storage.delete(at("/Sub/Deeper"));
        storage.delete(at("/Sub"));
        assertFalse(at("/Sub").exists());
        assertEquals(List.of("empty.txt"), names(storage.listFiles(at("/Docs"))));
        storage.release();
    }

    @Test
    public void refusedOperationsLeaveTheFilesAlone() throws Exception {
        assertTrue(storage.createDirectory(at("/Keep"), false));
        write("/Keep/a.txt", "first");
        write("/Keep/b.txt", "second");

        // Creating a folder or file that already exists returns false rather than throwing.
        assertFalse(storage.createDirectory(at("/Keep"), false));
        assertFalse(storage.createFile(at("/Keep/a.txt")));
        try {
            // moveFile's precondition only reports; the move itself must then fail
            storage.moveFile(at("/Keep/b.txt"), at("/Keep/a.txt"), null, null);
            fail("moveFile replaced a file");
        } catch (FileSystemException expected) {
        }
        try {
            storage.delete(at("/Keep"));
            fail("a folder with children was deleted");
        } catch (FileSystemException expected) {
        }
        // Both files keep their original text after the refused move and delete.
        assertEquals("first", read("/Keep/a.txt", 0));
        assertEquals("second", read("/Keep/b.txt", 0));

        // Listing a missing path or a plain file, opening a missing file and deleting a missing
        // file each throw FileSystemException.
        try {
            storage.listFiles(at("/Missing"));
            fail("listed a missing folder");
        } catch (FileSystemException expected) {
        }
        try {
            storage.listFiles(at("/Keep/a.txt"));
            fail("listed a file");
        } catch (FileSystemException expected) {
        }
        try {
            storage.openInputStream(at("/Keep/missing.txt"), 0).close();
            fail("opened a missing file");
        } catch (FileSystemException expected) {
        }
        try {
            storage.delete(at("/Keep/missing.txt"));
            fail("deleted a missing file");
        } catch (FileSystemException expected) {
        }
    }

    @Test
    public void spaceOfTheVolumeAndOfTheDownloadFolder() throws Exception {
        ByteRange volume = storage.getStorageSpace();
        // start is the total size of the root's volume, and end plus length adds back up to start,
        // so the other two fields split the total.
        assertEquals(new File(root).getTotalSpace(), volume.start);
        assertEquals(volume.start, volume.end + volume.length);

        // The download root is the Download folder under main storage, so files written through
        // main storage land inside it.
        FileStorage download = ViewerRegistry.getOrCreate(StorageRoot.download);
        String folder = download.getRootPath();
        assertEquals(root + "/" + Environment.DIRECTORY_DOWNLOADS, folder);
        // The result is not checked because only the folder's existence matters here; creating
        // trip afterwards must succeed.
        download.createDirectory(download.getFile(folder), true);
        assertTrue(download.createDirectory(download.getFile(folder + "/trip"), false));
        write("/Download/a.bin", "12345");
        write("/Download/trip/b.bin", "123");
        ByteRange held = download.getStorageSpace();
        // end sums the bytes under the folder, including the subfolder: 5 from a.bin plus 3 from
        // trip/b.bin gives 8, and flags is 2, matching the two files written.
        assertEquals(8, held.end);
        assertEquals(2, held.flags);
    }

    @Test
    public void dotHiddenNamesAreHiddenInTheListing() throws Exception {
        assertTrue(storage.createDirectory(at("/Photos"), false));
        write("/Photos/shown.jpg", "x");
        write("/Photos/secret.jpg", "x");
        // .hidden names secret.jpg, one name per line, in the same folder.
        write("/Photos/.hidden", "secret.jpg\n");

        List<FileObject> all = storage.listFiles(at("/Photos"));
        assertEquals(List.of(".hidden", "secret.jpg", "shown.jpg"), names(all));
        // The raw listing keeps all three entries; with the third argument false, filterItems
        // drops .hidden and the secret.jpg it names, and with it true all three come back.
        assertEquals(List.of("shown.jpg"), names(FileUtils.filterItems(all, null, false, true)));
        assertEquals(3, FileUtils.filterItems(all, null, true, true).size());
    }

    @Test
    public void mediaWritesAreScannedWhenTheLastHoldGoes() throws Exception {
        storage.acquire();
        // Writes a media file and a text file, then deletes the text file, all while the hold from
        // acquire is held.
        write("/song.mp3", "not really audio");
        write("/notes.txt", "text");
        storage.delete(at("/notes.txt"));
        assertTrue(storage.isInUse());
        // Releasing the hold starts ScanService with exactly one PendingScan, for song.mp3; the
        // written then deleted notes.txt yields none.
        storage.release();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScanService.class.getName(), intent.getComponent().getClassName());
        Parcelable[] scans = intent.getParcelableArrayExtra(ScanService.EXTRA_PENDING_SCAN_ARRAY);
        assertEquals(1, scans.length);
        assertEquals(root + "/song.mp3", ((PendingScan) scans[0]).filePath);
    }
}
