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
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.operation.ListActionListener;
import com.sollavex.filemanager.operation.ProgressListener;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import common.check.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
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

    private Uri treeUri;
    private AtomicBoolean accessGranted = new AtomicBoolean(false);

    private InputStream openFileInputStream(String path) throws IOException, FileSystemException {
        ParcelFileDescriptor pfd = openFileDescriptor(path);
        // The auto-close stream closes the descriptor when the stream is closed, so the caller
        // owns only the stream.
        FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        return fis;
    }

    private ParcelFileDescriptor openFileDescriptor(String normalizedPath) throws IOException, FileSystemException {
        // Descriptors are always opened read-only here.
        Uri uri = SafUtils.buildDocumentUri(getAuthority(), treeUri, normalizedPath);
        return SafUtils.openDescriptor(getContext(), uri, "r");
    }

    @Override
    public FileMetadata createFileMetadata() throws FileSystemException {
        return SafUtils.createMetadata(getContext(), getAuthority(), treeUri);
    }

    public OutputStream openOutputStream(String path, boolean append) throws
            IOException {
        try {
            // The file is looked up first so SafUtils gets a FileObject. FileSystemException is
            // wrapped to fit this method's IOException-only signature.
            FileObject info = queryFileInfo(path);
            return SafUtils.createOutputStream(this, info, append);
        } catch (FileSystemException e) {
            throw new IOException(e);
        }
    }


    public Uri getTreeUri() {
        return treeUri;
    }

    @Override
    public boolean isAccessGranted() {
        return accessGranted.get();
    }

    @Override
    public void revokeAccess(){
        // This only clears the flag; treeUri stays as it was.
        accessGranted.compareAndSet(true,false);
    }

    @Override
    void createChild(FileObject parent, String name, boolean isDirectory, ListActionListener listener, CancelSignal cs) throws FileSystemException {
        createChildImpl(parent, name, isDirectory, listener, cs);
    }

    @Override
    public boolean supportsDocumentTree() {
        return true;
    }

    @Override
    public void copyFile(FileObject src, FileObject dest, CancelSignal cs, ProgressListener pu) throws FileSystemException, PlainException {
        StreamSource in = getContentSource(src);

        // The copy reads from the source and writes the destination, never appending.
        writeFile(dest, in, src.getFileName(), src.getSize(), src.getLastModified(), false, cs, pu);

    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {

        if(callback != null){
            // onStart is called before the permission check, and onResult is called once after it
            // in either outcome.
            callback.onStart();
        }

        // Access needs both the setting and a persisted grant for this authority. Only then is
        // treeUri replaced.
        if (AppSettings.isTreeAccessEnabled() && SafUtils.isTreeGranted(getContext(), getAuthority())) {

            String uriString = SafUtils.getTreeUriString(getContext(), getAuthority());
            treeUri = Uri.parse(uriString);
            accessGranted.compareAndSet(false, true);
            if(callback != null){
                callback.onResult(true, null);
            }
        } else {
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
        // The destination must be a file, not a directory.
        Preconditions.assertFalse(dst.isDirectory());
        FileObject srcInfo = src;
        FileObject dstInfo = dst;
        Context context = getContext();
        // Equal relative paths take the across-paths move and stop there. Otherwise a same-volume
        // move needs write permission, and every other case takes the fallback.
        if (src.getRelativePath().equals(dst.getRelativePath())) {
            SafUtils.moveDocumentAcrossPaths(context, srcInfo, dstInfo, s, pu);
            return;
        }
        if (AppSettings.isWriteAllowed() && LocalFileHelper.isSameVolume(src, dst)) {
            SafUtils.moveDocumentSameVolume(context, srcInfo, dstInfo, s, pu);
        } else {
            SafUtils.moveDocumentFallback(this, srcInfo, dstInfo, s, pu);
        }

    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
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
        // Without access no descriptor is opened, and the caller gets null.
        if (!isAccessGranted()) {
            return null;
        }

        String ext = PathUtils.getLowerCaseExtensionQuiet(path);

        MediaType t = FileTypes.getFileType(ext);
        if(MediaType.IMAGE == t){
            // The image stream reads the file itself, and closing it closes the descriptor, so the
            // caller must close it.
            try {
                InputStream in = openFileInputStream(path);
                return in;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(MediaType.VIDEO == t) {
            Bitmap bitmap = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = openFileDescriptor(path);
                FileDescriptor fd = pfd.getFileDescriptor();
                bitmap = DisplayUtils.createVideoThumbnail(getContext(), null, fd, null, 512);
            } catch (IOException | FileSystemException e) {

            } finally {
                // The descriptor is closed before the bitmap is compressed, since the frame has
                // already been read by then.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {

                    }
                }
            }

            // A failed frame still yields a 64x64 black image, so a video always gets a stream.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLACK);
            }

            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, o);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(o.toByteArray());
            return inputStream;
        }
        else if (MediaType.AUDIO == t) {
            byte[] bytes = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = openFileDescriptor(path);
                FileDescriptor fd = pfd.getFileDescriptor();

                bytes = DisplayUtils.loadAudioArt(getContext(), null, fd);
                pfd.close();
            } catch (IOException|FileSystemException e) {
            }

            // Audio without embedded art gives null.
            if(bytes !=null ) {
                InputStream inputStream = new ByteArrayInputStream(bytes);
                return inputStream;
            }
        }

        return null;
    }

    @Override
    public String getThumbnailPath(FileObject rst) {
        if(rst==null){
            return null;
        }
        MediaType type = rst.getMediaType();

        // Only image, audio and video files have a thumbnail source.
        if(MediaType.IMAGE == type
                || MediaType.AUDIO == type
                || MediaType.VIDEO == type) {
            return FileUtils.getThumbnailSource(rst);
        }
        return null;
    }

    /**
     * True when a document uri can be obtained for the file.
     */
    @Override
    public boolean canCreate(FileObject path) {
        Uri uri = null;
        try {
            // Directories always give false, here and in exists.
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
    Check whether the file represented the path is in the file system or not
     */
    @Override
    public boolean exists(FileObject path) {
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

        // A directory cannot be a write target.
        if (path.isDirectory()) throw new FileSystemException("DocumentFile writefile already exists");

        SafUtils.writeDocument(this, path, streamSource, size, lastModified,append, s, pu);
    }

    /*
    Queries the document at the given path; returns an item built from the path alone
    when the document is not found.
    */
    @Override
    public FileObject queryFileInfo(String path) throws FileSystemException {
        Uri uri = SafUtils.buildDocumentUri(getAuthority(), treeUri, path);
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            // The cursor is closed in finally on every path, including the early throw.
            cursor = resolver.query(uri, DocumentInfo.COLUMNS, null, null, null);

            if (cursor == null) {
                throw new FileSystemException("query return null");
            }

            // When the document is found, the item is built from the parent path plus the row.
            // Otherwise it is built from the path alone.
            if (cursor.moveToFirst()) {

                FolderItem i = new FolderItem(this, PathUtils.getParentPath(path), cursor);
                return i;
            }

            return new FolderItem(this, path);
        } catch (IllegalArgumentException e) {
            // A missing document shows up as IllegalArgumentException and is treated as not found.
            // Only messages without FileNotFoundException are reported.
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
            // Any other failure is wrapped together with the exception's class name and message.
            throw ExceptionMapper.wrap("getFileInfo : " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);

        } finally {
            IoUtils.closeQuietly(cursor);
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
