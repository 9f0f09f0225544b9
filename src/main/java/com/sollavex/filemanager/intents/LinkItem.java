package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;

/**
 * A recycled item as the recycle bin lists it. It stands on its index file
 * ("F_time_size_i" or "D_time_size_i" in the bin folder), whose lines give the original path and
 * the path the data was moved to. Name, type and MIME type are those of the original; size and
 * time come from the index name.
 */
public class LinkItem extends LocalFileInfo {

    private final String originalPath;
    private final String recycledPath;
    private final boolean recycledLink;
    private final boolean directory;
    private final long recycledSize;
    private final long recycledTime;

    /**
     * Reads the index. root is the storage root the bin belongs to; null takes the index's own.
     * Throws FileSystemException("Invalid RecycleBin Index ...") when the index cannot be used.
     */
    public LinkItem(RecycleBinFileSystem fs, LocalFileInfo index, StorageRoot root, boolean recycledLink)
            throws FileSystemException {
        super(fs, index.getFileObject(), root != null ? root : index.getStorageRoot());
        this.recycledLink = recycledLink;

        String[] parts = index.getName().split("_");
        if (parts.length < 4) {
            throw new FileSystemException("Invalid RecycleBin Index name : " + index.getName());
        }
        this.directory = "D".equals(parts[0]);
        try {
            this.recycledTime = Long.parseLong(parts[1]);
            this.recycledSize = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            throw new FileSystemException("Invalid RecycleBin Index name : " + index.getName());
        }

        RecycleBinFileSystem.IndexEntry entry = RecycleBinFileSystem.readIndex(index, getStorageRoot());
        if (!entry.isValid()) {
            throw new FileSystemException("Invalid RecycleBin Index : " + index.getPath());
        }
        this.originalPath = entry.name;
        this.recycledPath = entry.path;
    }

    /** Where the item was before it was recycled. */
    public String getOriginalPath() {
        return originalPath;
    }

    /** Where its data lies now. */
    public String getRecycledPath() {
        return recycledPath;
    }

    /** The index file describing it. */
    public String getIndexPath() {
        return getPath();
    }

    public boolean isRecycledLink() {
        return recycledLink;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(originalPath);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public long getSize() {
        return recycledSize;
    }

    /** When it was recycled. */
    @Override
    public long getLastModified() {
        return recycledTime;
    }

    @Override
    public int countChildren(boolean showHidden) {
        setChildCount(-2);
        return -2;
    }

    @Override
    public String getMimeType() {
        return FileUtils.getRecycledMimeType(this);
    }

    @Override
    public String getExtension() {
        return PathUtils.getLowerCaseExtensionQuiet(originalPath);
    }
}
