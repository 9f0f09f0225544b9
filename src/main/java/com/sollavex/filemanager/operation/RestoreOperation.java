/*
 * Restores recycle bin items to their original paths in a background task, and pauses for the user
 * when an item conflicts. The constructor sorts the entries and onBegin queues them. RestoreTask
 * drains the queue; a nonzero code from restoreEntry stops it and goes to showConflictDialog. The
 * user's choice starts a new RestoreTask, which applies that choice to currentEntry and then
 * continues with the rest of the queue. The run is a SUCCESS when successes plus skips equal the
 * entry count, and the storage is held from the constructor until onFinish.
 */
package com.sollavex.filemanager.operation;

import android.os.Bundle;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.dialog.OverwriteFileDialog;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.FlaggedException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LinkItem;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * Restores files and folders from the recycle bin
 */
public class RestoreOperation extends Command {


    private FileStorage storage;
    private List<LinkItem> entries;

    /**
     * Shared by successive RestoreTask runs: each run removes entries, so after a conflict the
     * next run resumes where the last one stopped. The conflicting entry has already been removed
     * and is reached through currentEntry.
     */
    private ConcurrentLinkedQueue<LinkItem> pendingEntries = new ConcurrentLinkedQueue<>();
    private LinkItem currentEntry;
    private RestoreTask currentTask;
    /**
     * Sum of the item sizes, used as the byte total for progress.
     */
    private long totalSize;

    /**
     * For a plain conflict these hold the file at the original path and the recycled copy, so the
     * dialog can compare them; restoreEntry resets both at its start.
     */
    private FileObject oldEntry;
    private FileObject newEntry;
    OverwriteFileDialog dialog;

    public RestoreOperation(Operation.Callback callback, FileStorage storage, List<FileObject> files) {
        super(callback);

        this.storage = storage;
        storage.acquire();
        entries = new ArrayList<>();

        // Items are sorted by the DateUpNoSeparate order; each must be a LinkItem or the cast
        // throws ClassCastException.
        for (FileObject entry: FileUtils.sortItems(files, Strings.toSortOrder("DateUpNoSeparate"))) {
            LinkItem item = (LinkItem) entry;
            entries.add(item);
            totalSize += item.getSize();
        }
        addListener(this.storage.getRoot());
    }

    private void showConflictDialog(boolean isDirectory, int errCode) {
        dialog = new OverwriteFileDialog();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("progressTypeString", getSummary());
        dialogArgs.putString("fileName", getTitle());
        dialogArgs.putBoolean("isDirectory", isDirectory);
        dialogArgs.putInt("errCode", errCode);
        dialogArgs.putBoolean("applyToAll", false);
        dialogArgs.putBoolean("directoryRename", true);

        // Dates and sizes are added only for a file conflict with code 1, the code restoreEntry
        // returns after loading both entries.
        if (!isDirectory && errCode == 1) {
            // show the dates and sizes of both files when they are known
            if (oldEntry != null && newEntry != null) {
                dialogArgs.putLong("new_file_date", newEntry.getLastModified());
                dialogArgs.putLong("new_file_size", newEntry.getSize());
                dialogArgs.putLong("old_file_date", oldEntry.getLastModified());
                dialogArgs.putLong("old_file_size", oldEntry.getSize());
            }
        }

        dialog.setArguments(dialogArgs);
        dialog
                .setListener(new OverwriteFileDialog.OverwriteListener() {
                    @Override
                    public void onConflictResolved(ConflictPolicy policy, boolean applyToAll) {
                        // The new task has overwrite set, so it applies the chosen policy to
                        // currentEntry before going on with the queue; each later conflict shows
                        // the dialog again.
                        currentTask = new RestoreTask(true, policy);
                        currentTask.execute();
                    }
                });

        getService().showDialog(this, dialog);
    }

    @Override
    protected void onCancelRequested() {

        boolean taskRunning = isTaskRunning(currentTask);

        if (taskRunning) {
            currentTask.cancel();

        }

        // dismiss the conflict dialog if it is still showing
        if (dialog != null && dialog.isAdded()) {
            // When the fragment is not resumed, the dismissal is deferred through a flag instead
            // of being done now.
            if (dialog.isResumed()) {
                dialog.dismiss();
            } else {
                dialog.setDismissPending(true);
            }
        }

        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();

        // With no task running, for example while the dialog waits, complete() is called here;
        // otherwise the task's onCancelled calls it.
        if (!taskRunning) {
            complete();
        }

    }


    @Override
    protected void onFinishRequested() {
        // Example: 5 entries, 3 restored and 2 skipped gives SUCCESS; if any one fails, the result
        // is FAILURE.
        if (getProgressTracker().getSuccessCount() + getProgressTracker().getSkippedCount() == entries.size()) {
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

        getProgressTracker().setIndeterminate(true);
        getProgressTracker().setTotalBytes(totalSize);
        getProgressTracker().setTotalCount(entries.size());
        markStarted();

        // The queue is filled here rather than in the constructor; the first task uses NORMAL and
        // has no conflict to apply.
        pendingEntries.addAll(entries);
        currentTask = new RestoreTask(false, ConflictPolicy.NORMAL);
        currentTask.execute();
    }

    @Override
    public void onBeforeComplete() {
        String result = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance()
                .newEvent("command", "file_restore");
        event.put("result", result);
        event.put("loc", storage.getLocation().getKey());
        // The processed count from the tracker is sent as the event value.
        event.setValue(getProgressTracker().getProcessed());
        event.send();
    }

    @Override
    public void onFinish() {
        storage.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_restoring_from_recycle_bin);
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                // For a single success the message names the original file of the first sorted
                // entry; otherwise a plural count is used.
                int success = getProgressTracker().getSuccessCount();
                if (success == 1) {
                    String name = PathUtils.getFileName(entries.get(0).getOriginalPath());
                    return getContext().getResources()
                            .getString(R.string.msg_restored_single_item, name);
                }
                return getContext().getResources()
                        .getQuantityString(R.plurals.msg_restored_items_plurals, success, success);

            case FAILURE:
                return getContext().getString(R.string.msg_restore_failed);

            case CANCELLED:
                return getContext().getString(R.string.cancelled);

            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() { return ""; }

    @Override
    public String getSourcePath() { return ""; }

    @Override
    public String getTargetPath() {
        // Copied to a local because the background task reassigns currentEntry.
        LinkItem current = currentEntry;
		if (current == null) {
			return "";
		}
		return current.getOriginalPath();
    }

    @Override
    public int getType() {
        return 10;
    }


    private class RestoreTask extends BackgroundTask<Void, Void, Integer> {
        boolean overwrite;
        ConflictPolicy resolution;

        public RestoreTask(boolean overwrite, ConflictPolicy resolution) {
            super(TaskPriority.NORMAL);
            this.overwrite = overwrite;
            this.resolution = resolution;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // overwrite is true only for tasks started from the dialog; a nonzero code while
            // applying the choice is only reported, and no dialog is shown for it.
            if (overwrite) {
                int err = resolveConflict(currentEntry, resolution);
                if (err != 0) {
                    ErrorReport report = CrashReporter.newReport();
                    report.setMessage("PROCCED OVERWRITE RECYCLE BIN ERROR");
                    report.setCode(err);
                    report.send();
                }
            }

            while (!pendingEntries.isEmpty()) {
                // Cancellation is checked between entries; entries left in the queue are not
                // processed.
                if (isCancelled()) { return 0; }
                LinkItem entry = pendingEntries.remove();

                // Queued entries always use NORMAL; a conflict returns its code at once and leaves
                // later entries queued for the next task.
                int err = restoreEntry(entry, ConflictPolicy.NORMAL);
                if (err != 0) {
                    return err;
                }
            }

            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            complete();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                RestoreOperation.this.finish();
            } else {

                // A nonzero result is a conflict on currentEntry; the dialog's choice resumes the
                // restore.
                showConflictDialog(currentEntry.isDirectory(), result);
            }

        }

        int resolveConflict(LinkItem entry, ConflictPolicy resolution) {
            switch (resolution) {
                case OVERWRITE:
                    return restoreEntry(entry, ConflictPolicy.OVERWRITE);

                case RENAME:
                    return restoreEntry(entry, ConflictPolicy.RENAME);

                case SKIP:
                    // Skipped entries count toward SUCCESS in onFinishRequested together with
                    // successes.
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                    return 0;

                // CANCEL calls requestCancel(), which cancels this run, and still counts the entry as
                // skipped.
                case CANCEL:
                    RestoreOperation.this.requestCancel();
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                    return 0;
            }
            return 0;
        }

        // returns 0 when done, otherwise the error code passed to the conflict dialog
        int restoreEntry(LinkItem entry, ConflictPolicy policy) {
            // currentEntry is set first so that the dialog and getTargetPath refer to this item.
            currentEntry = entry;
            oldEntry = null;
            newEntry = null;
            try {
                RecycleBinFileSystem.restoreItem(storage, entry, policy, this);

                getProgressTracker().addDoneBytes(entry.getSize());
                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);

            } catch (FlaggedException e) {
                // A FlaggedException means a conflict: a set flag returns 2; otherwise the file at
                // the original path and the recycled file are loaded for comparison and 1 is
                // returned.
                if (e.getFlag()) {
                    return 2;
                } else {
                    try {
                        oldEntry =  storage.getFile(entry.getOriginalPath());
                        newEntry = storage.getFile(entry.getRecycledPath());
                    } catch (FileSystemException fs) {
                        oldEntry = null;
                        newEntry = null;
                    }

                    return 1;
                }
            } catch (FileSystemException | PlainException e) {
                getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                getProgressTracker().addError(entry.getName());
            }

            // Reached only after a success or a plain failure; conflict returns skip this progress
            // update.
            notifyProgress(true);

            return 0;
        }


    }

}
