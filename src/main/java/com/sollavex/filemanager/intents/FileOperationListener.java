package com.sollavex.filemanager.intents;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.InputStream;
import java.util.List;

/**
 * The operations every file system (AbstractFileSystem subclass) carries out. PlainException
 * means the operation was cancelled through its CancelSignal.
 */
public interface FileOperationListener {

    /**
     * Told about a connect / access request: onStart first (also alone when the request is
     * cancelled), then onResult once with the outcome.
     */
    interface TaskCallback {
        void onStart();

        void onResult(boolean success, Object result);
    }

    /** The entry at path (for remote systems this asks the server). */
    FileObject getFile(String path) throws FileSystemException;

    List<FileObject> listFiles(FileObject dir) throws FileSystemException;

    /** Reads the file from offset on. */
    InputStream openInputStream(FileObject file, long offset) throws FileSystemException;

    /**
     * Writes source into file, which must not exist yet. lastModified may be null; sync asks for
     * the data to be flushed to the device before returning.
     */
    void writeFile(FileObject file, StreamSource source, String mimeType, long size, Long lastModified,
            boolean sync, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException;

    /** Copies inside this file system. */
    void copyFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException;

    /** Moves or renames inside this file system. */
    void moveFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException;

    /** Deletes a file or an empty folder. */
    void deleteFile(FileObject file) throws FileSystemException;

    /** Deletes a folder with everything in it (where the backend can). */
    void deleteRecursively(FileObject dir) throws FileSystemException;

    /** Makes the folder; false when it exists already or could not be made. */
    boolean createDirectory(FileObject dir);

    /** Makes an empty file; false when it exists already or could not be made. */
    boolean createFile(FileObject file);

    /** Connects / asks for access; the callback hears the outcome. activity and fragment may be null. */
    void connect(Activity activity, Fragment fragment, TaskCallback callback);
}
