/*
 * Gathers a workspace, a file list and a callback for a download, and builds a DownloadTask from
 * them. prepare fills the fields and sets the state to FILLED before createJob uses them.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskBuilder extends Operation {

    private FileStorage workspace;
    private List<FileObject> files;

    public static DownloadTaskBuilder create() {
        return new DownloadTaskBuilder();
    }

    @Override
    public Command createJob() {
        DownloadTask command = new DownloadTask(getCallback(), workspace, files);
        return command;
    }

    public void prepare(FileStorage ws, List<FileObject> files, Callback callback) {
        workspace = ws;
        setCallback(callback);
        // The caller's list is copied into a new one, so null entries are dropped without touching
        // the original. Each null is reported with the workspace location and the original list
        // size. For example, a list of 3 with one null yields a task for 2 files.
        this.files = new ArrayList<>();

        for (FileObject f : files) {
            if (f != null) {
                this.files.add(f);
            } else {
                ErrorReport report = CrashReporter.instance();
                report.reset();
                report.setMessage("FileInfo == null");
                report.addStackTrace();
                report.setDetail("Location:" + ws.getLocation().getKey() + ",size:" + files.size());
                report.send();
            }
        }

        setState(State.FILLED);
    }
}
