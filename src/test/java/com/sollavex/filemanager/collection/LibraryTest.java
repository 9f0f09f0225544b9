/*
 * Robolectric tests of the media library pages. Each test lays files on shared storage, starts the
 * main screen, and opens a category by its tile or by openLocation. It then waits until the
 * LibraryFragment lists the expected folders or files. The first test goes from folder to files
 * and back, then creates a folder. The second checks which files a category counts and what a
 * folder delete removes. The third checks that opening the audio library starts the saved song
 * through a started service.
 */
package com.sollavex.filemanager.collection;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.LibraryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.sollavex.filemanager.collection.CollectionUi.await;
import static com.sollavex.filemanager.collection.CollectionUi.dialog;
import static com.sollavex.filemanager.collection.CollectionUi.file;
import static com.sollavex.filemanager.collection.CollectionUi.fileList;
import static com.sollavex.filemanager.collection.CollectionUi.names;
import static com.sollavex.filemanager.collection.CollectionUi.openTile;
import static com.sollavex.filemanager.collection.CollectionUi.position;
import static com.sollavex.filemanager.collection.CollectionUi.start;
import static com.sollavex.filemanager.collection.CollectionUi.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media library: a category's folders, a folder's files, a new folder, audio resume. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Sorts in place and returns the same list, so comparisons do not depend on the page's order.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    private static boolean shows(MainActivity main, LibraryFragment page, String... names) {
        // The page must still be the same fragment instance in front. The expected names must be
        // given in sorted order, since only the listed side is sorted.
        return main.getCurrentFragment() == page
                && sorted(names(fileList(main))).equals(Arrays.asList(names));
    }

    @Test
    public void imagesShowTheirFoldersAndANewFolderGoesToPictures() throws Exception {
        file("DCIM/Camera/a.jpg", 1000);
        // notes.txt shares Camera but is not an image, and Music holds only audio, so only Camera
        // and Pictures list as image folders.
        file("DCIM/Camera/notes.txt", 100);
        file("Pictures/b.png", 2000);
        file("Music/song.mp3", 3000);
        MainActivity main = start();

        openTile(main, StorageLocation.IMAGE);
        await("library page", () -> main.getCurrentFragment() instanceof LibraryFragment);
        LibraryFragment page = (LibraryFragment) main.getCurrentFragment();
        await("image folders", () -> shows(main, page, "Camera", "Pictures"));

        tap(fileList(main), "Camera");
        await("the folder's images only", () -> shows(main, page, "a.jpg"));
        // Back returns from the folder's files to the folder list on the same page instance, which
        // shows() checks.
        main.onBackPressed();
        await("back at the folders", () -> shows(main, page, "Camera", "Pictures"));

        // The floating button asks for a folder name; the new folder is expected in the public
        // Pictures directory.
        page.getView().findViewById(R.id.fab).performClick();
        AlertDialog ask = (AlertDialog) dialog();
        ((EditText) ask.findViewById(R.id.file_name)).setText("Trips");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("new folder listed", () -> shows(main, page, "Camera", "Pictures", "Trips"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Trips").isDirectory());
    }

    @Test
    public void onlyVisibleFilesOfTheCategoryCountAndDeleteTakesOnlyThem() throws Exception {
        File image = file("DCIM/Camera/a.jpg", 1000);
        File text = file("DCIM/Camera/notes.txt", 100);
        file("Pictures/b.png", 2000);
        // The zero-byte .nomedia file marks its folder as hidden from media, so c.jpg must not
        // count; Android/data and the dot folder .thumbs are kept out too.
        file("WhatsApp/Private/.nomedia", 0);
        file("WhatsApp/Private/c.jpg", 10);
        file("Android/data/com.example/files/d.jpg", 10);
        file(".thumbs/e.jpg", 10);
        file("Documents/doc.pdf", 10);
        file("Download/x.zip", 10);
        MainActivity main = start();

        // openLocation opens the category directly, without the home grid.
        main.openLocation(StorageLocation.DOCUMENT, 0);
        // notes.txt is a document too
        await("documents", () -> sorted(names(fileList(main))).equals(Arrays.asList("Camera", "Documents")));
        main.openLocation(StorageLocation.ARCHIVE, 0);
        // Only Download holds an archive, so it is the one folder listed.
        await("archives", () -> names(fileList(main)).equals(Arrays.asList("Download")));

        main.openLocation(StorageLocation.IMAGE, 0);
        LibraryFragment page = (LibraryFragment) main.getCurrentFragment();
        await("no hidden, app or dot folders", () -> shows(main, page, "Camera", "Pictures"));

        // deleting a folder deletes the library's files in it, not the folder with its other files
        AbsListView list = fileList(main);
        // Checking an item starts selection mode, which shows the bottom bar with its delete
        // action.
        list.setItemChecked(position(list, "Camera"), true);
        await("selection bar", () -> page.getView().findViewById(R.id.bottom_menu_delete).isShown());
        page.getView().findViewById(R.id.bottom_menu_delete).performClick();
        CollectionUi.confirm();
        await("image deleted", () -> !image.exists());
        // The text file in Camera survives because the delete is limited to the category's files.
        assertTrue(text.exists());
        // Camera leaves the list once it holds no image, though the folder and notes.txt remain on
        // disk.
        await("folder left the library", () -> shows(main, page, "Pictures"));
    }

    @Test
    public void audioLibraryPlaysTheSavedSongAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File song = file("Music/song.mp3", 3000);
        file("Music/next.mp3", 3000);
        app.getSharedPreferences("music_playlist", 0).edit()
                .putString("media_location_uri", "audio://0" + song.getPath())
                .putString("folder_location_uri", "audio://0" + song.getParent())
                .putInt("media_position", 1).commit();
        MainActivity main = start();

        openTile(main, StorageLocation.AUDIO);
        // the app's music service plays it on from the saved position
        Intent[] played = new Intent[1];
        await("player started", () -> (played[0] = shadowOf(app).getNextStartedService()) != null
                && com.example.android.uamp.MusicService.ACTION_PLAY.equals(played[0].getAction()));
        // The extras must carry back the saved song's URI and the saved position 1 from the
        // preferences.
        assertEquals("audio://0" + song.getPath(), played[0].getStringExtra("music_id"));
        assertEquals(1, played[0].getIntExtra("current_position", 0));
        // The activity stays open after handing playback to the service.
        assertFalse(main.isFinishing());
    }
}
