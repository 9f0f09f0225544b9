package com.sollavex.filemanager.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StorageRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * One place to go back to: a storage location with its volume index and a path in it. The same
 * record is a database row of BookmarkProvider (type 2 favourite, 3 recent, 4 legacy last
 * visited) and an entry of the in-memory last-visited list, which is kept as JSON.
 * A timestamp of -5 marks a pinned entry.
 */
public class Bookmark {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_FAVORITE = 2;
    public static final int TYPE_RECENT = 3;
    public static final int TYPE_LAST_VISITED = 4;

    private long id;
    private String displayName;
    private int type;
    private StorageLocation location;
    private int locationKey;
    private String path;
    private String fileId;
    private boolean directory;
    private long timestamp;

    public Bookmark() {
    }

    Bookmark(String displayName, int type, StorageLocation location, int locationKey, String path,
            String fileId, boolean directory, long timestamp) {
        this.displayName = displayName;
        this.type = type;
        this.location = location;
        this.locationKey = locationKey;
        this.path = path;
        this.fileId = fileId;
        this.directory = directory;
        this.timestamp = timestamp;
    }

    /**
     * A favourite for a file or folder of the storage with the given location and volume index.
     */
    public static Bookmark create(String displayName, int locationKey, String path,
            boolean directory, StorageLocation location) {
        return new Bookmark(displayName, TYPE_FAVORITE, location, locationKey, path, path,
                directory, System.currentTimeMillis());
    }

    /**
     * A folder given as a location uri, "<location key>://<index>/<path>".
     */
    public static Bookmark create(Context context, Uri uri) {
        ResourceUri resource = ResourceUri.parse(uri);
        String path = resource.getPath();
        return new Bookmark(PathUtils.getFileName(path), TYPE_NONE, resource.getResolver(),
                resource.getIndex(), path, path, true, System.currentTimeMillis());
    }

    /**
     * The root of a location on the volume with the given index.
     */
    public static Bookmark forLocation(Context context, StorageLocation location, int locationKey) {
        return forRoot(context, StorageRoot.of(location, locationKey));
    }

    public static Bookmark fromLocation(Context context, StorageLocation location) {
        return forLocation(context, location, 0);
    }

    public static Bookmark forRoot(Context context, StorageRoot root) {
        String path = root.getRootPath();
        if (path == null) {
            path = root.getLocation().getRootPath();
        }
        return new Bookmark(root.getLabel(context), TYPE_NONE, root.getLocation(),
                root.getIndex(), path, path, true, System.currentTimeMillis());
    }

    /**
     * The same place as a recent entry (type 3, the history list), visited now.
     */
    public static Bookmark asRecent(Bookmark other) {
        return new Bookmark(other.displayName, TYPE_RECENT, other.location, other.locationKey,
                other.path, other.fileId, other.directory, System.currentTimeMillis());
    }

    public static Bookmark copy(Bookmark other) {
        Bookmark b = new Bookmark(other.displayName, other.type, other.location, other.locationKey,
                other.path, other.fileId, other.directory, other.timestamp);
        b.id = other.id;
        return b;
    }

    /**
     * Reads a row of BookmarkProvider.PROJECTION. A row whose location key is unknown gets the
     * LAST location.
     */
    public static Bookmark fromCursor(Cursor c) {
        Bookmark b = new Bookmark();
        b.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        int nameIndex = c.getColumnIndexOrThrow("display_name");
        b.displayName = c.isNull(nameIndex) ? null : c.getString(nameIndex);
        b.type = c.getInt(c.getColumnIndexOrThrow("type"));
        b.location = StorageLocation.findByKey(c.getString(c.getColumnIndexOrThrow("location_name")));
        if (b.location == null) {
            b.location = StorageLocation.LAST;
        }
        b.locationKey = c.getInt(c.getColumnIndexOrThrow("location_key"));
        b.path = c.getString(c.getColumnIndexOrThrow("path"));
        b.fileId = c.getString(c.getColumnIndexOrThrow("file_id"));
        b.directory = c.getInt(c.getColumnIndexOrThrow("is_directory")) != 0;
        b.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
        if (b.displayName == null && b.path != null) {
            b.displayName = PathUtils.getFileName(b.path);
        }
        return b;
    }

    /**
     * Returns null when the text is not a JSON list of bookmarks.
     */
    public static List<Bookmark> fromJson(String json) {
        try {
            List<Bookmark> list = new Gson().fromJson(json, new TypeToken<ArrayList<Bookmark>>() {}.getType());
            if (list == null) return null;
            List<Bookmark> result = new ArrayList<>();
            for (Bookmark b : list) {
                if (b != null && b.location != null) {
                    result.add(b);
                }
            }
            return result;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(List<Bookmark> bookmarks) {
        return new Gson().toJson(new ArrayList<>(bookmarks));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public StorageLocation getLocation() {
        return location;
    }

    public int getLocationKey() {
        return locationKey;
    }

    public StorageRoot getRoot() {
        return StorageRoot.of(location, locationKey);
    }

    public String getFileId() {
        return fileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isStarred() {
        return type == TYPE_FAVORITE;
    }

    /**
     * Location, volume index and path as one key; null when the bookmark has no path.
     */
    public String getIdentifier() {
        if (path == null) return null;
        return location.getKey() + "://" + locationKey + path;
    }

    public boolean matchesStorage(StorageLocation location, int locationKey) {
        return this.location == location && this.locationKey == locationKey;
    }

    public boolean matchesBookmark(Bookmark other) {
        if (other == null || !matchesStorage(other.location, other.locationKey)) {
            return false;
        }
        return path == null ? other.path == null : path.equals(other.path);
    }

    /**
     * The location's icon for a storage root, a folder icon for a folder, else the icon of the
     * file's type.
     */
    public Drawable getIcon(Context context) {
        String rootPath = getRoot().getRootPath();
        if (path == null || path.equals(rootPath) || "/".equals(path)) {
            return LocationIcons.getLocationDrawable(context, location, false);
        }
        if (directory) {
            return LocationIcons.getFileIcon(context, null, true, false);
        }
        return ContextCompat.getDrawable(context, FileTypes.getIconResource(PathUtils.getFileName(path), false));
    }
}
