/*
 * Static helpers that read and write bookmark rows through the BookmarkProvider content URI; rows
 * are told apart by an integer type column (2 for the bookmarks saved here, 3 and 4 for the sets
 * removed by the two clear methods). A bookmark row is identified by the tuple type,
 * location_name, location_key and file_id. saveBookmark uses that tuple to choose between update
 * and insert, and deleteBookmark and isBookmarked match on it too. addDefaultBookmarks seeds a few
 * standard folders, guarded by an AppSession flag, through addFolderBookmark, which resolves each
 * directory to a FileObject and saves it with forSystem set. Most failures are reported to
 * CrashReporter and turned into false or 0 rather than thrown.
 */
package com.sollavex.filemanager.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.user.AppSession;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.logging.Logger;

public class BookmarkDb {
    private static final Logger LOG = AppLogger.getClassLogger(BookmarkDb.class);

    /**
     * Upsert keyed on type, location and file id. It returns true when exactly one existing row
     * was updated or a new row was inserted, and false after reporting any SQLite or runtime
     * failure.
     */
    public static boolean saveBookmark(Context context, Bookmark entry, boolean forSystem) {
        if (entry.getType() == 2) {
            // Only user-initiated type-2 saves are counted in analytics; system seeding passes
            // forSystem=true.
            if(!forSystem) {
                Analytics.AnalyticsEvent event = Analytics.getInstance().createEvent("bookmark", "boomark_add");
                event.put("loc", entry.getLocation().getKey());
                event.send();
            }
        }
        ContentValues values = toContentValues(entry);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BookmarkProvider.CONTENT_URI,
                    new String[] { "_id" },
                    "type =?  and location_name=? and location_key=? and file_id=?",
                    new String[] { String.valueOf(entry.getType()),
                            entry.getLocation().getKey(),
                            Integer.toString(entry.getLocationKey()),
                            entry.getFileId() },
                    null);
            // Only the first matching row's _id is updated, so if the tuple is already duplicated
            // in the table the other rows stay untouched.
            if (cursor != null && cursor.moveToFirst()) {
                // the bookmark already exists
                int updated = context.getContentResolver().update
                        (BookmarkProvider.CONTENT_URI, values,
                                "_id=?", new String[]{cursor.getString(0)});
                return updated == 1;

            } else {
                // bookmark does not exist yet
                Uri uri = context.getContentResolver().insert
                        (BookmarkProvider.CONTENT_URI, values);
                return uri != null;
            }
        } catch (SQLiteException e) {
            ErrorReport report = CrashReporter.getInstance();
            report.start();
            report.setMessage("BOOKADD 1");
            report.setThrowable(e);
            report.send();
            return false;
        } catch (RuntimeException e) {
            ErrorReport report = CrashReporter.getInstance();
            report.start();
            report.setMessage("BOOKADD 2");
            report.setThrowable(e);
            report.send();
            return false;
        } finally {
            // Closed in finally so the cursor is released on the return paths and the catch paths
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates the directory if needed and gives up silently when it still does not exist.
     */
    private static void addFolderBookmark(Context c, File path, int title) {
        if(!path.exists()) {
            path.mkdirs();
        }
        if(!path.exists()) { return; }
        FileStorage storage = ViewerRegistry.forFile(path);
        // acquire is paired with release on both the success path and the FileSystemException
        // path; the FileObject is used for the save after release.
        storage.acquire();
        try {
            FileObject file = storage.getFile(path.getAbsolutePath());
            storage.release();
            // forSystem=true keeps these default entries out of the add analytics.
            BookmarkDb.saveBookmark(c, Bookmark.create(c.getString(title), storage.getIndex(),
                    file.getPath(), file.isDirectory(),  file.getLocation()), true);
        } catch (FileSystemException ex) {
            storage.release();
        }

    }

    private static void addPublicFolderBookmark(Context c, String type, int title) {
        addFolderBookmark(c, Environment.getExternalStoragePublicDirectory(type), title);
    }

    /**
     * Runs only while AppSession reports that no defaults were added. The flag is set afterwards
     * even if some folders could not be created or saved, so those folders are not retried.
     */
    public static void addDefaultBookmarks(Context context) {
        if(!AppSession.isBookmarkAdded()) {
            addPublicFolderBookmark(context, Environment.DIRECTORY_DCIM, R.string.folder_camera);
            addPublicFolderBookmark(context, Environment.DIRECTORY_MOVIES, R.string.folder_movies);
            addPublicFolderBookmark(context, Environment.DIRECTORY_MUSIC, R.string.folder_music);
            // The backups folder lives directly under the primary storage path rather than in a
            // public Environment directory.
            addFolderBookmark(context, new File(LocalManager.getInstance().getPrimaryPath()+"/backups"), R.string.folder_backups);
            AppSession.markBookmarkAdded();
        }
    }

    /**
     * Removes every type-3 row; an SQLiteException is swallowed, so the caller sees no failure.
     */
    public static void clearRecentBookmarks(Context context) {
        try {
            context.getContentResolver().delete(
                    BookmarkProvider.CONTENT_URI,
                    "type=3", null);
        } catch (SQLiteException e) {
            // ignored
        }
    }

    /**
     * Returns the number of type-4 rows deleted, or 0 when the delete failed and was reported.
     */
    public static int clearLastVisited(Context context) {
        try {
            return context.getContentResolver().delete(
                    BookmarkProvider.CONTENT_URI,
                    "type = 4", null);
        }catch(SQLiteException e) {
            ErrorReport report = CrashReporter.getInstance();
            report.setMessage("BOOKLVDEL-SQL:");
            report.setThrowable(e);
            report.send();
        } catch(IllegalArgumentException e){
            ErrorReport report = CrashReporter.getInstance();
            report.setMessage("BOOKLVDEL:");
            report.setDetail(e.getMessage());
            report.send();
        }
        return 0;
    }

    /**
     * display_name is left out when null, so an update through saveBookmark keeps any name already
     * stored in the row instead of clearing it.
     */
    private static ContentValues toContentValues(Bookmark record) {
        ContentValues values = new ContentValues();
        if(record.getDisplayName()!=null)
            values.put("display_name", record.getDisplayName());
        values.put("type", record.getType());
        values.put("location_name", record.getLocation().getKey());
        values.put("location_key", record.getLocationKey());
        values.put("path", record.getPath());
        values.put("file_id", record.getFileId());
        values.put("is_directory", record.isDirectory());
        values.put("timestamp", record.getTimestamp());
        return values;
    }

    public static boolean deleteBookmark(Context context, Bookmark bookmark) {
        int result = 0;
        // With a display name, matching also requires that name, so an identical tuple stored
        // under a different name is not deleted.
        if(bookmark.getDisplayName()!=null) {
            result = context.getContentResolver().delete(
                    BookmarkProvider.CONTENT_URI,
                    "type =? and location_name=? and location_key=? and file_id=? and display_name=?",
                    new String[] { String.valueOf(bookmark.getType()),
                            bookmark.getLocation().getKey(),
                            Integer.toString(bookmark.getLocationKey()),
                            bookmark.getFileId(), bookmark.getDisplayName() });
        } else {
            result = context.getContentResolver().delete(
                    BookmarkProvider.CONTENT_URI,
                    "type =? and location_name=? and location_key=? and file_id=?",
                    new String[] { String.valueOf(bookmark.getType()),
                            bookmark.getLocation().getKey(),
                            Integer.toString(bookmark.getLocationKey()),
                            bookmark.getFileId() });
        }
        // The removal event is sent whether or not any row matched.
        Analytics.AnalyticsEvent event = Analytics.getInstance().createEvent("bookmark", "boomark_remove");
        event.put("loc", bookmark.getLocation().getKey());
        event.send();
        // More than one deleted row means the key tuple was duplicated in the table; this is
        // logged but still counts as success.
        if (result > 1) {
            LOG.severe("More than 1 bookmark deleted : " + result);
        }
        return (result > 0);
    }

    /**
     * True when a row with the bookmark's type, location and file id exists.
     */
    public static boolean isBookmarked(Context context, Bookmark bookmark) {
        // An SQLiteException yields false, and the cursor is closed in finally.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BookmarkProvider.CONTENT_URI,
                    new String[] { "_id" },
                    "type =?  and location_name=? and location_key=? and file_id=?",
                    new String[] { String.valueOf(bookmark.getType()),
                            bookmark.getLocation().getKey(),
                            Integer.toString(bookmark.getLocationKey()),
                            bookmark.getFileId() },
                    null);
            return cursor != null && cursor.moveToFirst();
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean renameBookmark(Context context, long id, String newDispalyName) {
        // An id of 0 is treated as no stored row; the result is true only when exactly one row was
        // renamed.
        if (id == 0) { return false; }
        ContentValues values = new ContentValues();
        values.put("display_name", newDispalyName);
        int result = context.getContentResolver().update(
                BookmarkProvider.CONTENT_URI,
                values, "_id=?",
                new String[] { String.valueOf(id) });
        return result == 1;
    }
}
