/*
 * Exercises BookmarkDb writes and reads them back raw through BookmarkProvider's content URI,
 * where favourites are type 2 and recents are type 3. The first test covers how favourites merge,
 * rename and delete. The second mixes recents, a favourite and a hand-inserted row, then loads
 * recents through BookmarkManager, whose result arrives asynchronously and is awaited by pumping
 * the main looper.
 */
package com.sollavex.filemanager.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.sollavex.filemanager.StorageLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmark rows as BookmarkDb writes them and the drawer and history read them back. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDbTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Queries the provider with a raw selection, sorted by _id so rows come back in insertion
     * order; try-with-resources closes the cursor.
     */
    private List<Bookmark> rows(String where) {
        List<Bookmark> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                BookmarkProvider.PROJECTION, where, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(Bookmark.fromCursor(c));
            }
        }
        return rows;
    }

    /**
     * Every favourite built here is a starred directory at /s/Docs, so calls differ only in name,
     * volume and location.
     */
    private static Bookmark favourite(String name, int volume, StorageLocation location) {
        return Bookmark.create(name, volume, "/s/Docs", true, location);
    }

    @Test
    public void favouritesAreOneRowPerTypeLocationAndFile() {
        Bookmark docs = favourite("Docs", 0, StorageLocation.MAINSTORAGE);
        assertTrue(BookmarkDb.saveBookmark(context, docs, false));
        assertTrue(BookmarkDb.saveBookmark(context, favourite("Papers", 0, StorageLocation.MAINSTORAGE), false));
        assertTrue(BookmarkDb.saveBookmark(context, favourite("Docs", 1, StorageLocation.SDCARD), false));

        // Only two rows are expected. Saving "Papers" at the same location and path leaves a
        // single row, now named Papers, and the SD card save is the second row.
        List<Bookmark> rows = rows("type = 2");
        assertEquals(2, rows.size());
        Bookmark row = rows.get(0);
        assertEquals("Papers", row.getDisplayName());
        assertSame(StorageLocation.MAINSTORAGE, row.getLocation());
        assertEquals(0, row.getLocationKey());
        assertEquals("/s/Docs", row.getPath());
        assertTrue(row.isDirectory());
        assertTrue(row.isStarred());
        // The original "Docs" bookmark still counts as bookmarked after the row took the name
        // Papers.
        assertTrue(BookmarkDb.isBookmarked(context, docs));

        assertTrue(BookmarkDb.renameBookmark(context, row.getId(), "Work"));
        // Id 0 matches no row, so the rename reports false.
        assertFalse(BookmarkDb.renameBookmark(context, 0, "Nothing"));
        assertEquals("Work", rows("type = 2").get(0).getDisplayName());

        // a named bookmark is deleted only under its own name
        assertFalse(BookmarkDb.deleteBookmark(context, favourite("Docs", 0, StorageLocation.MAINSTORAGE)));
        // Deletion succeeds only under the row's current name, Work, set by the rename above.
        assertTrue(BookmarkDb.deleteBookmark(context, favourite("Work", 0, StorageLocation.MAINSTORAGE)));
        assertFalse(BookmarkDb.isBookmarked(context, docs));
        // The SD card favourite is untouched.
        assertEquals(1, rows("type = 2").size());
    }

    @Test
    public void recentsLoadNewestFirstAndClearWithoutTheFavourites() throws Exception {
        // Timestamps are out of order so the sort is tested: r0=100, r1=300, r2=200, giving newest
        // first r1, r2, r0.
        long[] times = {100, 300, 200};
        for (int i = 0; i < times.length; i++) {
            BookmarkDb.saveBookmark(context, new Bookmark("r" + i, Bookmark.TYPE_RECENT,
                    StorageLocation.MAINSTORAGE, 0, "/s/r" + i, "/s/r" + i, true, times[i]), false);
        }
        BookmarkDb.saveBookmark(context, favourite("Docs", 0, StorageLocation.MAINSTORAGE), false);
        // A recent inserted straight through the provider, with an unknown location name and the
        // oldest timestamp (50), so it must sort last.
        ContentValues gone = new ContentValues();
        gone.put("type", Bookmark.TYPE_RECENT);
        gone.put("location_name", "no_such_location");
        gone.put("path", "/x/old");
        gone.put("timestamp", 50);
        context.getContentResolver().insert(BookmarkProvider.CONTENT_URI, gone);

        // The hand-inserted row is expected as "old", the last segment of its path.
        assertEquals(List.of("r1", "r2", "r0", "old"), names(loadRecents()));
        // By _id the fourth type-3 row is the hand-inserted one; its unknown location name must
        // map to StorageLocation.LAST.
        assertSame(StorageLocation.LAST, rows("type = 3").get(3).getLocation());

        BookmarkDb.clearRecentBookmarks(context);
        assertEquals(List.of(), loadRecents());
        assertEquals(1, rows("type = 2").size());
    }

    /**
     * The load callback is posted to the main looper. This polls up to 500 times with a 10 ms
     * sleep (about 5 s), idling the looper each time, and returns the first delivered list.
     */
    private List<Bookmark> loadRecents() throws InterruptedException {
        final List<List<Bookmark>> loaded = new ArrayList<>();
        BookmarkManager.getInstance(context).loadBookmarks(loaded::add);
        for (int i = 0; i < 500 && loaded.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Turns a timeout into an assertion failure instead of an IndexOutOfBoundsException on the
        // next line.
        assertNotNull(loaded.isEmpty() ? null : loaded.get(0));
        return loaded.get(0);
    }

    private static List<String> names(List<Bookmark> bookmarks) {
        List<String> names = new ArrayList<>();
        for (Bookmark b : bookmarks) {
            names.add(b.getDisplayName());
        }
        return names;
    }
}
