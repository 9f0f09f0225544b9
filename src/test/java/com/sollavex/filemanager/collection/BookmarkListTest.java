package com.sollavex.filemanager.collection;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.bookmark.BookmarkAdapter;
import com.sollavex.filemanager.bookmark.BookmarkAdapter2;
import com.sollavex.filemanager.bookmark.BookmarkDb;
import com.sollavex.filemanager.bookmark.BookmarkManager;
import com.sollavex.filemanager.dialog.RenameDialog;
import com.sollavex.filemanager.intents.StorageRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.sollavex.filemanager.collection.CollectionUi.await;
import static com.sollavex.filemanager.collection.CollectionUi.dialog;
import static com.sollavex.filemanager.collection.CollectionUi.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Favourites and recents lists, and renaming a favourite. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

    private static String row(android.widget.BaseAdapter adapter, MainActivity main, int position) {
        return TestScreens.texts(adapter.getView(position, null, new FrameLayout(main)));
    }

    private static void rename(MainActivity main, Bookmark bookmark, String name) throws InterruptedException {
        RenameDialog.newInstance(bookmark.getId(), bookmark.getDisplayName())
                .show(main.getSupportFragmentManager(), "rename");
        AlertDialog ask = (AlertDialog) dialog();
        ((EditText) ask.findViewById(R.id.text)).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScreens.idle(java.time.Duration.ofMillis(300));
    }

    @Test
    public void favouritesAndRecentsAreListedAndAFavouriteIsRenamed() throws Exception {
        MainActivity main = start();
        File music = new File(StorageRoot.mainStorage.getRootPath(), "Music");
        assertTrue(BookmarkDb.saveBookmark(main, Bookmark.create("Songs", 0, music.getPath(), true,
                StorageLocation.MAINSTORAGE), false));
        BookmarkManager.getInstance(main).addToHistory(Bookmark.forRoot(main, StorageRoot.download));

        BookmarkAdapter2 favourites = new BookmarkAdapter2(main);
        await("favourite listed", () -> favourites.getCount() == 1);
        assertEquals("Songs\n", row(favourites, main, 0));
        BookmarkAdapter recents = new BookmarkAdapter(main, false, true);
        await("recent listed", () -> recents.getCount() == 1);
        String recent = row(recents, main, 0);
        assertTrue(recent, recent.startsWith("Download\n") && recent.endsWith("/Download\n"));

        Bookmark songs = (Bookmark) favourites.getItem(0);
        rename(main, songs, "   ");
        BookmarkAdapter2 unchanged = new BookmarkAdapter2(main);
        await("a blank name changes nothing", () -> unchanged.getCount() == 1);
        assertEquals("Songs\n", row(unchanged, main, 0));
        rename(main, songs, "Playlists");
        favourites.reload();
        await("renamed", () -> "Playlists\n".equals(row(favourites, main, 0)));
        assertTrue(BookmarkDb.isBookmarked(main, songs));
        assertEquals(1, favourites.getCount());
    }
}
