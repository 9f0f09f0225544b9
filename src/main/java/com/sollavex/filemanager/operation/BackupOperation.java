/*
 * Backs up a list of installed apps by copying each app's file to a path from AppCache, using two
 * background tasks that run one after the other. onBegin starts CountFilesTask, which fills the
 * progress totals. Its onPostExecute starts BackupCopyTask, which copies the apps and then calls
 * finish(). onFinishRequested turns the tracker's counts into a result, and the text getters read
 * that result and the shared currentFile. Cancelling stops whichever task is running and leaves
 * complete() to that task's onCancelled handler.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.File;
import java.util.List;

public class BackupOperation extends Command {
    private List<AppItem> files;
    private CountFilesTask countTask;
    private BackupCopyTask copyTask;

    /**
     * Set by BackupCopyTask on its background thread as each app starts, and read by getTitle. It
     * still holds the last app once the loop ends.
     */
    private AppItem currentFile;

    public BackupOperation(Operation.Callback callback, List<AppItem> appFiles) {
        super(callback);
        files = appFiles;
        addListener(StorageRoot.of(StorageLocation.APP, 0));
    }

    @Override
    protected void onCancelRequested() {
        // Records whether a task was stopped. If one was, completion is left to that task's
        // onCancelled handler, which calls complete(). If not, complete() is called here so the
        // operation still ends.
        boolean canceled = false;
        if (isTaskRunning(countTask)) {
            countTask.cancel();
            canceled = true;
        }
        if (isTaskRunning(copyTask)) {
            copyTask.cancel();
            canceled = true;
        }

        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();

        if (!canceled) complete();
    }

    @Override
    protected void onFinishRequested() {
        // Every app must succeed for SUCCESS, so 3 apps with 2 copied gives FAILURE. An empty list
        // has total 0 and success 0, so it counts as SUCCESS.
        final int successCount = getProgressTracker().getSuccessCount();

        if (getProgressTracker().getTotalCount() == successCount) {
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
        countTask = new CountFilesTask();
        countTask.execute();
    }

    @Override
    public void onBeforeComplete() {
        String code = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance()
                .event("command", "app_backup");

        event.put("result", code);
        event.setCount(getProgressTracker().getProcessed());
        event.send();
    }

    @Override
    public String getTitle() {
        AppItem app = currentFile;
        if (app == null) return "";
        return app.getLabel();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.title_backup);
    }

    @Override
    public String getSourceName() {
        switch(getResult()) {
            case SUCCESS:
                // The backup folder path is the format argument. The singular or plural form
                // depends on how many apps were requested, not on how many were copied.
                if (files.size() == 1) {
                    return getContext().getResources().getString(R.string.msg_backed_up_one, "/backups/apps");
                } else {
                    return getContext().getResources().getString(R.string.msg_backed_up, "/backups/apps");
                }
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
            case FAILURE:
                return getContext().getResources().getString(R.string.msg_backup_failed);
        }

        return null;
    }

    @Override
    public String getTargetName() {
        switch(getResult()) {
            case FAILURE:
                // Only a failure gets a second line, from getErrorMessage; every other result
                // gives an empty string.
                return getErrorMessage(false);
        }

        return "";
    }

    @Override
    public void onFinish() {
        // nothing to do
    }

    private class CountFilesTask extends BackgroundTask<Void, Void, Boolean> {

        public CountFilesTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each app adds its file length to the byte total and one to the item count, so the
            // copy's progress has full totals before any byte moves.
            for (AppItem f : files) {
                getProgressTracker().addTotalBytes(f.getFile().length());
                getProgressTracker().addTotalCount(1);
            }
            return true;
        }

        @Override
        protected void onCancelled(Boolean result) {
            complete();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            markStarted();
            copyTask = new BackupCopyTask();
            copyTask.execute();
        }
    }

    private class BackupCopyTask extends BackgroundTask<Void, Void, Integer> {

        public BackupCopyTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The system storage is acquired once for the whole loop and released after it, also
            // when the loop stops early on cancellation.
            AppCache cache = AppCache.getInstance(getContext());
            FileStorage storage = ViewerRegistry.getByType(StorageLocation.SYSTEM, 0);
            storage.acquire();
            cache.ensureBackupDir();

            for (AppItem file : files) {
                // Checked before each app, so cancellation takes effect between files, and the
                // remaining apps get no result recorded.
                if (isCancelled()) break;

                currentFile = file;
                File dest = cache.getBackupFile(file);
                boolean success = false;

                try {
                    FileObject destination = storage.getFile(dest.getAbsolutePath());
                    final FileObject found = storage.getFile(file.getFile().getAbsolutePath());
                    // A directory already at the backup path is deleted and the path looked up
                    // again, so the copy writes a file there.
                    if (destination.isDirectory()) {
                        storage.delete(destination);
                        destination = storage.getFile(dest.getAbsolutePath());
                    }
                    storage.copyFile(found, storage, destination, false,
                            false, this, new ProgressReporter());
                    success = true;
                } catch (FileSystemException e) {
                    handleException(e);
                    e.printStackTrace();
                } catch (PlainException e) {
                    // nothing to do
                }
                if (success) {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    getProgressTracker().addError(currentFile.getLabel());
                }
            }

            storage.release();

            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            complete();
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyProgress(true);
            // Qualified with the outer class, so no task method of the same name is picked.
            BackupOperation.this.finish();
        }
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    @Override
    public String getTargetPath() {
        return "";
    }
}
