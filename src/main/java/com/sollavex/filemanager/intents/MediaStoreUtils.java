/*
 * Looks up MediaStore records: a row's file path, the content URI for a file path, and the paths
 * under a folder whose names contain a query. Each lookup catches all exceptions and falls back to
 * null or to the results gathered so far.
 */
package com.sollavex.filemanager.intents;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.sollavex.filemanager.storage.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtils {

    /**
     * Reads the DATA column of the first row at uri. A missing row, a null cursor or any exception
     * gives null.
     */
    public static String queryDataPath(Context context, Uri uri) {
        String path = null;
        try {
            final Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.DATA,
                    },
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Index 1 is DATA, the second column of the projection.
                        path = cursor.getString(1);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * Maps path to a URI in the external video, image or audio collection, chosen by extension, by
     * matching DATA exactly. Other categories, unknown extensions or no matching row give null.
     */
    public static Uri getContentUri(Context context, String path) {
        Uri contentUri = null;
        Category type = FileTypes.getFileType(PathUtils.getLowerCaseExtensionQuiet(path));
        if (type == null)
            return null;

        if (AppSettings.isScopedStorage())
            AppSettings.checkMinVersion(Build.VERSION_CODES.R, Build.VERSION_CODES.P);

        switch (type) {
            case VIDEO:
                contentUri = MediaStore.Video.Media.getContentUri("external");
                break;
            case IMAGE:
                contentUri = MediaStore.Images.Media.getContentUri("external");
                break;
            case AUDIO:
                contentUri = MediaStore.Audio.Media.getContentUri("external");
                break;
            default:
                return null;
        }
        try {
            final Cursor cursor = context.getContentResolver().query(contentUri,
                    new String[]{
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.DATA,
                    },
                    MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
            if (cursor != null) {
                // -1 means no row was found, so only a real id is appended. For id 42 the result
                // is the collection URI followed by /42.
                long id = -1;
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
                if (id != -1)
                    return ContentUris.withAppendedId(contentUri, id);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns DATA paths whose display name contains id and whose path starts with dir's path, in
     * ascending path order. dir itself is left out.
     */
    public static List<String> queryMatchingPaths(Context context, FileObject dir, String id) {
        List<String> items = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String dirPath = dir.getPath();
            Uri uri = MediaStore.Files.getContentUri("external");
            cursor = context.getContentResolver().query(uri,
                    new String[]{
                            MediaStore.MediaColumns.DATA,
                    },
                    MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?1 AND " + MediaStore.MediaColumns.DATA + " LIKE ?2",
                    new String[]{"%" + id + "%", dirPath + "%"}, MediaStore.MediaColumns.DATA + " asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String p = cursor.getString(0);
                    // A null DATA value is kept in the list; only a path exactly equal to dirPath
                    // is dropped.
                    if (p == null || !p.equals(dirPath))
                        items.add(p);
                }
            }
        } catch (Exception e) {
            // On error the paths read before the failure are returned, and finally still closes
            // the cursor.
            return items;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }
}
