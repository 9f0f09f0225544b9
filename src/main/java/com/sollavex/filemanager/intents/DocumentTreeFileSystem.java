/*
 * Exposes a storage root through the Storage Access Framework, addressing files by paths relative
 * to the granted tree, with "/" as the tree root. connect() checks the app setting and a persisted
 * tree grant, stores the tree uri and raises the access flag. isAccessGranted, isConnected and
 * openThumbnail read that flag. Listing, writing, moving, deleting and opening streams are handed
 * to SafUtils with this instance or its context. A path-to-document-id cache is read and filled
 * through the package-level id methods and is emptied when connect() finds a different tree uri.
 * Thumbnails are built from a read-only descriptor for image, video and audio files.
 */
package com.sollavex.filemanager.intents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * DocumentTree는 Android 5.0 (Lollipop) 이상에서 제공되는 기능으로, SAF(Storage Access Framework) 사용하여 외부 저장소의 파일 및 디렉토리에 접근 관련한 처리를 담당
 * */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeFileSystem extends AbstractFileSystem {

    @Override
    public boolean isVirtual(){
        return false;
    }

    @Override
    public int compareNames(String fileName1, String fileName2) {
        return -1;
    }

    /**
     * Null until a successful connect(); while null, getAuthority falls back to the storage
     * location.
     */
    private Uri treeUri;
    /**
     * Set by a successful connect() and cleared by a failed one or by revokeAccess();
     * isAccessGranted and isConnected both return it.
     */
    private AtomicBoolean accessGranted = new AtomicBoolean(false);
    /**
     * Maps a path relative to the tree root to its document id. A concurrent map lets
     * forgetDocumentIds remove entries through its iterator while other threads add entries,
     * without a ConcurrentModificationException.
     */
    private final Map<String, String> documentIds = new ConcurrentHashMap<String, String>();

    /**
     * The AutoCloseInputStream owns the descriptor, so the caller closes only the returned stream,
     * and that also closes the descriptor.
     */
    private InputStream openFileInputStream(String path) throws IOException, FileSystemException {
        ParcelFileDescriptor pfd = openFileDescriptor(path);
        FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        return fis;
    }

    /**
     * Opens in "r" mode, so descriptors from here are only ever used for reading.
     */
    private ParcelFileDescriptor openFileDescriptor(String normalizedPath) throws IOException, FileSystemException {
        Uri uri = SafUtils.buildDocumentUri(this, normalizedPath);
        return SafUtils.openDescriptor(getContext(), uri, "r");
    }

    @Override
    public FileMetadata createFileMetadata() throws FileSystemException {
        return SafUtils.createMetadata(getContext(), getAuthority(), treeUri);
    }

    public OutputStream openOutputStream(String path, boolean append) throws
            IOException {
        // A failed lookup is rethrown as an IOException, so callers of this method handle a single
        // exception type.
        try {
            FileObject info = getFile(path);
            return SafUtils.openDocumentOutput(this, info, append);
        } catch (FileSystemException e) {
            throw new IOException(e);
        }
    }


    public Uri getTreeUri() {
        return treeUri;
    }

    /**
     * The provider of the granted tree; before a grant, the provider its location is served by
     * (removable volumes), or null.
     */
    public String getAuthority() {
        // Once a tree is granted, its own provider answers. Before that, only the SD card and USB
        // document locations map to the external storage provider.
        if (treeUri != null) {
            return treeUri.getAuthority();
        }
        StorageLocation location = getLocation();
        if (location == StorageLocation.SDCARD_DOCUMENT || location == StorageLocation.USBDOCUMENT) {
            return SafUtils.EXTERNAL_STORAGE_AUTHORITY;
        }
        return null;
    }

    /** The document id known for path (relative to the tree root), or null. */
    String getDocumentId(String path) {
        return documentIds.get(path);
    }

    void rememberDocumentId(String path, String documentId) {
        // Null keys or values are dropped here, because ConcurrentHashMap throws on nulls.
        if (path != null && documentId != null) {
            documentIds.put(path, documentId);
        }
    }

    /** Forgets the ids of path and everything below it (after a delete, rename or move). */
    void forgetDocumentIds(String path) {
        // Every key is scanned. Forgetting "/a" removes "/a" and "/a/b" but keeps "/ab", because
        // isSubdirectory needs a separator right after the prefix. Equal paths are matched
        // separately since isSubdirectory returns false for them.
        Iterator<String> it = documentIds.keySet().iterator();
        while (it.hasNext()) {
            String known = it.next();
            if (known.equals(path) || PathUtils.isSubdirectory(path, known)) {
                it.remove();
            }
        }
    }

    @Override
    public boolean isAccessGranted() {
        return accessGranted.get();
    }

    /** Connected once connect() found the granted tree. */
    @Override
    public boolean isConnected() {
        return accessGranted.get();
    }

    @Override
    public void revokeAccess(){
        // Only ever lowers the flag; a later connect() can raise it again.
        accessGranted.compareAndSet(true,false);
    }

    @Override
    void search(FileObject parent, String name, boolean isDirectory, ListActionListener listener, CancelSignal cs) throws FileSystemException {
        searchRecursive(parent, name, isDirectory, listener, cs);
    }

    @Override
    public boolean supportsDocumentTree() {
        return true;
    }

    @Override
    public void copyFile(FileObject src, FileObject dest, CancelSignal cs, ProgressListener pu) throws FileSystemException, PlainException {
        // The source is read as a stream and written with its mime type, size and modification
        // time. With append false, the destination is written from its start.
        StreamSource in = createSource(src);

        writeFile(dest, in, src.getMimeType(), src.getSize(), src.getLastModified(), false, cs, pu);

    }

    @Override
    public void connect(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {

        // onStart fires before any check, so every callback sees onStart followed by exactly one
        // onResult.
        if(callback != null){
            callback.onStart();
        }

        // Access needs both the setting and a persisted grant for this root. Only then is
        // treeUri replaced.
        if (AppSettings.isDocumentTreeSupported() && SafUtils.isTreeGranted(getContext(), getRoot())) {

            // String.valueOf turns a null treeUri into "null", so the first connect also clears
            // the cache. A different uri means the cached ids belong to another tree.
            String uriString = SafUtils.getTreeUriString(getContext(), getRoot());
            if (!uriString.equals(String.valueOf(treeUri))) {
                documentIds.clear();
            }
            treeUri = Uri.parse(uriString);
            accessGranted.compareAndSet(false, true);
            if(callback != null){
                callback.onResult(true, null);
            }
        } else {
            // Losing the grant lowers the flag but leaves treeUri as it was.
            accessGranted.compareAndSet(true,false);
            if(callback!=null){
                callback.onResult(false, null);
            }
        }
    }

    @Override
    public boolean canEditFile(FileObject fi) {
        if (AppSettings.isWriteAllowed()) {
            return true;
        }
        return false;
    }


    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal s, ProgressListener pu) throws FileSystemException {
        // The destination must describe a file, not a directory.
        Preconditions.assertFalse(dst.isDirectory());
        FileObject srcInfo = src;
        FileObject dstInfo = dst;
        Context context = getContext();
        // A move inside one folder (a rename) takes the across-paths move and stops there.
        // Otherwise a same-volume move needs write permission, and every other case takes the
        // fallback.
        if (src.getParentPath().equals(dst.getParentPath())) {
            SafUtils.renameDocument(context, srcInfo, dstInfo, s, pu);
            return;
        }
        // Needs both the write setting and source and destination on the same volume. Otherwise
        // the fallback receives this file system rather than a context.
        if (AppSettings.isWriteAllowed() && FileUtils.isSameVolume(src, dst)) {
            SafUtils.moveDocument(context, srcInfo, dstInfo, s, pu);
        } else {
            SafUtils.moveDocumentFallback(this, srcInfo, dstInfo, s, pu);
        }

    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        // The listing comes straight from SafUtils; this class adds nothing to the returned list.
        List<FileObject> list = SafUtils.listChildren(this, dir);
        return list;
    }

    /**
     * The callers should perform the close of stream in prescribed rules.
     *
     * @param path : relative path
     * @return part of stream, or null
     */
    @Override
    public InputStream openThumbnail(String rootPath, String path) {
        // Without a grant no stream is opened and the caller gets null.
        if (!isAccessGranted()) {
            return null;
        }

        // The quiet variant is used because path holds several segments; getLowerCaseExtension
        // would report or assert on it.
        String ext = PathUtils.getLowerCaseExtensionQuiet(path);

        Category t = FileTypes.getFileType(ext);
        if(Category.IMAGE == t){
            try {
                // For images the raw file is the thumbnail source; any failure is printed and the
                // method falls through to null.
                InputStream in = openFileInputStream(path);
                return in;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(Category.VIDEO == t) {
            Bitmap bitmap = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = openFileDescriptor(path);
                FileDescriptor fd = pfd.getFileDescriptor();
                // The frame is requested at 512 from the open descriptor. The descriptor is closed
                // in finally because the bitmap no longer needs it.
                bitmap = DisplayUtils.createVideoThumbnail(getContext(), null, fd, null, 512);
            } catch (IOException | FileSystemException e) {

            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {

                    }
                }
            }

            // When the frame could not be made, a 64x64 black image stands in, so a video always
            // yields a stream.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLACK);
            }

            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored; the encoded bytes are then
            // served from memory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, o);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(o.toByteArray());
            return inputStream;
        }
        else if (Category.AUDIO == t) {
            byte[] bytes = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = openFileDescriptor(path);
                FileDescriptor fd = pfd.getFileDescriptor();

                // Embedded cover art bytes; null when there is none or opening failed, which leads
                // to the final null.
                bytes = DisplayUtils.loadAudioArt(getContext(), null, fd);
            } catch (IOException|FileSystemException e) {
            } finally {
                StreamUtils.closeQuietly(pfd);
            }

            if(bytes !=null ) {
                InputStream inputStream = new ByteArrayInputStream(bytes);
                return inputStream;
            }
        }

        return null;
    }

    @Override
    public String getThumbnail(FileObject rst) {
        if(rst==null){
            return null;
        }
        Category type = rst.getCategory();

        // Gives a key only for the three categories openThumbnail can serve; null for a null
        // object or any other category.
        if(Category.IMAGE == type
                || Category.AUDIO == type
                || Category.VIDEO == type) {
            return FileUtils.getThumbnailKey(rst);
        }
        return null;
    }

    /**
     * True when a document uri can be obtained for the file.
     */
    @Override
    public boolean createDirectory(FileObject path) {
        Uri uri = null;
        try {
            if (path.isDirectory()) {
                return false;
            }
            uri = SafUtils.findDocumentUri(this, path, true);
        } catch (FileSystemException e) {
            e.printStackTrace();
            return false;
        }
        return uri != null;
    }

    /*
    Finds the document of the path, making it as a file when it is missing; true when it is there
     */
    @Override
    public boolean createFile(FileObject path) {
        Uri uri;
        try {
            if(path.isDirectory()){
                return false;
            }
            uri = SafUtils.findDocumentUri(this, path, false);
            if (uri != null) {
                return true;
            }

        } catch (FileSystemException e) {

        }
        return false;

    }

    @Override
    public void deleteRecursively(FileObject f) throws FileSystemException {
        Logger2.warn("not support delete file recursively");

    }

    /*
    File to create, file size, File data
     */
    @Override
    public void writeFile(FileObject path, StreamSource streamSource, String mimeType,
                          long size,Long lastModified, boolean append,CancelSignal s, ProgressListener pu) throws FileSystemException, PlainException {

        // A directory target is refused before SafUtils is reached.
        if (path.isDirectory()) throw new FileSystemException("DocumentFile writefile already exists");

        SafUtils.writeDocument(this, path, streamSource, size, lastModified,append, s, pu);
    }

    /*
    Queries the document at the given path; returns an item built from the path alone
    when the document is not found.
    */
    @Override
    public FileObject getFile(String path) throws FileSystemException {
        // The root is answered without a query, as an item built from the path alone.
        if ("/".equals(path)) {
            return new FolderItem(this, path);
        }
        Uri uri;
        try {
            uri = SafUtils.buildDocumentUri(this, path);
        } catch (GeneralException notFound) {
            return new FolderItem(this, path);
        }
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, DocumentInfo.COLUMNS, null, null, null);

            if (cursor == null) {
                throw new FileSystemException("query return null");
            }

            if (cursor.moveToFirst()) {

                // A found row gives an item built from the parent path and the cursor; a missing
                // row gives the path-only item below.
                FolderItem i = new FolderItem(this, PathUtils.getParentPath(path), cursor);
                return i;
            }

            return new FolderItem(this, path);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException whose message mentions FileNotFoundException is a plain
            // miss. Any other message is sent as a severe report. Both cases return the path-only
            // item.
            if (!TextUtils.isEmpty(e.getMessage()) && !e.getMessage().contains("FileNotFoundException")) {
                e.printStackTrace();
                ErrorReport report = CrashReporter.newReport();
                report.severe();
                report.summary("DOCUMENT FILE EXCEPTION DO NOT CONTAIN FILENOTFOUND");
                report.exception(e);
                report.send();

            }

            return new FolderItem(this, path);

        } catch (Exception e) {
            // Any other failure is wrapped with its class name and message by ExceptionMapper.
            throw ExceptionMapper.wrap("getFileInfo : " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);

        } finally {
            // Runs on every exit, including the early returns, so the cursor never outlives the
            // call.
            StreamUtils.closeQuietly(cursor);
        }
    }

    @Override
    public void deleteFile(FileObject src) throws FileSystemException {
        SafUtils.deleteDocument(this, src);
    }

    @Override
    public InputStream openInputStream(FileObject f, long seek) throws FileSystemException {
        return SafUtils.openInputStream(getContext(), f, seek);
    }
}
