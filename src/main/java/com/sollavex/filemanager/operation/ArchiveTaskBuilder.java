/*
 * Collects the settings for an archive job and turns them into an ExtractTask. A caller may first
 * pick a format with detectType from the archive's file name. It then calls configure, which
 * stores every argument and marks the operation FILLED. createJob later hands the stored values to
 * a new ExtractTask, together with the callback set in configure.
 */
package com.sollavex.filemanager.operation;

import android.os.ParcelFileDescriptor;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.util.Logger2;

import java.util.List;

public class ArchiveTaskBuilder extends Operation {

    private String archiveName;
    private FileStorage workspace;
    private String destination;
    private List<FileObject> files;
    private ParcelFileDescriptor descriptor;
    private String path;
    private ArchiveType type;

    /**
     * The format comes from the lower-cased extension. "a.TXZ" gives XZ, "b.tgz" gives GZ, and any
     * other name falls back to ZIP.
     */
    public static ArchiveType detectType(String name) {
        String ext = PathUtils.getLowerCaseExtension(name);
        if ("xz".equals(ext) || "txz".equals(ext)) {
            return ArchiveType.XZ;
        }
        if ("gz".equals(ext) || "tgz".equals(ext)) {
            return ArchiveType.GZ;
        }
        return ArchiveType.ZIP;
    }

    public static ArchiveTaskBuilder create() {
        ArchiveTaskBuilder constructor = new ArchiveTaskBuilder();
        return constructor;
    }

    @Override
    public Command createJob() {
        ExtractTask command = new ExtractTask(getCallback(),
                type,
                archiveName,
                descriptor,
                path,
                workspace,
                destination,
                files);
        return command;
    }

    public void configure(ArchiveType type,
                               String archiveName,
                               ParcelFileDescriptor pfd,
                               String archivePath,
                               FileStorage workspace,
                               String destination,
                               List<FileObject> files,
                               Callback callback) {
        // The archive is read from either a descriptor or a path. When both are null, the call is
        // only reported through Logger2, and configuration still goes ahead.
        if (pfd == null && archivePath == null) {
            Logger2.report();
        }
        this.type = type;
        this.descriptor = pfd;
        this.path = archivePath;
        this.archiveName = archiveName;
        this.workspace = workspace;
        this.destination = destination;
        this.files = files;
        setCallback(callback);
        // FILLED is set last, after every field and the callback are stored.
        setState(State.FILLED);
    }
}
