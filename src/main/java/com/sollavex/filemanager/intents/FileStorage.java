package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The face of one storage root (one AbstractFileSystem) for pages, dialogs and operations.
 * ViewerRegistry keeps one per StorageRoot. Users take a hold with acquire() while they work and
 * give it back with release(); when the last hold goes, the file system is told to release what it
 * holds and the local one sends its queued media scans.
 */
public class FileStorage {

    private final Context context;
    private final AbstractFileSystem fileSystem;
    private int holds;

    public FileStorage(Context context, AbstractFileSystem fileSystem) {
        this.context = context;
        this.fileSystem = fileSystem;
    }

    // ---- holds ----

    public synchronized void acquire() {
        holds++;
    }

    public void release() {
        boolean last;
        synchronized (this) {
            if (holds > 0) {
                holds--;
            }
            last = holds == 0;
        }
        if (last) {
            if (fileSystem instanceof LocalFileHelper) {
                ((LocalFileHelper) fileSystem).flushPendingScans();
            }
            fileSystem.release();
        }
    }

    public synchronized boolean isInUse() {
        return holds > 0;
    }

    // ---- what it is ----

    public AbstractFileSystem getFileSystem() {
        return fileSystem;
    }

    public Context getContext() {
        return context;
    }

    public StorageRoot getRoot() {
        return fileSystem.getRoot();
    }

    public StorageLocation getLocation() {
        return fileSystem.getLocation();
    }

    public int getIndex() {
        return fileSystem.getIndex();
    }

    public String getRootPath() {
        return fileSystem.getRootPath();
    }

    public boolean isConnected() {
        return fileSystem.isConnected();
    }

    /** Connects (remote) or asks for access (document trees); callback may be null. */
    public void connect(FileOperationListener.TaskCallback callback) {
        fileSystem.connectAsync(callback);
    }

    /** Forgets what the file system learnt about failing thumbnails. */
    public void refresh() {
        fileSystem.clearFailedPaths();
    }

    public ByteRange getStorageSpace() throws FileSystemException {
        return fileSystem.getStorageSpace();
    }

    public boolean canEditFile(FileObject file) {
        return fileSystem.canEditFile(file);
    }

    /** Whether a folder is deleted with its contents in one call (deleteTree). */
    public boolean canDeleteTree() {
        return fileSystem.isRemote();
    }

    /** Whether source can be moved by moveFile, without copying. */
    public boolean supportsInPlaceMove(FileObject source) {
        return !source.isDirectory() || fileSystem.supportsDirectoryMove();
    }

    public boolean supportsBackground() {
        return fileSystem.supportsBackground();
    }

    // ---- entries ----

    public FileObject getFile(String path) throws FileSystemException {
        return fileSystem.getFile(path);
    }

    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        return fileSystem.listFiles(dir);
    }

    /** Searches dir and below for names containing query; results arrive in batches. */
    public void search(FileObject dir, String query, boolean showHidden, ListActionListener listener,
            CancelSignal cancel) throws FileSystemException {
        listener.onStart();
        try {
            fileSystem.search(dir, query, showHidden, listener, cancel);
        } finally {
            listener.onFinish();
        }
    }

    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        return fileSystem.openInputStream(file, offset);
    }

    public void writeFile(FileObject file, StreamSource source, String mimeType, long size,
            Long lastModified, boolean sync, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        file = replaceFile(this, file);
        fileSystem.writeFile(file, source, mimeType, size, lastModified, sync, cancel, progress);
    }

    /**
     * An existing file at the target is deleted first (the file systems refuse to write over one):
     * the commands check for it and ask the user before they write there. Returns the target
     * looked up again.
     */
    private static FileObject replaceFile(FileStorage storage, FileObject target) throws FileSystemException {
        if (!target.exists() || target.isDirectory()) {
            return target;
        }
        storage.fileSystem.deleteFile(target);
        return storage.fileSystem.getFile(target.getPath());
    }

    /** Makes the folder, with its missing parents when recursive. */
    public boolean createDirectory(FileObject dir, boolean recursive) {
        if (recursive && !dir.exists()) {
            String parentPath = dir.getParentPath();
            if (parentPath != null && !parentPath.equals(dir.getPath())) {
                try {
                    FileObject parent = fileSystem.getFile(parentPath);
                    if (!parent.exists() && !createDirectory(parent, true)) {
                        return false;
                    }
                } catch (FileSystemException e) {
                    return false;
                }
            }
        }
        return fileSystem.createDirectory(dir);
    }

    public boolean createFile(FileObject file) {
        return fileSystem.createFile(file);
    }

    /** Deletes a file or an empty folder. */
    public void delete(FileObject file) throws FileSystemException {
        fileSystem.deleteFile(file);
    }

    /** Deletes a folder with its contents (see canDeleteTree). */
    public void deleteTree(FileObject dir) throws FileSystemException {
        fileSystem.deleteRecursively(dir);
    }

    /** Moves or renames inside this storage. */
    public void moveFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        fileSystem.moveFile(source, dest, cancel, progress);
    }

    /**
     * Copies source to target on targetStorage. keepTime gives the copy the source's time; sync
     * flushes it to the device.
     */
    public void copyFile(FileObject source, FileStorage targetStorage, FileObject target, boolean keepTime,
            boolean sync, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        target = replaceFile(targetStorage, target);
        if (targetStorage.fileSystem == fileSystem && keepTime && !sync) {
            fileSystem.copyFile(source, target, cancel, progress);
            return;
        }
        targetStorage.fileSystem.writeFile(target, fileSystem.createSource(source), source.getMimeType(),
                source.getSize(), keepTime ? Long.valueOf(source.getLastModified()) : null, sync,
                cancel, progress);
    }

    /**
     * Moves source to target on targetStorage: in place when both are this storage, otherwise a
     * copy (keeping the time) followed by deleting the source.
     */
    public void transfer(FileObject source, FileStorage targetStorage, FileObject target, boolean sync,
            CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        if (targetStorage.fileSystem == fileSystem && supportsInPlaceMove(source)) {
            target = replaceFile(targetStorage, target);
            fileSystem.moveFile(source, target, cancel, progress);
            return;
        }
        copyFile(source, targetStorage, target, true, sync, cancel, progress);
        fileSystem.deleteFile(source);
    }

    /**
     * Copies the file into the local file localFile (its cached copy) and gives it the file's time.
     */
    public void download(FileObject file, File localFile, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        File parent = localFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = fileSystem.openInputStream(file, 0);
        FileOutputStream out = null;
        boolean done = false;
        try {
            out = new FileOutputStream(localFile);
            StreamUtils.copyWithProgress(in, out, file.getSize(), cancel, progress);
            out.close();
            out = null;
            done = true;
        } catch (IOException e) {
            throw new FileSystemException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
            try {
                in.close();
            } catch (IOException ignore) {
            }
            if (!done) {
                localFile.delete();
            }
        }
        localFile.setLastModified(file.getLastModified());
    }

    /**
     * The first free name in file's folder: file itself when it does not exist, otherwise
     * "name (1).ext", "name (2).ext", ... (folders keep the whole name before the number).
     * samePath tells that the source sits at file's own path (a copy onto itself); the rule is the
     * same.
     */
    public FileObject resolveUnique(FileObject file, boolean samePath) throws FileSystemException {
        if (!file.exists()) {
            return file;
        }
        String name = file.getName();
        String base = name;
        String ext = "";
        boolean directory = file.isDirectory();
        int dot = name.lastIndexOf('.');
        if (!directory && dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String parentPath = file.getParentPath();
        for (int i = 1; ; i++) {
            FileObject candidate = fileSystem.getFile(
                    PathUtils.resolveChildPath(parentPath, base + " (" + i + ")" + ext));
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }
}
