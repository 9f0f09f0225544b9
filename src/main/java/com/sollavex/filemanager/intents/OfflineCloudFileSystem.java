package com.sollavex.filemanager.intents;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.NetworkException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.InputStream;
import java.util.List;

/**
 * Base of the cloud handlers not yet written on CloudFileSystem (the common base of the working
 * ones): connecting reports failure (the page shows its connection error) and every
 * operation fails with a NetworkException. Subclasses name the provider and may hand the page an
 * extra step first (Google Drive asks for an account).
 */
public abstract class OfflineCloudFileSystem extends AbstractFileSystem {

    /** What connect reports: null (the page's own "connection failed"), a String, an Intent... */
    protected Object getConnectFailure() {
        return null;
    }

    FileSystemException notSignedIn() {
        return new NetworkException(getLocation() + ": not signed in");
    }

    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        final OfflineCloudFileSystem fs;
        final FileOperationListener.TaskCallback callback;
        Object failure;

        ConnectTask(OfflineCloudFileSystem fs, FileOperationListener.TaskCallback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.fs = fs;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            failure = fs.getConnectFailure();
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onResult(result, failure);
            }
        }
    }

    @Override
    public void connect(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {
        new ConnectTask(this, callback).execute();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public InputStream openInputStream(FileObject f, long offset) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public void writeFile(FileObject f, StreamSource src, String mime, long size, Long lastModified, boolean sync,
                          CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public void copyFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public void moveFile(FileObject src, FileObject dst, CancelSignal cancelSignal, ProgressListener progress) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public void deleteFile(FileObject f) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        throw notSignedIn();
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        return false;
    }

    @Override
    public boolean createFile(FileObject f) {
        return false;
    }

    @Override
    void search(FileObject dir, String query, boolean showHidden, ListActionListener listener, CancelSignal c) throws FileSystemException {
        throw notSignedIn();
    }
}
