/*
 * Downloads a list of files from a storage workspace into local copies on a background worker. The
 * progress tracker records a success or failure and the bytes for each file. The constructor
 * acquires the workspace, and onFinish releases it. onBegin sets the totals and starts
 * DownloadWorker. When the worker ends normally, onPostExecute calls finish, and onFinishRequested
 * picks SUCCESS or FAILURE from the counts. A cancel goes through onCancelRequested and ends in
 * complete, called either there or from the worker's onCancelled.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.List;

public class DownloadTask extends Command {

    /**
     * Stays null until onBegin creates it. onCancelRequested checks it through isTaskRunning
     * before cancelling.
     */
    private DownloadWorker worker;

    private FileStorage workspace;

    private List<FileObject> files;

    /**
     * Written by the worker for each file and read by getSourcePath for display. After the loop it
     * still holds the last file.
     */
    FileObject currentFile;

    public DownloadTask(Operation.Callback callback, FileStorage workspace, List<FileObject> files) {
        super(callback);
        this.workspace = workspace;
        this.files = files;
        // The hold is taken at construction, not in onBegin, so it lasts from creation until
        // onFinish releases it.
        workspace.acquire();
        addListener(workspace.getRoot());
    }

    @Override
    protected void onCancelRequested() {
        // If the worker is still running, cancelling it leaves complete to the worker's
        // onCancelled. Otherwise complete is called here directly.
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
        // Success needs every counted file to have succeeded. With 5 files and 4 successes the
        // result is FAILURE, and an empty list gives 0 == 0, which is SUCCESS.
        boolean all = getProgressTracker().getTotalCount() == getProgressTracker().getSuccessCount();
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
        // The byte total is built from the sizes the listed FileObjects report before any transfer
        // starts.
        for (FileObject file : files) {
            getProgressTracker().addTotalBytes(file.getSize());
        }
        getProgressTracker().setTotalCount(files.size());
        markStarted();

        worker = new DownloadWorker();
        worker.execute();
    }

    @Override
    public void onBeforeComplete() {
        String result = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance().createEvent("command", "file_download");
        event.addParam("result", result);
        event.addParam("loc", workspace.getLocation().getKey());
        event.send();
    }

    @Override
    public void onFinish() {
        workspace.release();
    }

    @Override
    public String getTitle() {
        return getSourceDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_downloading);
    }

    @Override
    public String getSourceName() {
        // Any result other than the three listed gives null.
        switch (getResult()) {
            case SUCCESS:
                return getContext().getResources().getString(R.string.msg_download_complete);
            case FAILURE:
                return getContext().getResources().getString(R.string.msg_download_failed);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                // Only a failed run has a target line, which is its error message.
                return getErrorMessage(false);
        }
        return "";
    }

    @Override
    public String getSourcePath() {
        return currentFile == null ? "" : currentFile.getDisplayPath();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getTargetPath() {
        return "";
    }

    private class DownloadWorker extends BackgroundTask<Void, Void, Boolean>{

        public DownloadWorker() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each branch records exactly one result per file, either just before a continue or in
            // the check at the bottom. processed therefore ends equal to the file count unless the
            // run is cancelled.
            for (FileObject f : files) {
                if (isCancelled()) {
                    return false;
                }
                currentFile = f;
                notifyProgress(true);
                boolean success = false;
                try {
                    FileObject file = f;
                    // The workspace is asked for a fresh copy, so the existence and directory
                    // checks see the current state. If that lookup throws, the object from the
                    // list is used as it is.
                    try {
                        // Check whether the file is still existed
                        file = workspace.getFile(f.getPath());
                    } catch (FileSystemException e) {
                        // ignored
                    }

                    // A missing file sets error code 20 and counts as a failure.
                    if (!file.exists()) {
                        setErrorCode(20);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        continue;
                    } else if (file.isDirectory()) {
                    	ErrorReport report = CrashReporter.instance();
                        report.reset();
                        report.setTitle("DOWNLOAD DIRECTORY ERROR");
                        report.setDetail("location:" + f.getLocation().getKey() + ",dir:" + f.isDirectory());
                        report.send();
                    	
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        continue;
                    }

                    File localFile = file.toFile();
                    // When the cached local copy is still valid, nothing is transferred. Its
                    // length is added to the done bytes so the byte progress still moves.
                    if (FileUtils.isCacheValid(localFile, file)) {
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                        getProgressTracker().addDoneBytes(localFile.length());
                        continue;
                    } else {
                        // The transfer receives this worker and a new ProgressReporter.
                        // Afterwards, setReadable and setWritable with ownerOnly false open the
                        // local file to all users, not only its owner.
                        workspace.download(file, localFile, this, new ProgressReporter());
                        localFile.setReadable(true, false);
                        localFile.setWritable(true, false);
                        success = true;
                    }
                } catch (PlainException e) {

                } catch (FileSystemException e) {
                    // The return value of handleException only picks the report message: nonzero
                    // sends the known-reason report and zero the generic one. Either way the file
                    // counts as a failure below.
                    if (handleException(e) != 0) {
                        ErrorReport report = CrashReporter.instance();
                        report.reset();
                        report.setMessage("DOWNLOAD FAILED KNOWN REASON");
                        report.setException(e);
                        report.setDetail("location:" + f.getLocation().getKey());
                        report.send();
                    } else {
                        ErrorReport report = CrashReporter.instance();
                        report.reset();
                        report.setMessage("DOWNLOAD FAILED");
                        report.setException(e);
                        report.setDetail("location:" + f.getLocation().getKey());
                        report.send();
                    }
                }
                // Reached after a download or either exception. A PlainException leaves success
                // false, so the file lands here as a failure with no report.
                if (success) {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                }
            }
            // A last progress notification after the final file. A cancelled run returns false
            // before it gets here.
            notifyProgress(true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A finished run decides its result first; complete() alone left it UNDEFINED.
            DownloadTask.this.finish();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // finish() is ignored once the cancel locked the command, so complete() is called.
            DownloadTask.this.complete();
        }
    }
}
