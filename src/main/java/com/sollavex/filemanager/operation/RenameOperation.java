/*
 * Renames a list of entries on one storage in a background task, pairing each entry with the new
 * name at the same index. onBegin sets the tracker total to the entry count and starts RenameTask,
 * which records one success or failure per entry. onFinishRequested reports SUCCESS only when
 * every entry succeeded. A new name that differs only in letter case goes through a free temporary
 * file first, and a failed step moves the item back. The storage is acquired in the constructor
 * and released in onFinish.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.util.BackgroundTask;

import java.util.List;

public class RenameOperation extends Command {

    private FileStorage storage;
    private List<FileObject> entries;

    private FileObject currentEntry;
    private String newName;

    private RenameTask task;

    private List<String> names;

    /**
     * Set when a destination already exists, so that a FAILURE result shows the file-exists
     * message; it is cleared at the start of each run.
     */
    private boolean nameConflict;

    /**
     * Acquires the storage here so it stays held until onFinish releases it, and adds the storage
     * root as a listener.
     */
    public RenameOperation(Operation.Callback callback, FileStorage storage, List<String> names, List<FileObject> entries, RenameAction.RenameMode expected) {
        super(callback);


        this.storage = storage;

        this.names = names;
        this.entries = entries;

        storage.acquire();
        this.addListener(storage.getRoot());
    }

    @Override
    protected void onCancelRequested() {
        // A running task is cancelled, and its onCancelled calls complete(); with no task running,
        // complete() is called here instead.
        boolean taskRunning = isTaskRunning(task);

        if (taskRunning) {
            task.cancel();
        }

        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();

        if (!taskRunning) {
            complete();
        }
    }

    @Override
    protected void onFinishRequested() {
        // Example: 3 entries with 2 successes gives FAILURE; an entry whose name did not change
        // counts as a success.
        if (getProgressTracker().getTotalCount() == getProgressTracker().getSuccessCount()) {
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
        // Progress is indeterminate and only counts are tracked, one per entry.
        getProgressTracker().setIndeterminate(true);
        getProgressTracker().setStopped(true);
        getProgressTracker().setTotalCount(entries.size());
        markStarted();

        task = new RenameTask();
        task.execute();
    }

    @Override
    public void onBeforeComplete() {
        String result = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance()
                .newEvent("command", "file_rename");
        event.put("result", result);
        event.put("loc", storage.getLocation().getKey());
        event.send();
    }

    @Override
    public void onFinish() {
        storage.release();
    }

    @Override
    public String getTitle() {
        return getSourceDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.dialog_title_rename_file);
    }

    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                return getContext().getResources().getString(R.string.msg_rename_file_success);

            case FAILURE:

                // The flag covers any entry in the run, so one conflict among several failures
                // still selects the file-exists message.
                if (nameConflict) {
                    return getContext().getResources().getString(R.string.msg_file_exists);
                }
                return getContext().getResources().getString(R.string.msg_rename_file_failure);

            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);

            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                // The boolean tells getErrorMessage whether the storage is the SD card location.
                return getErrorMessage(storage.getLocation() == StorageLocation.SDCARD);

            default:
                return "";
        }
    }

    @Override
    public String getSourcePath() {
        // currentEntry is written by the background loop; copying it to a local keeps the null
        // check and getPath on the same object.
        FileObject current = currentEntry;
		if (current == null) {
			return "";
		}
		return current.getPath();
    }

    @Override
    public String getTargetPath() {
        FileObject current = currentEntry;
		if (current == null) {
			return "";
		}
		// newName is set in the same loop step as currentEntry, so this target path matches the
		// entry shown by getSourcePath.
		return PathUtils.resolveChildPath(PathUtils.getParentPath(current.getPath()), newName);
    }

    @Override
    public int getType() {
        return 8;
    }


    private class RenameTask extends BackgroundTask<Void, Void, Boolean> {
        public RenameTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Cleared for each run so that a conflict from an earlier run cannot change the
            // failure message.
            nameConflict = false;

            // The loop stops between entries once the task is cancelled.
            for(int i = 0; i < entries.size(); i++) {
                if (isCancelled()) {
                    break;
                }
                // currentEntry and newName are read by getSourcePath and getTargetPath, and
                // notifyProgress follows so that the display shows the entry being renamed.
                currentEntry = entries.get(i);
                newName = names.get(i);
                notifyProgress(true);
                if (renameEntry(currentEntry, newName)) {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    // The entry's name is added to the tracker's error list for the failure
                    // report.
                    getProgressTracker().addError(currentEntry.getName());
                }
            }
            notifyProgress(true);
            // Always true; onFinishRequested decides the result from the tracker counts.
            return true;
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Only completes, because onCancelRequested has already set the CANCELLED result.
            complete();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            RenameOperation.this.finish();
        }

        boolean renameEntry(FileObject entry, final String newName) {
            // Returns true so the tracker counts an unchanged name as a success without touching
            // storage.
            if (entry.getName().equals(newName)) {
                // DO NOT RENAME IF THE NAME DIDN"T CHANGE
                return true;
            }
            // source tracks where the item currently is: the entry itself, or the temp file after
            // a case-only rename; restoreName uses it to move the item back.
            FileObject source = entry;
            // a name that differs only in letter case is first renamed to a temporary name
            if (PathUtils.isSameNameIgnoreCase(entry.getName(), newName)) {
                try {
                    // With no free temp name the entry fails before anything has moved.
                    FileObject temp = FileUtils.findFreeTempFile(storage, entry);
                    if (temp == null) {
                        return false;
                    }

                    storage.moveFile(entry, temp, this, null);
                    // If the temp location cannot be read back as a file object, the item is moved
                    // back to its original name and the entry fails.
                    source = storage.getFile(temp.getAbsolutePath());
                    if (source == null) {
                        restoreName(entry, temp);
                        return false;
                    }
                } catch (FileSystemException e) {
                    handleException(e);
                    return false;
                } catch (PlainException e) {
                    return false;
                }
            }

            try {
                // The destination uses the entry's own parent, so the item stays in the same
                // folder.
                final String newPath = PathUtils.resolveChildPath(entry.getParentPath(), newName);
                final FileObject dest = storage.getFile(newPath);
                // If a later step fails after the temp rename, the item is moved back to its
                // original name.
                if (dest == null) {
                    restoreName(entry, source);
                    return false;
                }
                // An existing destination is not overwritten: the conflict flag is set, the item
                // is put back and the entry fails.
                if (dest.exists()) {
                    nameConflict = true;
                    restoreName(entry, source);
                    return false;
                }
                storage.moveFile(source, dest, this, null);
            } catch (FileSystemException e) {
                e.printStackTrace();
                handleException(e);
                restoreName(entry, source);
                return false;
            } catch (PlainException e) {
                restoreName(entry, source);
                return false;
            }

            return true;
        }

        private void restoreName(FileObject entry, FileObject source) {
            // When source is still the entry itself nothing has moved, so there is nothing to
            // undo.
            if (source == entry) {
                return;
            }
            try {
                // Any failure while moving back is printed and swallowed, so the loop goes on to
                // the next entry.
                FileObject original = storage.getFile(entry.getAbsolutePath());
                if (original != null) {
                    storage.moveFile(source, original, this, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
