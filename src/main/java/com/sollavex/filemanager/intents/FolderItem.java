package com.sollavex.filemanager.intents;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sollavex.filemanager.error.FileSystemException;

/**
 * An entry of a granted document tree (DocumentTreeFileSystem). Its path is relative to the tree
 * root ("/" is the root). Built from a provider row it knows its document id and attributes; built
 * from a path alone it is an entry the provider does not have (yet).
 */
public class FolderItem extends FileObject {

    private final DocumentTreeFileSystem fs;
    private final String path;
    private final String documentId;
    private final String displayName;
    private final String mimeType;
    private final long size;
    private final long lastModified;
    private final int flags;
    private final boolean exists;

    /** An entry from a provider row whose parent is parentPath. */
    public FolderItem(DocumentTreeFileSystem fs, String parentPath, Cursor cursor) {
        super(fs);
        this.fs = fs;
        DocumentInfo info = new DocumentInfo(cursor);
        this.documentId = info.documentId;
        String name = info.displayName == null ? "" : info.displayName.replace('/', '_');
        this.displayName = name;
        this.path = PathUtils.resolveChildPath(parentPath == null ? "/" : parentPath, name);
        this.mimeType = info.mimeType;
        this.size = info.size;
        this.lastModified = info.lastModified;
        this.flags = info.flags;
        this.exists = true;
        fs.rememberDocumentId(this.path, documentId);
    }

    /** An entry the provider has no row for. */
    public FolderItem(DocumentTreeFileSystem fs, String path) {
        super(fs);
        this.fs = fs;
        this.path = path;
        this.documentId = null;
        this.displayName = PathUtils.getFileName(path);
        this.mimeType = null;
        this.size = 0;
        this.lastModified = 0;
        this.flags = 0;
        this.exists = "/".equals(path);
    }

    /** The provider's id of the document, null when it does not exist. */
    public String getDocumentId() {
        return documentId;
    }

    /** The document's content uri (looked up when the entry was built from a path). */
    public Uri getDocumentUri() throws FileSystemException {
        if (documentId != null) {
            return android.provider.DocumentsContract.buildDocumentUriUsingTree(fs.getTreeUri(), documentId);
        }
        return SafUtils.buildDocumentUri(fs, path);
    }

    public ParcelFileDescriptor openFileDescriptor(String mode) throws FileSystemException {
        return SafUtils.openDescriptor(fs.getContext(), getDocumentUri(), mode);
    }

    @Override
    public String getName() {
        if ("/".equals(path)) {
            return "";
        }
        return displayName;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        if (documentId == null) {
            return "/".equals(path);
        }
        return android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    @Override
    public boolean canRead() {
        return exists;
    }

    @Override
    public boolean canWrite() {
        return DocumentInfo.checkWritable(mimeType, flags);
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public int countChildren(boolean showHidden) {
        if (!isDirectory()) {
            setChildCount(-2);
            return -2;
        }
        if (getChildCount() < 0) {
            try {
                int count = 0;
                for (FileObject child : fs.listFiles(this)) {
                    if (showHidden || !child.isHidden()) {
                        count++;
                    }
                }
                setChildCount(count);
            } catch (FileSystemException e) {
                setChildCount(-2);
            }
        }
        return getChildCount();
    }

    @Override
    public String getMimeType() {
        if (isDirectory()) {
            return "application/x-directory";
        }
        if (mimeType != null && !FileUtils.isUnknownMime(mimeType)) {
            return mimeType;
        }
        return FileUtils.resolveMime(this, "application/octet-stream");
    }

    @Override
    public String getId() {
        return documentId != null ? documentId : path;
    }
}
