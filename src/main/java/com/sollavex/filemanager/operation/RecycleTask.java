/*
 * Moves a list of files into a recycle bin on a background worker, counting progress by item
 * rather than by bytes. The constructor acquires the workspace, and onFinish releases it. onBegin
 * sets the totals and starts RecycleWorker. The worker first makes sure the needed recycle bin
 * folders exist, then moves each file and records one result for it. A file that is already gone
 * counts as moved. When the worker ends normally, onPostExecute calls finish; when it is
 * cancelled, onCancelled calls complete. The crash reports in the failure path only gather storage
 * details and do not change the counted result.
 */
package com.sollavex.filemanager.operation;

import android.net.Uri;
import android.os.Build;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.DeleteScanTask;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.SafUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RecycleTask extends Command {

    private FileStorage workspace;
    private List<FileObject> files;
    /**
     * A byte total supplied by the caller. It is shown as the size, but the percentage comes from
     * item counts because progress is indeterminate.
     */
    private long totalSize;

    private RecycleWorker worker;

    private FileObject currentFile;

    /**
     * Passed unchanged to RecycleBinFileSystem.moveToRecycleBin for every file.
     */
    private Map<String, DeleteScanTask.Stats> attributes;

    public RecycleTask(Operation.Callback callback, FileStorage workspace, List<FileObject> files, int errors, long totalSize, Map<String, DeleteScanTask.Stats> attributes) {
        super(callback);
        this.workspace = workspace;
        this.files = files;
        this.totalSize = totalSize;
        this.attributes = attributes;
        // The hold is taken at construction and released in onFinish.
        workspace.acquire();
        addListener(workspace.getRoot());
    }

    @Override
    protected void onCancelRequested() {
        // A running worker is cancelled and later calls complete from its onCancelled. With no
        // running worker, complete is called here.
        boolean wasInProgress = false;
        if (isTaskRunning(worker)) {
            worker.cancel();
            wasInProgress = true;
        }
        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();
        if (!wasInProgress) {
            complete();
        }
    }

    @Override
    protected void onFinishRequested() {
        // Compares against files.size(), which equals the tracker total set in onBegin. If the bin
        // setup fails, no file is recorded, so a non-empty list gives FAILURE.
        boolean all = getProgressTracker().getSuccessCount() == files.size();
        if (all) {
            finishWithResult(Operation.Result.SUCCESS);
        } else {
            finishWithResult(Operation.Result.FAILURE);
        }
        markFinished();
        complete();
    }

    @Override
    public void onBegin() {
        markPrepared();
        // Indeterminate mode makes TaskProgress use item counts for the amount, percent, speed and
        // ETA. totalSize only feeds the size text.
        getProgressTracker().setIndeterminate(true);
        getProgressTracker().setTotalBytes(totalSize);
        getProgressTracker().setTotalCount(files.size());
        markStarted();

        worker = new RecycleWorker();
        worker.execute();
    }

    @Override
    public void onBeforeComplete() {
        String result = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance().createEvent("command", "file_recycle");
        event.addParam("result", result);
        event.addParam("loc", workspace.getLocation().getKey());
        // Processed is the number of files with a recorded result, whatever that result was.
        event.setProcessed(getProgressTracker().getProcessed());
        event.send();
    }

    @Override
    public void onFinish() {
        workspace.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_moving_to_recycle_bin);
    }

    @Override
    public String getSourceName() {
        // A success count of 1 shows the name of the first entry in the list. Larger counts use
        // the plural resource, so 3 fills in 3.
        switch (getResult()) {
            case SUCCESS: {
                int count = getProgressTracker().getSuccessCount();
                if (count == 1) {
                    return getContext().getResources().getString(R.string.msg_recycled_single_item,
                            files.get(0).getName());
                }
                return getContext().getResources().getQuantityString(R.plurals.msg_recycled_items_plurals,
                        count,
                        count);
            }
            case FAILURE:
                return getContext().getString(R.string.msg_move_failed);
            case CANCELLED:
                return getContext().getString(R.string.cancelled);
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                // The flag passed to getErrorMessage is true only when the workspace is on the SD
                // card.
                return getErrorMessage(workspace.getLocation() == StorageLocation.SDCARD);
        }
        return "";
    }

    @Override
    public String getTargetPath() {
        return currentFile == null ? "" : currentFile.getDisplayPath();
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    private class RecycleWorker extends BackgroundTask<Void, Void, Integer> {

        public RecycleWorker() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The recycle bin folders are set up before any file is moved. If that throws, the
            // worker reports whether the SD card root exists and returns 1. No file is touched or
            // recorded.
            try {

                deleteRecycleBinRoots();

            } catch (FileSystemException e) {

                String sdcardRoot = StorageRoot.sdCard.getRootPath();
                String error = "";

                // The SD card probe runs only when a root path is known. Otherwise the report
                // detail stays empty.
                if (sdcardRoot != null) {
                    FileStorage ws = ViewerRegistry.forPath(sdcardRoot);
                    try {
                        FileObject sdcard = ws.getFile(sdcardRoot);

                        error = "sdroot exists = "+sdcard.exists();
                    } catch (FileSystemException e1) {
                        error = "sdroot exists = exception";
                    }
                }

                ErrorReport report = CrashReporter.instance();
                report.reset();
                report.setMessage("INIT RECYCLE BIN FOLDER FAIL!!");
                report.setException(e);
                report.setDetail(error);
                report.send();

                return 1;
            }

            for (FileObject file : files) {
                // Cancellation is checked only between files. A move already under way is not
                // interrupted here.
                if (isCancelled()) {
                    return 0;
                }

                currentFile = file;
                // This size, read from the listed object, is what every success branch adds to the
                // done bytes.
                long filesize = file.getSize();
                try {
                    // A fresh lookup decides whether to move the file. moveToRecycleBin is still
                    // given the listed object, not this lookup.
                    FileObject tmp = workspace.getFile(file.getPath());

                    if (tmp.exists()) {
                        // The label returned by the move is kept in the tracker's log messages.
                        final String label = RecycleBinFileSystem.moveToRecycleBin(workspace, file, attributes);
                        getProgressTracker().addDoneBytes(filesize);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                        getProgressTracker().addLog(label);
                    } else {
                        // a file that is already gone counts as done
                        getProgressTracker().addDoneBytes(filesize);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);

                        // The report for an already missing file is sent only for local files on
                        // Lollipop and later. The success count is the same either way.
                        if (FileUtils.isLocalFileInfo(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ErrorReport report = CrashReporter.instance();
                            report.reset();
                            report.setMessage("DELETE RECYCLEBIN NOT EXIST");
                            String path = ((LocalFileInfo) file).getStorageRoot().toString();
                            report.setDetail(path);
                            report.send();
                        }
                    }
                } catch (PlainException e) {
                    // A PlainException fails the file and adds its name to the error list, with no
                    // crash report.
                    getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    getProgressTracker().addError(file.getName());
                } catch (FileSystemException e) {

                    e.printStackTrace();

                    // After a FileSystemException the source is looked up again. If it no longer
                    // exists, the move is taken as done. If that lookup also throws, success stays
                    // false.
                    boolean success = false;

                    try {
                        success = !workspace.getFile(file.getPath()).exists();
                    } catch (FileSystemException e1) {
                    }

                    if (success) {

                        if (FileUtils.isLocalFileInfo(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ErrorReport report = CrashReporter.instance();
                            report.reset();
                            report.setMessage("DELETE RECYCLEBIN NOT EXIST AFTER MOVE???");
                            report.setException(e);
                            String path = String.valueOf(((LocalFileInfo) file).getStorageRoot());
                            report.setDetail(path);
                            report.send();
                        }

                        getProgressTracker().addDoneBytes(filesize);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    } else {

                        // Called only for a real failure, before the diagnostics and the failure
                        // count.
                        handleException(e);


                        // Details are gathered only for local files on Lollipop and later. logs
                        // starts as the storage root, or "null", and grows by appending
                        // comma-separated facts.
                        if (FileUtils.isLocalFileInfo(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            LocalFileInfo lfi = (LocalFileInfo) file;
                            String logs = lfi.getStorageRoot() == null ? "null" : lfi.getStorageRoot().toString();
                            // The deeper checks run only when the file's root is the SD card. They
                            // record whether the recycle bin folder exists, both through the
                            // workspace and through a plain File. If it does not exist, they also
                            // record whether the SD root and its Android folder exist.
                            if (lfi.getStorageRoot() != null && lfi.getStorageRoot().getLocation() == StorageLocation.SDCARD) {

                                logs = logs + ",rootpath null:"+(StorageRoot.sdCard.getRootPath() == null);

                                try {
                                    // check sdcard recycle bin exists
                                    String recyclebinpath = RecycleBinFileSystem.getRecycleBinPath(lfi.getStorageRoot());
                                    // The lookup result is cast to LocalFileInfo, so this path
                                    // expects the workspace to return local file objects.
                                    LocalFileInfo folder = (LocalFileInfo) workspace.getFile(recyclebinpath);
                                    File folder2 = new File(recyclebinpath);
                                    logs = logs+",recycleBinPath exists:"+folder.exists()+","+folder2.exists()+","+folder.getStorageRoot().toString();

                                    if (!folder.exists()) {
                                        String rootpath = StorageRoot.sdCard.getRootPath();

                                        if (rootpath != null) {
                                            LocalFileInfo root = (LocalFileInfo) workspace.getFile(rootpath);
                                            logs = logs+",root exist:"+root.exists();

                                            if (root.exists()) {
                                                logs = logs+",android exist:" + ((LocalFileInfo) workspace.getFile(rootpath+"/Android")).exists();
                                            }

                                        }

                                        // For a missing folder backed by the Storage Access
                                        // Framework, the document is queried. Only a failed query
                                        // sends a separate report, which lists whether the SD root
                                        // exists and how many children it has.
                                        try {
                                            if (LocalFileHelper.isSafBacked(folder)) {
                                                Uri uri = SafUtils.getDocumentUri(folder);
                                                SafUtils.queryDocumentInfo(getContext(), folder);

                                            }
                                        } catch (FileSystemException e1) {



                                            String existInfo = "existInfo";
                                            if (rootpath != null) {
                                                existInfo = existInfo +",sdcard not null";
                                                try {
                                                    FileObject root = workspace.getFile(rootpath);
                                                    existInfo = existInfo + ",sdcardrootexists:"+root.exists();
                                                    if (root.exists()) {
                                                        List<FileObject> items = workspace.listFiles(root);
                                                        if (items != null) {
                                                            existInfo = existInfo + ",root children:"+items.size();
                                                        }
                                                    }
                                                } catch (FileSystemException w) {
                                                    existInfo = existInfo + ",exception:"+w.getMessage();
                                                }

                                            }
                                            ErrorReport report2 = CrashReporter.instance();
                                            report2.setMessage("DELETE TO RECYCLE BIN : DOCUMENT EXISTS");
                                            report2.setException(e1);
                                            report2.setDetail(existInfo);
                                            report2.send();




                                        }
                                    }
                                } catch (FileSystemException e1) {

                                }

                                // For a GeneralException, whether the source still exists is
                                // appended to logs. A failed lookup is ignored.
                                if (e instanceof GeneralException) {
                                    // check whether the source file still exists
                                    try {
                                        LocalFileInfo item = (LocalFileInfo) workspace.getFile(file.getPath());
                                        logs = logs + ",source not exist??:"+item.exists();
                                    } catch (FileSystemException e1) {
                                        // dont care
                                    }


                                }




                            }


                            // Sent for any local file on Lollipop and later, whether or not the SD
                            // card checks ran.
                            ErrorReport report = CrashReporter.instance();
                            report.reset();
                            report.setMessage("DELETE TO RECYCLEBIN FAILED");
                            report.setException(e);
                            report.setDetail(logs);
                            report.send();
                        }

                        // Whatever the checks above found, the file is counted as a failure and
                        // its name is added to the errors.
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getProgressTracker().addError(file.getName());
                    }
                }

                // Progress is pushed once per file, after its result is recorded.
                notifyProgress(true);
            }

            // Returns 0 both after a full loop and on cancellation, and 1 only when the bin setup
            // fails. onPostExecute does not read the value.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A finished run decides its result first; complete() alone left it UNDEFINED.
            RecycleTask.this.finish();
        }

        @Override
        protected void onCancelled(Integer result) {
            // finish() is ignored once the cancel locked the command, so complete() is called.
            RecycleTask.this.complete();
        }

        /**
         * Makes sure recycle bins exist. Main storage gets one whenever its root path is known.
         * The SD card gets one only when at least one file is on it and its root path is known.
         * Every entry is cast to LocalFileInfo, so the list has to hold local files.
         */
        public void deleteRecycleBinRoots() throws FileSystemException {
            if (StorageRoot.mainStorage.getRootPath() != null) {
                RecycleBinFileSystem.ensureRecycleBin(workspace, StorageRoot.mainStorage, false);
            }
            boolean contains = false;
            for (FileObject file : files) {
                // Stops at the first SD card file, since one is enough to need the SD card bin.
                if (((LocalFileInfo)file).isOnSdcard()) {
                    contains = true;
                    break;
                }
            }
            if (contains && StorageRoot.sdCard.getRootPath() != null) {
                RecycleBinFileSystem.ensureRecycleBin(workspace, StorageRoot.sdCard, false);
            }
        }
    }
}
