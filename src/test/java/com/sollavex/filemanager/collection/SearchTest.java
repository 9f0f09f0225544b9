/*
 * Tests searching from the Download folder. search() opens the folder, submits the query in the
 * search dialog and waits until the results page hides its progress bar. One test registers
 * MediaRows as the MediaStore provider, so the search's database query returns chosen paths.
 * select() checks a single result, so the bottom bar's actions can be driven. The tests cover
 * which files match, opening a result's folder, copy, cut, share, properties, delete followed by a
 * new search, and merging database rows with the folder walk.
 */
package com.sollavex.filemanager.collection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.fragment.SearchResultFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.operation.ClipboardManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from a folder page: results stream in, and act on them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The media database's files table, as MediaStore answers the search's LIKE query. */
    public static class MediaRows extends ContentProvider {
        /**
         * Absolute paths the query answers from; static so the test fills it before Robolectric
         * creates the provider.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row carries only the DATA column, the file's absolute path.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // args[0] is read as the file name pattern and args[1] as the folder pattern. With %
            // removed, a path is kept when its file name contains the first (case-sensitively) and
            // the path starts with the second.
            String name = args[0].replace("%", "");
            String dir = args[1].replace("%", "");
            for (String path : paths) {
                if (new File(path).getName().contains(name) && path.startsWith(dir)) {
                    rows.addRow(new Object[] {path});
                }
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static SearchResultFragment search(MainActivity main, String query) throws InterruptedException {
        // The Download folder must be open with a known current folder before the search is asked
        // for, since results come from below it.
        openTile(main, StorageLocation.DOWNLOAD);
        await("download folder", () -> main.getCurrentFragment() instanceof FileListFragment
                && ((FileListFragment) main.getCurrentFragment()).getCurrentFolder() != null);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        AlertDialog ask = (AlertDialog) dialog();
        ((EditText) ask.findViewById(R.id.query)).setText(query);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("results page", () -> main.getCurrentFragment() instanceof SearchResultFragment);
        SearchResultFragment page = (SearchResultFragment) main.getCurrentFragment();
        // The progress bar stays shown while results stream in, and its hiding marks the search as
        // finished.
        await("search done", () -> !page.getView().findViewById(R.id.progressbar).isShown());
        return page;
    }

    private static List<String> results(SearchResultFragment page) {
        // Sorted so the order in which results streamed in does not matter.
        List<String> names = names((ListView) page.getView().findViewById(R.id.list));
        Collections.sort(names);
        return names;
    }

    private static void select(SearchResultFragment page, String name) throws InterruptedException {
        // a user's next tap comes later than the bar's double-tap guard
        TestScreens.idle(Duration.ofSeconds(1));
        ListView list = page.getView().findViewById(R.id.list);
        // Clearing first leaves exactly one checked item, so each action works on the named result
        // only.
        list.clearChoices();
        list.setItemChecked(position(list, name), true);
        await("result bar", () -> page.getView().findViewById(R.id.bottom_menu_copy).isShown());
    }

    @Test
    public void searchFindsMatchesBelowTheFolderAndOpensTheFolderOfOne() throws Exception {
        file("Download/trip/photo1.jpg", 10);
        File deep = file("Download/trip/deep/photo2.jpg", 10);
        file("Download/Photos/x.txt", 10);
        file("Download/other.txt", 10);
        // photo3 in a dot folder and photo4 outside Download are not found. The Photos folder
        // matches by name regardless of case, and x.txt inside it does not.
        file("Download/.private/photo3.jpg", 10);
        file("Music/photo4.jpg", 10);
        MainActivity main = start();

        SearchResultFragment page = search(main, "photo");
        assertEquals(Arrays.asList("Photos", "photo1.jpg", "photo2.jpg"), results(page));
        String shown = TestScreens.texts(page.getView());
        // The page shows the quoted query and each result's parent path with a trailing slash,
        // here the folder of photo2.jpg.
        assertTrue(shown, shown.contains("\"photo\"") && shown.contains("/Download/trip/deep/\n"));

        select(page, "photo2.jpg");
        // Open parent must show the folder holding the selected result, and that folder lists only
        // photo2.jpg.
        page.getView().findViewById(R.id.bottom_menu_open_parent).performClick();
        await("its folder opens", () -> main.getCurrentFragment() instanceof FileListFragment
                && ((FileListFragment) main.getCurrentFragment()).getCurrentFolder() != null
                && deep.getParent().equals(((FileListFragment) main.getCurrentFragment()).getCurrentFolder().getPath()));
        assertEquals(Arrays.asList("photo2.jpg"), names(fileList(main)));
    }

    @Test
    public void resultsCanBeCopiedCutDeletedSharedAndShown() throws Exception {
        File one = file("Download/trip/photo1.jpg", 10);
        File two = file("Download/trip/photo2.jpg", 10);
        MainActivity main = start();
        SearchResultFragment page = search(main, "photo");

        select(page, "photo1.jpg");
        page.getView().findViewById(R.id.bottom_menu_copy).performClick();
        ClipboardManager2 clipboard = ClipboardManager2.getInstance();
        // Copy fills the app clipboard in copy mode, cut on the same file switches it to move, and
        // reset empties it for the later steps.
        assertTrue(clipboard.canPaste());
        assertFalse(clipboard.isMove());
        select(page, "photo1.jpg");
        page.getView().findViewById(R.id.bottom_menu_cut).performClick();
        assertTrue(clipboard.isMove());
        clipboard.reset();

        select(page, "photo2.jpg");
        page.getView().findViewById(R.id.bottom_menu_more).performClick();
        choosePopupItem("Share");
        Intent[] sent = new Intent[1];
        // Share, picked from the more menu, starts an activity that wraps the send intent in
        // EXTRA_INTENT, with the type taken from the .jpg file.
        await("share sheet", () -> (sent[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent send = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());

        select(page, "photo2.jpg");
        page.getView().findViewById(R.id.bottom_menu_more).performClick();
        choosePopupItem("Properties");
        // The properties dialog must name the file. It is dismissed, so the next dialog() call
        // waits for a newly shown one instead of this one.
        String properties = TestScreens.texts(dialog().getWindow().getDecorView());
        assertTrue(properties, properties.contains("photo2.jpg"));
        dialog().dismiss();

        select(page, "photo1.jpg");
        page.getView().findViewById(R.id.bottom_menu_delete).performClick();
        CollectionUi.confirm();
        // After the delete the search runs again, so only photo2.jpg remains and its file is
        // untouched.
        await("deleted and searched again", () -> !one.exists()
                && results(page).equals(Arrays.asList("photo2.jpg")));
        assertTrue(two.exists());
    }

    @Test
    public void mediaDatabaseRowsComeFirstAndOnce() throws Exception {
        File listed = file("Download/a/song.mp3", 10);
        File onlyInDatabase = file("Download/.cache/song2.mp3", 10);
        File onDiskOnly = file("Download/b/song3.mp3", 10);
        // listed is found both in the rows and by the walk yet shows once. song3 comes only from
        // the walk. gone keeps its row after its file is deleted and must not show.
        File gone = file("Download/c/song4.mp3", 10);
        MediaRows.paths.clear();
        MediaRows.paths.addAll(Arrays.asList(listed.getPath(), onlyInDatabase.getPath(), gone.getPath()));
        assertTrue(gone.delete());
        // Registers MediaRows under the MediaStore authority before start(), so the search's
        // content query reaches it.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        MainActivity main = start();

        SearchResultFragment page = search(main, "song");
        // song2 sits in a hidden folder that the folder walk skips: the database row finds it
        assertEquals(Arrays.asList("song.mp3", "song2.mp3", "song3.mp3"), results(page));
        assertTrue(onDiskOnly.exists());
    }
}
