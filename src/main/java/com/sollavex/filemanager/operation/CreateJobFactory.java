/*
 * Collects what a new file or folder needs and turns it into a CreateCommand that creates it on a
 * background task. init stores the storage, the parent folder and the kind, and setFileName stores
 * the name and moves the operation to FILLED. createJob copies all four into a new command, so a
 * name not yet set reaches the command as null. The command takes its own hold on the storage when
 * it is built and gives it back in onFinish. It records exactly one success or one failure on its
 * tracker, and that success count alone decides between SUCCESS and FAILURE.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.util.BackgroundTask;

/**
 * Operation for a new file or folder: init gives the storage, the parent folder and the kind, the
 * name prompt sets the name, and createJob hands them to a CreateCommand.
 */
public class CreateJobFactory extends Operation {

    private FileStorage storage;
    private String dirPath;
    private boolean isDirectory;
    private String fileName;

    public static CreateJobFactory create() {
        return new CreateJobFactory();
    }

    public void init(FileStorage storage, String dirPath, boolean isDirectory, Callback callback) {
        this.storage = storage;
        this.dirPath = dirPath;
        this.isDirectory = isDirectory;
        setCallback(callback);
    }

    /**
     * The operation is filled once the name is known.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Any call moves the state to FILLED, whatever the name.
        setState(State.FILLED);
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirPath() {
        return dirPath;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    @Override
    public Command createJob() {
        return new CreateCommand(getCallback(), storage, dirPath, fileName, isDirectory);
    }

    /**
     * Creates one file or folder. An existing name is never overwritten: it fails with the
     * "file exists" message.
     */
    public static class CreateCommand extends Command {
        private final FileStorage storage;
        private final String dirPath;
        private final String name;
        private final boolean isDirectory;
        /**
         * Set when the target already exists; it selects the "file exists" message and leaves the
         * error detail empty.
         */
        private boolean nameConflict;
        private CreateTask task;

        public CreateCommand(Operation.Callback callback, FileStorage storage, String dirPath,
                             String name, boolean isDirectory) {
            super(callback);
            this.storage = storage;
            this.dirPath = dirPath;
            this.name = name;
            this.isDirectory = isDirectory;
            // Acquired here and released in onFinish.
            storage.acquire();
            addListener(storage.getRoot());
        }

        @Override
        protected void onCancelRequested() {
            // A running task reaches complete through its onCancelled; otherwise complete is
            // called here, so it runs once either way.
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
            // Only one item is ever tried, so a success count of 1 means it was created.
            if (getProgressTracker().getSuccessCount() == 1) {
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
            // Creation is a single step with no byte progress, so the tracker shows an
            // indeterminate state with a total of 1.
            getProgressTracker().setIndeterminate(true);
            getProgressTracker().setStopped(true);
            getProgressTracker().setTotalCount(1);
            markStarted();

            task = new CreateTask();
            task.execute();
        }

        @Override
        public void onBeforeComplete() {
            Analytics.AnalyticsEvent event = Analytics.getInstance()
                    .newEvent("command", isDirectory ? "new_folder" : "new_file");
            event.put("result", Analytics.ResultLabel.of(getResult()));
            event.put("loc", storage.getLocation().getKey());
            event.send();
        }

        @Override
        public void onFinish() {
            // Releases the hold taken in the constructor.
            storage.release();
        }

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public int getType() {
            return 14;
        }

        @Override
        public String getSummary() {
            return getContext().getString(isDirectory ? R.string.dialog_title_new_folder
                    : R.string.dialog_title_new_file);
        }

        @Override
        protected String getSourceName() {
            switch (getResult()) {
                case SUCCESS:
                    return getContext().getString(isDirectory ? R.string.msg_create_folder_success
                            : R.string.msg_create_file_success, name);
                case FAILURE:
                    if (nameConflict) {
                        return getContext().getString(R.string.msg_file_exists);
                    }
                    return getContext().getString(isDirectory ? R.string.msg_create_folder_failure
                            : R.string.msg_create_file_failure);
                case CANCELLED:
                    return getContext().getString(R.string.cancelled);
                default:
                    return null;
            }
        }

        @Override
        protected String getTargetName() {
            if (getResult() == Operation.Result.FAILURE && !nameConflict) {
                // The flag passed to getErrorMessage is true only for SD card storage; a name
                // conflict shows no detail at all.
                return getErrorMessage(storage.getLocation() == StorageLocation.SDCARD);
            }
            return "";
        }

        @Override
        public String getSourcePath() {
            return "";
        }

        @Override
        public String getTargetPath() {
            // Built from the folder and the name on each call; the task looks the item up by this
            // path.
            return PathUtils.resolveChildPath(dirPath, name);
        }

        private class CreateTask extends BackgroundTask<Void, Void, Boolean> {
            CreateTask() {
                super(TaskPriority.NORMAL);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean created = false;
                try {
                    // The existence check runs before any create call, so an existing file or
                    // folder is reported as a conflict and not overwritten.
                    FileObject item = storage.getFile(getTargetPath());
                    if (item.exists()) {
                        nameConflict = true;
                    } else if (isDirectory) {
                        created = storage.createDirectory(item, false);
                    } else {
                        created = storage.createFile(item);
                    }
                    // A folder creation that returns false without a conflict or an exception gets
                    // error code 140; a failed file creation gets no code here.
                    if (!created && !nameConflict && isDirectory) {
                        setErrorCode(140);
                    }
                } catch (FileSystemException e) {
                    handleException(e);
                }
                // Every path through the task records exactly one result, so the total of 1 set in
                // onBegin is always met.
                if (created) {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    getProgressTracker().addError(name);
                }
                notifyProgress(true);
                return created;
            }

            @Override
            protected void onCancelled(Boolean result) {
                // When cancelled, the task completes the command itself because onCancelRequested
                // leaves that to a running task.
                complete();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                CreateCommand.this.finish();
            }
        }
    }
}
