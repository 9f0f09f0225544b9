/*
 * Copies one local file to an entry on a destination storage in a background task and tracks it as
 * a single item. onBegin sets the totals from the file length and starts UploadTask, which copies
 * the file and then moves the local file's modified time forward. When handleException returns 50,
 * the task returns 11 and onPostExecute shows a retry dialog. Retrying starts a fresh UploadTask;
 * declining records a failure and finishes. Both storages are acquired in the constructor and
 * released in onFinish.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.dialog.RetryDialogFragment;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UploadOperation extends Command {

    private UploadTask currentTask;
    private FileStorage storage;
    private FileStorage destination;
    private FileObject entry;
    private File file;

    public UploadOperation(Operation.Callback callback, FileStorage storage, File file, FileStorage destination,
                           FileObject entry) {
        super(callback);

        this.storage = storage;
        this.file = file;
        this.destination = destination;
        this.entry = entry;

        storage.acquire();
        destination.acquire();
        this.addListener(storage.getRoot());
        this.addListener(destination.getRoot());
    }

    /**
     * Reached only in the retry case; a retry leaves the tracker as it is, because that attempt
     * reset the done bytes to 0 and recorded no result.
     */
    private void promptOverwrite() {

        RetryDialogFragment dialog = RetryDialogFragment.newInstance(
                file.getName());
        dialog
                .setCallback(new RetryDialogFragment.RetryCallback() {
                    @Override
                    public void onResult(boolean retry) {
                        if (retry) {
                            currentTask = new UploadTask();
                            currentTask.execute();
                        } else {
                            getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                            finish();
                        }
                    }
                });
        getService().showDialog(this, dialog);

    }


    @Override
    protected void onCancelRequested() {

        // With no task running, for example while the retry dialog waits, complete() is called
        // here; otherwise the task's onCancelled calls it.
        boolean taskRunning = isTaskRunning(currentTask);

        if (taskRunning) {
            currentTask.cancel();
        }

        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();

        if (!taskRunning) {
            complete();
        }

    }


    @Override
    protected void onFinishRequested() {
        // With one item, the result is SUCCESS only if that item was recorded as a success.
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
        // Total bytes and spare both take the local file length, which is 0 if the file does not
        // exist.
        getProgressTracker().setTotalBytes(file.length());
        getProgressTracker().setTotalCount(1);
        getProgressTracker().setSpare(file.length());
        markStarted();
        currentTask = new UploadTask();
        currentTask.execute();
    }


    @Override
    public void onBeforeComplete() {
        String result = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance()
                .newEvent("command", "file_update");
        event.put("result", result);
        event.put("loc", destination.getLocation().getKey());
        event.send();
    }

    @Override
    public void onFinish() {
        storage.release();
        destination.release();
    }

    @Override
    public String getTitle() {
        // destination file name
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.dialog_title_upload_file);
    }

    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                return getContext().getResources().getString(R.string.msg_upload_complete);

            case FAILURE:
                return getContext().getResources().getString(R.string.msg_upload_failed);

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
                return getErrorMessage(false);
            default:
                return "";
        }
    }

    @Override
    public String getSourcePath() {
        File current = file;
		if (current == null) {
			return "";
		}
		return current.getAbsolutePath();
    }

    @Override
    public String getTargetPath() {
        FileObject current = entry;
		if (current == null) {
			return "";
		}
		return current.getPath();
    }

    @Override
    public int getType() {
        return 5;
    }


    private class UploadTask extends BackgroundTask<Void, Void, Integer> {
        public UploadTask() {
            super(TaskPriority.NORMAL);
        }



        @Override
        protected void onCancelled() {
            // Only completes, because onCancelRequested has already set the CANCELLED result.
            complete();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                // The local file is looked up through the source storage by its absolute path and
                // copied to entry on the destination, with progress going through a
                // ProgressReporter.
                FileObject source = storage.getFile(file.getAbsolutePath());
                ProgressReporter handler = new ProgressReporter();
                storage.copyFile(source, destination, entry, true, false, this, handler);
                // Sets the modified time to now, moved forward to a whole second and then past the
                // next one; example: mod 1000123 gives modInt 123 and mod 1002000.
                long mod = System.currentTimeMillis();
                int modInt = (int) (mod % 1000);
                mod = mod + 2000 - modInt;
                file.setLastModified(mod);

                // the file system did not keep the time exactly as set
                if (mod != file.lastModified()) {
                    try {
                        Thread.sleep(2000 - modInt + 50); // wait until the rounded time has passed
                    } catch (InterruptedException e) {
                    }
                    // As a fallback, the file is grown by one byte, shrunk back and synced, which
                    // leaves its length and content as before; IOExceptions are ignored and the
                    // upload still counts as a success.
                    RandomAccessFile raf = null;
                    try {
                        raf = new RandomAccessFile(file, "rw");
                        long len = raf.length();
                        raf.setLength(len + 1);
                        raf.setLength(len);
                        raf.getFD().sync();
                    } catch (IOException e) {
                    } finally {
                        if (raf != null) {
                            try {
                                raf.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }


                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                notifyProgress(true);
                return 0;
            } catch (FileSystemException e) {
                // Code 50 resets the done bytes and records nothing so that a retry starts from
                // zero; any other code records a failure and falls through to return 0, so
                // onPostExecute finishes.
                int err = handleException(e);
                if (err == 50) {
                    getProgressTracker().setDoneBytes(0);
                    // 11 makes onPostExecute ask the user whether to retry
                    return 11;
                } else {
                    getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                }

            } catch (PlainException e) {
                // A PlainException fails the item with no offer to retry.
                getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 11) {
                promptOverwrite();
            } else {
                UploadOperation.this.finish();
            }
        }

    }

}
