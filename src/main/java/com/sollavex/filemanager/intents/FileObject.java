package com.sollavex.filemanager.intents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import androidx.appcompat.content.res.AppCompatResources;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.CacheFiles;
import com.sollavex.filemanager.error.FileSystemException;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * One entry (file or folder) of a file system. The subclass answers the attributes; the file
 * system it came from answers everything about its location. Child counts use -1 for "not counted
 * yet", -2 for "not a directory / cannot count" and -3 for "stale, count again".
 */
public abstract class FileObject implements Comparable<FileObject> {

    private final AbstractFileSystem fileSystem;
    private int childCount = -1;

    public FileObject(AbstractFileSystem fs) {
        this.fileSystem = fs;
    }

    // ---- attributes every entry answers ----

    public abstract String getName();

    /** The full path inside its file system, starting with "/". */
    public abstract String getPath();

    public abstract String getParentPath();

    public abstract boolean isDirectory();

    public abstract boolean isHidden();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean exists();

    public abstract boolean isSymbolicLink();

    public abstract long getSize();

    public abstract long getLastModified();

    /** Counts the children (stores the count); -2 for a non-directory. */
    public abstract int countChildren(boolean showHidden);

    public abstract String getMimeType();

    /** An id unique inside the file system; the path unless the backend has ids. */
    public String getId() {
        return getPath();
    }

    @Override
    public int compareTo(FileObject another) {
        if (another == null) {
            return -1;
        }
        return getPath().compareTo(another.getPath());
    }

    // ---- location ----

    public AbstractFileSystem getFileSystem() {
        return fileSystem;
    }

    public Context getContext() {
        return fileSystem.getContext();
    }

    public StorageLocation getLocation() {
        return fileSystem.getLocation();
    }

    public int getIndex() {
        return fileSystem.getIndex();
    }

    /** The storage root (volume) the entry lives on. */
    public StorageRoot getStorageRoot() {
        return fileSystem.getRoot();
    }

    /** The path on the local disk: the path itself unless a subclass knows better. */
    public String getAbsolutePath() {
        return getPath();
    }

    /**
     * The entry as a java.io.File: the file itself for local entries, otherwise the place where
     * its local copy is cached.
     */
    public File toFile() {
        return new File(CacheFiles.getTaskDir(getContext(), this), getName());
    }

    /** Its parent folder, from the same file system. */
    public FileObject getParent() throws FileSystemException {
        return fileSystem.getFile(getParentPath());
    }

    /** `<location key>://<index><path>`, the form ResourceUri parses. */
    public String getLocationUri() {
        return FileUtils.toLocationUri(fileSystem.getRoot(), getPath());
    }

    /** A key unique over all locations (used for caches, tags and statistics). */
    public String getKey() {
        return getLocationUri();
    }

    public boolean isReadOnly() {
        return fileSystem.isReadOnly();
    }

    // ---- type ----

    /** Lower-case extension of the name, or null. */
    public String getExtension() {
        return PathUtils.getLowerCaseExtensionQuiet(getName());
    }

    public Category getCategory() {
        return FileTypes.getFileType(getExtension());
    }

    // ---- child count ----

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int count) {
        this.childCount = count;
    }

    /** The cached count for directories, -2 for files; used by subclasses without a count. */
    public int getDefaultChildCount() {
        if (!isDirectory()) {
            return -2;
        }
        return childCount;
    }

    // ---- display ----

    /** The path as shown to the user, relative to its storage root. */
    public String getDisplayPath() {
        return PathUtils.getDisplayPath(this);
    }

    /** For files the size, for folders the child count ("" while it is not known). */
    public String getSizeText(boolean showHidden) {
        Context context = getContext();
        if (!isDirectory()) {
            return FileUtils.formatFileSize(context, getSize());
        }
        int count = getChildCount();
        if (count < 0) {
            return "";
        }
        return context.getResources().getQuantityString(R.plurals.item_count, count, count);
    }

    /** Date and time of the last change. */
    public String getDateSummary() {
        return DateUtils.formatDateTime(getContext(), getLastModified(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** Date of the last change followed by the size text. */
    public String getInfoSummary() {
        String size = getSizeText(false);
        if (size.isEmpty()) {
            return getDateSummary();
        }
        return getDateSummary() + "  " + size;
    }

    /** The day of the last change, for date group headers. */
    public String getSectionLabel() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(getLastModified()));
    }

    /** Extra detail line of the list; subclasses with media info override it. */
    public String getMetaInfo() {
        return getDefaultMetaInfo();
    }

    public String getDefaultMetaInfo() {
        if (isDirectory()) {
            return "";
        }
        return FileUtils.formatFileSize(getContext(), getSize());
    }

    /** A remote preview address, when the backend has one. */
    public String getPreviewUrl(boolean thumbnail) {
        return null;
    }

    public int getIconResId() {
        if (isDirectory()) {
            return R.drawable.icon_folder_full;
        }
        return FileTypes.getIconResource(getName(), true);
    }

    /** The type icon; listMode picks the small variant. */
    public Drawable getIcon(Context context, boolean listMode) {
        if (isDirectory()) {
            return AppCompatResources.getDrawable(context,
                    listMode ? R.drawable.icon_folder_full_s : R.drawable.icon_folder_full);
        }
        return FileTypes.getIconDrawable(context, getName(), !listMode);
    }

    @Override
    public String toString() {
        return getLocationUri();
    }
}
