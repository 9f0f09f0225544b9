/*
 * Gives one shared access point for bookmark and history storage. It records history entries and
 * loads the bookmark list on background tasks, and it checks bookmark status directly against
 * BookmarkDb. Loading queries BookmarkProvider for rows of type 3, newest first, turns each cursor
 * row into a Bookmark and hands the list to a listener from onPostExecute. Database failures do
 * not propagate: they are reported through CrashReporter, and a full-storage failure during
 * loading also shows a toast.
 */
package com.sollavex.filemanager.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {
    private static BookmarkManager instance;
    private Context context;

    private BookmarkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The instance is created on the first call; later calls return the same instance and ignore
     * their context argument. The stored context is the application context, so the instance does
     * not hold on to the caller's Context.
     */
    public static BookmarkManager getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkManager(context);
        }
        return instance;
    }

    public void addToHistory(Bookmark bookmark) {
        // The bookmark is converted with Bookmark.asRecent before saving, and the call returns
        // without waiting for the write.
        new AddHistoryTask(context, Bookmark.asRecent(bookmark)).execute();
    }

    /**
     * Unlike the other operations, this runs the database check on the calling thread.
     */
    public boolean isBookmarked(Bookmark bookmark) {
        return BookmarkDb.isBookmarked(context, bookmark);
    }

    public interface OnBookmarksLoadedListener {
        void onBookmarksLoaded(List<Bookmark> bookmarks);
    }

    /**
     * The listener is called from onPostExecute and receives an empty list when the query fails.
     */
    public void loadBookmarks(OnBookmarksLoadedListener listener) {
        new LoadBookmarksTask(listener).execute();
    }

    static class AddHistoryTask extends BackgroundTask<Void, Void, Boolean> {
        Context context;
        Bookmark bookmark;
        public AddHistoryTask(Context context, Bookmark bookmark) {
            super(TaskPriority.NORMAL);
            this.context = context;
            this.bookmark = bookmark;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A full database sends a crash report, and other SQLite errors are dropped. The task
            // returns true in every case, so callers cannot tell whether the save happened.
            try {
                BookmarkDb.saveBookmark(context, bookmark, false);
            } catch (SQLiteFullException se) {
                ErrorReport report = CrashReporter.newReport();
                report.setTitle("ADD_HISTORY_ERROR! SQLITEFULL");
                report.send();

            } catch (SQLiteException e) {
                // other database errors are ignored
            }

            return true;
        }
    }

    /**
     * Non-static so that it can use the manager's application context for the query and the toast.
     */
    private class LoadBookmarksTask extends BackgroundTask<Void, Void, List<Bookmark>> {
        private OnBookmarksLoadedListener listener;

        LoadBookmarksTask(OnBookmarksLoadedListener listener) {
            super(TaskPriority.NORMAL);
            this.listener = listener;
        }

        @Override
        protected List<Bookmark> doInBackground(Void... voids) {
            List<Bookmark> results = new ArrayList<>();
            Cursor c = null;
            try {
                c = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION,
                        "type = 3", null, "timestamp desc");
            } catch (SQLiteException | IllegalMonitorStateException | SecurityException e) {
                // The cause is checked too because the full-storage error may arrive wrapped in
                // another exception.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    // tell the user on the main thread that storage is full
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posted to a Handler on the main looper so that the Toast is shown on the
                    // main thread rather than inside doInBackground.
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Every caught exception is reported, whether or not storage was full. Because c
                // stays null, the empty results list is returned.
                ErrorReport report = CrashReporter.newReport();
                report.includeStackTrace();
                report.setTitle("History Load Error");
                report.setDetail(e.getMessage());
                report.send();
            }
            if (c != null) {
                while (c.moveToNext()) {
                    results.add(Bookmark.fromCursor(c));
                }
                c.close();
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<Bookmark> bookmarks) {
            // A null listener is allowed, in which case the loaded list is discarded.
            if (listener != null) {
                listener.onBookmarksLoaded(bookmarks);
            }
        }
    }
}
