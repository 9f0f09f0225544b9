/*
 * Builds a restore job for items in the recycle bin. start runs RestoreLoadTask, which opens each
 * given recycled path through the recycle bin file system. When the task is done, it fills a new
 * RestoreAction with the opened entries and passes it to the host through onFileChosen. createJob
 * then makes a RestoreOperation from the stored storage, entries and callback.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.fragment.SelectionCallback;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public class RestoreAction extends Operation {

    private FileStorage storage;
    private List<FileObject> entries;

    public static RestoreAction create() {
        return new RestoreAction();
    }

    /**
     * Returns at once; the action reaches the host only after the load task ends, and never if no
     * path could be opened.
     */
    public static void start(SelectionCallback host, FileStorage storage, List<String> targets, Operation.Callback callback) {
        RestoreLoadTask task = new RestoreLoadTask(host, storage, targets, callback);
        task.execute();
    }

    @Override
    public Command createJob() {
        return new RestoreOperation(
                getCallback(),
                storage,
                entries);
    }

    public void init(FileStorage storage, List<FileObject> entries, Callback callback) {
        this.setCallback(callback);
        this.storage = storage;
        this.entries = entries;
        setState(State.FILLED);
    }

    static class RestoreLoadTask extends BackgroundTask<Void, Void, List<FileObject>> {
        SelectionCallback host;
        FileStorage storage;
        List<String> names;
        Operation.Callback callback;

        RestoreLoadTask(SelectionCallback host, FileStorage storage, List<String> names, Operation.Callback callback) {
            super(TaskPriority.HIGH);
            this.host = host;
            this.storage = storage;
            this.names = names;
            this.callback = callback;
        }

        @Override
        protected List<FileObject> doInBackground(Void... params) {
            // Gets the file system of the recycle bin viewer and casts it, because
            // openRecycledPath is defined on RecycleBinFileSystem.
            RecycleBinFileSystem rs = (RecycleBinFileSystem) ViewerRegistry.getByType(StorageLocation.RECYCLE_BIN, 0).getFileSystem();
            List<FileObject> entries = new ArrayList<>();
            for (String name: names) {
                try {
                    FileObject entry = rs.openRecycledPath(name);
                    entries.add(entry);
                } catch (FileSystemException e) {
                    ErrorReport report = CrashReporter.newReport();
                    report.attachBuildInfo();
                    report.setMessage("RESTORE TASK BUILD INFO");
                    report.setThrowable(e);
                    report.send();
                }
            }
            return entries;
        }

        @Override
        protected void onPostExecute(List<FileObject> candidates) {
            // On an empty result nothing is shown and the callback is never attached to an action.
            if (candidates.size() > 0) {
                RestoreAction action = RestoreAction.create();
                action.init(storage, candidates, this.callback);
                host.onFileChosen(action, true);
            }
        }

    }

}
