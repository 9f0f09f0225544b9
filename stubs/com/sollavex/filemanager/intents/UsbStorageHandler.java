// Stand-in for the USB mass-storage driver (a device the app reads over USB host mode, outside
// java.io). It reads no blocks: once UsbDetector finds a device the app holds permission for, it
// connects and shows an empty device root; it refuses every change and reports no space, so the
// USB page's own code (permission request, listing) runs.
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.UsbDetector;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UsbStorageHandler extends AbstractFileSystem {

    private static final String NO_DEVICE = "no USB storage device attached";

    /** An entry of the (absent) device: only its root exists. */
    class UsbEntry extends FileObject {
        private final String path;

        UsbEntry(String path) {
            super(UsbStorageHandler.this);
            this.path = path;
        }

        @Override
        public String getName() {
            return PathUtils.getFileName(path);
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
            return "/".equals(path);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean canRead() {
            return exists();
        }

        @Override
        public boolean canWrite() {
            return false;
        }

        @Override
        public boolean exists() {
            return "/".equals(path);
        }

        @Override
        public boolean isSymbolicLink() {
            return false;
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public long getLastModified() {
            return 0;
        }

        @Override
        public int countChildren(boolean showHidden) {
            int count = isDirectory() ? 0 : -2;
            setChildCount(count);
            return count;
        }

        @Override
        public String getMimeType() {
            return isDirectory() ? "application/x-directory" : "application/octet-stream";
        }
    }

    @Override
    public FileObject getFile(String path) {
        return new UsbEntry(path);
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        if (!dir.exists()) {
            throw new GeneralException(NO_DEVICE);
        }
        return new ArrayList<>();
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mimeType, long size, Long lastModified,
            boolean sync, CancelSignal cancel, ProgressListener progress) throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public void copyFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public void moveFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public ByteRange getStorageSpace() throws FileSystemException {
        throw new GeneralException(NO_DEVICE);
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        return false;
    }

    @Override
    public boolean createFile(FileObject file) {
        return false;
    }

    @Override
    public void connect(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {
        if (callback != null) {
            callback.onStart();
            UsbDevice device = UsbDetector.getInstance().findDevice(getContext());
            boolean ready = UsbDetector.getInstance().hasPermission(getContext(), device);
            callback.onResult(ready, ready ? null : NO_DEVICE);
        }
    }

    @Override
    void search(FileObject dir, String query, boolean showHidden, ListActionListener listener, CancelSignal c) {
        listener.onChildren(new ArrayList<FileObject>(), true);
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
