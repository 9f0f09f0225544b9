/*
 * Backs a list view with the type-2 bookmark rows read from the bookmark content provider. The
 * constructor starts a LoadBookmarksTask. Its doInBackground queries the rows and builds a fresh
 * list, and its onPostExecute swaps that list into the bookmarks field and calls
 * notifyDataSetChanged. getCount, getItem and getView then read that field. reload() runs the same
 * load again, so the list is replaced as a whole rather than patched.
 */
package com.sollavex.filemanager.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter2 extends BaseAdapter {

    private Context context;
    /**
     * Replaced, never mutated, by LoadBookmarksTask.onPostExecute; it starts empty, so getCount
     * returns 0 until the first load completes.
     */
    private List<Bookmark> bookmarks;

    public BookmarkAdapter2(Context context) {
        super();
        this.context = context;
        bookmarks = new ArrayList<Bookmark>();
        reload();
    }

    public void reload() {
        new LoadBookmarksTask().execute();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int pos) {
        return bookmarks.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids are not stable across reloads that change the row
        // order.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bookmark entry = (Bookmark) getItem(position);
        View row;
        // A recycled row keeps the visibility set for its previous entry, which is why every
        // branch below sets visibility explicitly both ways.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.nav_bookmarklist_item, null);
        }
        else {
            row = convertView;
        }

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        ImageView subicon = (ImageView) row.findViewById(R.id.subicon);
        icon.setImageDrawable(entry.getIcon(context));
        // Main-storage entries show no location badge; other locations show the small icon for
        // their StorageLocation.
        if(entry.getLocation()==StorageLocation.MAINSTORAGE) {
            subicon.setVisibility(View.GONE);
        } else {
            subicon.setVisibility(View.VISIBLE);
            subicon.setImageResource(LocationIcons.getSmallIconRes(entry.getLocation(), null));
        }

        ((TextView) row.findViewById(R.id.filename)).setText(entry.getDisplayName());

        String locationName = StorageLocation.getSummary(context, entry.getRoot());
        String customName = StorageLocation.getDisplayName(context, entry.getRoot());
        TextView location = ((TextView)row.findViewById(R.id.location));
        // The summary text is set in both branches but is only visible for storage other than main
        // storage.
        if(entry.getLocation()==StorageLocation.MAINSTORAGE) {
            location.setText(locationName);
            location.setVisibility(View.GONE);
        } else {
            location.setText(locationName);
            location.setVisibility(View.VISIBLE);
        }
        // A custom display name for the root appears in parentheses, so a root named Work shows
        // (Work); a null name hides the view.
        if (customName != null) {
            ((TextView)row.findViewById(R.id.secondary_name)).setText("("+customName+")");
            row.findViewById(R.id.secondary_name).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.secondary_name).setVisibility(View.GONE);
        }

        return row;
    }

    class LoadBookmarksTask extends BackgroundTask<Void, Void, List<Bookmark>> {

        LoadBookmarksTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected List<Bookmark> doInBackground(Void... params) {
            // This local list shadows the adapter field; the field itself is only replaced in
            // onPostExecute.
            List<Bookmark> bookmarks = new ArrayList<Bookmark>();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(BookmarkProvider.CONTENT_URI,
                                BookmarkProvider.PROJECTION, "type = 2", null, null);
            } catch (SQLiteException e) {
                // A full disk may surface directly or wrapped as the cause; the toast is posted
                // through a main-looper Handler so it is created on the UI thread.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();

                        }
                    });
                }
                ErrorReport report = CrashReporter.getInstance();
                report.start();
                report.setMessage("Favorite Load Error");
                report.setDetail(e.getMessage());
                report.send();
            } catch (SecurityException e) {
                ErrorReport report = CrashReporter.getInstance();
                report.setMessage("Favorite Load Security Error");
                report.setDetail(e.getMessage());
                report.send();
            }
            // If the query threw or returned null, cursor stays null and an empty list is
            // returned, which clears the adapter in onPostExecute.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Bookmark bookmark = Bookmark.fromCursor(cursor);
                    // A non-null display_name column overrides whatever name fromCursor produced.
                    if(!cursor.isNull(cursor.getColumnIndex("display_name"))) {
                        bookmark.setDisplayName(cursor.getString(
                                cursor.getColumnIndex("display_name")));
                    }
                    bookmarks.add(bookmark);
                }
                cursor.close();
            }
            return bookmarks;
        }

        @Override
        protected void onPostExecute(List<Bookmark> result) {
            // Assigns the outer field (there is no local here) and tells attached views to redraw.
            bookmarks = result;
            notifyDataSetChanged();
        }
    }
}
