/*
 * Serves one SQLite table of bookmark rows through a content provider. A UriMatcher sorts each uri
 * into the whole table or one row. buildSelection and buildArgs turn a row uri into the caller's
 * selection plus an "_id=?" term whose value is the uri's last segment, so query, update and
 * delete share one path. Writes that change something notify observers of the uri, and query
 * registers its cursor on the uri it was asked for so it hears those notices.
 */
package com.sollavex.filemanager.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores bookmark rows (favourites, recents and legacy last-visited entries) in SQLite. One table;
 * CONTENT_URI addresses all rows, CONTENT_URI/<id> one row.
 */
public class BookmarkProvider extends ContentProvider {

    public static final String AUTHORITY = "com.sollavex.filemanager.bookmark";
    /**
     * insert answers with this uri plus the new row id; the row form matches the "bookmarks/#"
     * pattern below.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

    static final String TABLE = "bookmarks";

    /**
     * Used when a query passes no projection. Bookmark.fromCursor reads each of these columns by
     * name with getColumnIndexOrThrow, so a cursor from a narrower projection cannot be read by
     * it.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", "display_name", "type", "location_name", "location_key", "path", "file_id",
            "is_directory", "timestamp"
    };

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;
    /**
     * With NO_MATCH, match() gives -1 for any other uri; buildSelection throws on that and getType
     * answers null.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        // "#" matches only a numeric segment, so a uri such as bookmarks/abc falls to NO_MATCH.
        matcher.addURI(AUTHORITY, "bookmarks/#", BOOKMARK_ID);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "display_name TEXT, "
                    + "type INTEGER NOT NULL DEFAULT 0, "
                    + "location_name TEXT, "
                    + "location_key INTEGER NOT NULL DEFAULT 0, "
                    + "path TEXT, "
                    + "file_id TEXT, "
                    + "is_directory INTEGER NOT NULL DEFAULT 0, "
                    + "timestamp INTEGER NOT NULL DEFAULT 0)");
            // The index on (type, timestamp) lets SQLite answer a selection on type ordered by
            // timestamp from the index.
            db.execSQL("CREATE INDEX bookmarks_type ON " + TABLE + " (type, timestamp)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; SQLiteOpenHelper opens or creates bookmarks.db on the
        // first getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * For CONTENT_URI/<id> the id is added to the caller's selection as a parameter.
     */
    private String buildSelection(Uri uri, String selection) {
        switch (matcher.match(uri)) {
            case BOOKMARKS:
                return selection;
            case BOOKMARK_ID:
                // Example: selection "type=?" with uri bookmarks/7 becomes "(type=?) AND _id=?".
                // The parentheses keep an OR in the caller's selection from swallowing the id
                // term.
                String byId = "_id=?";
                return selection == null || selection.length() == 0 ? byId
                        : "(" + selection + ") AND " + byId;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    private String[] buildArgs(Uri uri, String[] selectionArgs) {
        // Must agree with buildSelection: the id placeholder is the last one there, so the id
        // value goes last here. Example: args {"3"} with uri bookmarks/7 give {"3", "7"}.
        if (matcher.match(uri) != BOOKMARK_ID) {
            return selectionArgs;
        }
        // The matcher has already checked that this segment is numeric.
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[] { id };
        }
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = id;
        return args;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An unknown uri throws IllegalArgumentException here, before any database call.
        String where = buildSelection(uri, selection);
        Cursor c = helper.getReadableDatabase().query(TABLE,
                projection != null ? projection : PROJECTION, where, buildArgs(uri, selectionArgs),
                null, null, sortOrder);
        Context context = getContext();
        if (context != null) {
            // The cursor is tied to the queried uri so a later notifyChange on it tells the
            // cursor's observers to re-query.
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case BOOKMARKS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".bookmarks";
            case BOOKMARK_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".bookmarks";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are only inserted through the table uri; a row uri or any other uri throws.
        if (matcher.match(uri) != BOOKMARKS) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which is answered with null instead of a
        // row uri.
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
        notifyChange(row);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The writable database is opened before buildSelection runs, so an unknown uri opens the
        // database and then throws IllegalArgumentException.
        int count = helper.getWritableDatabase().delete(TABLE, buildSelection(uri, selection),
                buildArgs(uri, selectionArgs));
        // No notice when no row matched, so observers are not woken for a delete that changed
        // nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, buildSelection(uri, selection),
                buildArgs(uri, selectionArgs));
        // As in delete, observers are only told when at least one row changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
