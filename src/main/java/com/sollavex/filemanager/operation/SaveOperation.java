/*
 * Runs the save in two background phases. CollectItemsTask queues every item and sums the sizes
 * into the progress tracker; TransferTask then pops items from that shared queue and writes each
 * into the target storage. When a TransferTask meets an existing name it returns a non-zero code
 * instead of writing, and its onPostExecute opens the dialog. The dialog's listener starts a new
 * TransferTask, which first applies the chosen policy to the item left in currentItem and
 * targetFile and then carries on. processNext chains these tasks and calls finish() once the queue
 * is empty.
 */
package com.sollavex.filemanager.operation;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.OverwriteFileDialog;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.OneShotStreamFile;
import com.sollavex.filemanager.intents.ParcelFileStreamSource;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.ReleasableStreamSource;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Writes shared content into one directory item by item. When the target name is taken it stops
 * and asks through OverwriteFileDialog.
 */
public class SaveOperation extends Command {
    private static final Logger LOG = AppLogger.getClassLogger(SaveOperation.class);
    /**
     * The file being written for currentItem. It is set on the transfer thread and read by the
     * conflict dialog, getTargetPath and error recording.
     */
    private FileObject targetFile;
    private OverwriteFileDialog dialog;
    private Intent intent;
    private List<SaveItem> items;
    private FileStorage targetDir;
    private String targetName;
    private FileObject targetInfo;
    /**
     * The dialog's apply-to-all answer. While it is true, later conflicts in the running task take
     * the chosen policy without asking.
     */
    private boolean applyToAll;
    /**
     * Filled by CollectItemsTask and drained by TransferTask. processNext checks it to choose
     * between starting another task and calling finish().
     */
    private LinkedList<SaveItem> pendingItems;
    private CollectItemsTask collectTask;
    private TransferTask transferTask;
    private SaveItem currentItem;
    private ConflictPolicy conflictPolicy;

    public static class SaveItem {
        public Uri uri;
        public String mimeType;
        public String name;
        public byte[] content;
        public AssetFileDescriptor descriptor;
        public Long sizeCache;

        public SaveItem(Uri uri, String mimeType, String name) {
            this.uri = uri;
            // A missing type falls back to the generic binary type.
            if (mimeType == null) {
                this.mimeType = "application/octet-stream";
            } else {
                this.mimeType = mimeType;
            }
            this.name = name;
            validateName();
        }

        public SaveItem(Uri uri, AssetFileDescriptor descriptor, String mimeType, String name, long sizeOption) {
            this(uri, mimeType, name);
            this.descriptor = descriptor;
            // -1 means the caller had no size, which leaves sizeCache null so getSize works it out
            // later.
            if (sizeOption != -1) {
                sizeCache = sizeOption;
            }
        }

        public SaveItem(String text, String name) {
            // Text is encoded with the platform default charset, so the byte count depends on it;
            // with UTF-8, hello gives 5 bytes.
            byte[] bytes = text.getBytes(Charset.defaultCharset());
            this.content = bytes;
            mimeType = "text/plain";
            this.name = name;
            validateName();
        }

        private void validateName() {
            // An empty name is replaced with a fixed fallback and reported as fatal, with the uri
            // and type as detail, so the item can still be saved.
            if (TextUtils.isEmpty(name)) {
                name = "unknown_shared_file";
                ErrorReport report = CrashReporter.getInstance();
                report.addMessage("Save filename empty");
                report.markFatal();
                report.addDetail(String.valueOf(uri) + " , " + mimeType);
                report.send();
            }
        }

        boolean isDescriptorBacked() {
            // True only for a descriptor whose declared length is unknown, meaning its data runs
            // to the end of the file. Only such descriptors are written straight from their
            // ParcelFileDescriptor.
            return descriptor != null && descriptor.getDeclaredLength() < 0;
        }

        void closeDescriptor() {
            if (descriptor != null) {
                try {
                    // Close errors are ignored so the cleanup loops in reset and onFinish go on to
                    // the remaining items.
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        String getName() {
            return name;
        }

        long getSize() {
            // The first answer is cached. Uri items take the descriptor's length, or -1 if they
            // have no descriptor; text items take their byte count.
            if (sizeCache != null) {
                return sizeCache;
            }
            if (uri != null) {
                if (this.descriptor != null) {
                    this.sizeCache = this.descriptor.getLength();
                } else {
                    this.sizeCache = -1L;
                }
            } else {
                this.sizeCache = (long) content.length;
            }
            return sizeCache;
        }

        InputStream openStream(Context c) throws IOException {
            if (descriptor != null)
                return new AssetFileDescriptor.AutoCloseInputStream(descriptor);
            // A uri item without a descriptor cannot be read. The IOException makes transferItem
            // record it as a failure.
            if (uri != null)
                throw new IOException("no asset file descriptor");
            return new ByteArrayInputStream(content);
        }

        String getMimeType() {
            return mimeType;
        }

        ParcelFileDescriptor openParcelFileDescriptor() {
            if (isDescriptorBacked()) {
                return this.descriptor.getParcelFileDescriptor();
            }
            return null;
        }

        String getPath() {
            if (uri != null) {
                return uri.getPath();
            }
            return name;
        }
    }

    public SaveOperation(Operation.Callback callback, Intent anotherState, List<SaveItem> saveItems, FileStorage destinationSource, FileObject pThisDestination) {
        super(callback);
        intent = anotherState;
        items = saveItems;
        targetDir = destinationSource;
        targetInfo = pThisDestination;
        // Acquired for the life of the operation and released in onFinish.
        destinationSource.acquire();

        addListener(destinationSource.getRoot());
    }

    private String buildTargetPath(SaveItem item) {
        final String dirPath = targetInfo.getAbsolutePath();
        if (TextUtils.isEmpty(dirPath)) {
            throw new IllegalArgumentException();
        }
        return PathUtils.resolveChildPath(dirPath, item.getName());
    }

    private void processNext() {
        // An empty or never-filled queue ends the operation. Otherwise a fresh TransferTask is
        // started, because each task runs only until the queue empties or a conflict needs an
        // answer.
        if (pendingItems == null || pendingItems.isEmpty()) {
            notifyProgress(true);
            if (getProgressTracker().getTotalBytes() != getProgressTracker().getDoneBytes()) {
                LOG.severe("Total : " + getProgressTracker().getTotalBytes() + " != Progress : " + getProgressTracker().getDoneBytes());
            }
            finish();
        } else {
            transferTask = new TransferTask();
            transferTask.execute();
        }
    }

    /**
     * errCode is the TransferTask result: 1 for an existing file, 2 for a folder under that name.
     */
    private void showErrorDialog(int errCode) {
        dialog = new OverwriteFileDialog();
        final Bundle args = new Bundle();
        args.putString("progressTypeString", getSummary());
        args.putString("fileName", targetFile.getName());
        // The dialog is told the target is a file and is offered the apply-to-all option. Its
        // answer comes back through the listener below.
        args.putBoolean("isDirectory", false);
        args.putInt("errCode", errCode);
        args.putBoolean("applyToAll", true);
        args.putBoolean("directoryRename", false);
        dialog.setArguments(args);
        dialog.setListener(new OverwriteFileDialog.OverwriteListener() {
            @Override
            public void onConflictResolved(ConflictPolicy policy, boolean isApplyToAll) {
                // The answer is stored on the operation. The new task carries the policy with its
                // one-shot flag set, so its first step resolves the item that caused the conflict.
                applyToAll = isApplyToAll;
                conflictPolicy = policy;
                transferTask = new TransferTask(true, policy);
                transferTask.execute();
            }
        });

        getService().showDialog(this, dialog);
    }

    @Override
    protected void onCancelRequested() {
        boolean canceled = false;
        if (isTaskRunning(collectTask)) {
            collectTask.cancel();
            canceled = true;
        }
        if (isTaskRunning(transferTask)) {
            transferTask.cancel();
            canceled = true;
        }
        // While the dialog waits, no task is running, so complete() below ends the operation. A
        // dialog that is not resumed is flagged to dismiss later instead of being dismissed now.
        if(dialog != null && dialog.isAdded()) {
            if (dialog.isResumed()) {
                dialog.dismiss();
            } else {
                dialog.setDismissPending(true);
            }
        }

        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();

        if (!canceled) complete();
    }

    @Override
    protected void onFinishRequested() {
        // Skipped items count as handled. With 4 items, 3 saved and 1 skipped gives SUCCESS, while
        // 3 saved and 1 failed gives FAILURE.
        final int successCount = getProgressTracker().getSuccessCount();
        final int skippedCount = getProgressTracker().getSkippedCount();

        if (getProgressTracker().getTotalCount() == successCount + skippedCount) {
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
        // The name of the target's parent folder is kept for the analytics tag sent in
        // onBeforeComplete.
        targetName = PathUtils.getFileName(targetInfo.getParentPath());
        collectTask = new CollectItemsTask();
        collectTask.execute();
    }

    @Override
    public void onBeforeComplete() {
        String code = Analytics.ResultLabel.of(getResult());
        Analytics.AnalyticsEvent event = Analytics.getInstance()
                .event("command", "file_save");

        event.put("result", code);
        event.put("tgt", targetName);
        event.setCount(getProgressTracker().getProcessed());
        event.send();
    }

    @Override
    public void onFinish() {
        // Runs once the operation is over, so every item's descriptor is closed here and the
        // constructor's acquire is balanced.
        for (SaveItem item : items) {
            item.closeDescriptor();
        }
        targetDir.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_copying);
    }

    @Override
    public String getSourceName() {
        switch(getResult()) {
            case SUCCESS:
                // When there were items but none was saved, for example when every item was
                // skipped, success shows no message.
                if (getProgressTracker().getSuccessCount() == 0 && getProgressTracker().getTotalCount() != 0) {
                    return "";
                }

                // The message counts the requested items, not the saved ones, so 3 items with 1
                // skipped still reports 3.
                int total = items.size();
                if (total == 1) {
                    String name = items.get(0).getName();
                    return getContext().getResources().getString(R.string.msg_copied_single_item, name, targetInfo.getAbsolutePath());
                } else {
                    return getContext().getResources().getQuantityString(R.plurals.msg_copied_items_plurals, total, total, targetInfo.getAbsolutePath());
                }
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
            case FAILURE:
                return getContext().getResources().getString(R.string.msg_copy_failed);
        }

        return null;
    }

    @Override
    public String getTargetName() {
        switch(getResult()) {
            case FAILURE:
                return getErrorMessage(targetDir.getLocation() == StorageLocation.SDCARD);
        }

        return "";
    }

    @Override
    public String getSourcePath() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.getPath();
    }

    @Override
    public String getTargetPath() {
        if (targetFile == null) {
            return "";
        }
        return targetFile.getDisplayPath();
    }

    @Override
    public int getType() {
        return 12;
    }

    private class CollectItemsTask extends BackgroundTask<Void, Void, Void> {

        public CollectItemsTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The queue is rebuilt from the item list each time this runs, keeping the list's
            // order.
            pendingItems = new LinkedList<>();
            try {
                for (SaveItem item : items) {
                    // Cancellation leaves the loop through PlainException. Items already queued
                    // stay queued and counted.
                    if (isCancelled()) throw new PlainException();
                    pendingItems.offer(item);
                    final long size = item.getSize();
                    // An unknown size (-1) makes the progress display indeterminate, and that -1
                    // is still added to the byte total.
                    if (size == -1) {
                        getProgressTracker().setIndeterminate(true);
                    }

                    getProgressTracker().addTotalBytes(size);
                    getProgressTracker().addTotalCount(1);
                }
            } catch (PlainException ignore) {}
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            complete();
        }

        @Override
        protected void onPostExecute(Void result) {
            markStarted();
            processNext();
        }
    }

    private class TransferTask extends BackgroundTask<Void, Void, Integer> {
        /**
         * One-shot flag. When true, the first loop pass applies defaultPolicy to the item left
         * over from the previous task's conflict instead of popping a new item.
         */
        boolean applyToAll;
        /**
         * The policy chosen in the dialog, or NORMAL for tasks started by processNext.
         */
        ConflictPolicy defaultPolicy;

        public TransferTask(boolean b, ConflictPolicy pCurrentPolicy) {
            super(TaskPriority.NORMAL);
            applyToAll = b;
            defaultPolicy = pCurrentPolicy;
        }

        public TransferTask() {
            this(false, ConflictPolicy.NORMAL);
        }

        private void applyPolicy(ConflictPolicy pConflictPolicy) {
            // OVERWRITE writes to the existing target, RENAME writes to a unique name picked by
            // resolveUnique, SKIP only records the item as skipped, and CANCEL asks the operation
            // to cancel.
            switch (pConflictPolicy) {
                case OVERWRITE:
                    transferItemWithOverwrite(false);
                    break;
                case RENAME:
                    transferItemWithOverwrite(true);
                    break;
                case SKIP:
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                    break;
                case CANCEL:
                    SaveOperation.this.requestCancel();
                    break;
            }
        }

        private void transferItem(boolean renamed, CancelSignal cancelSignal) {
            boolean successed = false;
            ReleasableStreamSource streamSource = null;

            try {
                if (renamed) {
                    // The new name replaces targetFile, so error recording and getTargetPath show
                    // the renamed file.
                    targetFile = targetDir.resolveUnique(targetFile, false);
                }
                notifyProgress(true);

                final String mimeType = currentItem.getMimeType();
                final long size = currentItem.getSize();
                // Whole-file descriptors are written from their ParcelFileDescriptor. Anything
                // else is read through openStream, wrapped in a OneShotStreamFile.
                if (currentItem.isDescriptorBacked()) {
                    streamSource = new ParcelFileStreamSource(currentItem.openParcelFileDescriptor());
                } else {
                    streamSource = new OneShotStreamFile(currentItem.openStream(getContext()), -1);
                }

                targetDir.writeFile(targetFile, streamSource, mimeType, size,
                        null, true, cancelSignal, new ProgressReporter());

                successed = true;
            } catch (SecurityException e) {
                e.printStackTrace();
                ErrorReport report = CrashReporter.getInstance();
                report.start();
                report.addMessage("!! ClipboardSaveOperator SecurityException !!");
                report.setThrowable(e);
                report.send();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FileSystemException e) {
                handleException(e);
                e.printStackTrace();
            } catch (PlainException e) {
                // nothing to do
            } finally {
                if (streamSource != null) {
                    streamSource.release();
                }
            }
            if (successed) {
                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
            } else {
                getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                getProgressTracker().addError(targetFile.getName());
            }
        }

        void transferItemWithOverwrite(boolean pRenamed) {
            // The task itself is passed as the CancelSignal, so writeFile is tied to this task's
            // cancellation.
            transferItem(pRenamed, this);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each pass handles one item. The loop ends on cancellation or an empty queue, or
            // returns 1 or 2 to ask the user about a conflict, leaving currentItem and targetFile
            // for the next task.
            while (!isCancelled()) {
                if (applyToAll) {
                    applyToAll = false;
                    applyPolicy(defaultPolicy);
                } else {
                    currentItem = pendingItems.pop();
                    final String title = buildTargetPath(currentItem);
                    FileSystemException error = null;
                    try {
                        targetFile = targetDir.getFile(title);
                    } catch (FileSystemException e) {
                        error = e;
                        targetFile = null;
                        e.printStackTrace();
                    }

                    // A path that could not be looked up counts as a failed item under its own
                    // name, and the loop moves on to the next item.
                    if (targetFile == null) {
                        if (error != null) {
                            handleException(error);
                        }
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getProgressTracker().addError(currentItem.getName());
                    } else {
                        notifyProgress(true);
                        // non-zero results are passed to the overwrite dialog as its error code:
                        // 1 for a name that is taken, 2 for a folder under that name
                        if (targetFile.exists()) {
                            // A folder under the name always asks the user, even after
                            // apply-to-all.
                            if (targetFile.isDirectory()) {
                                return 2;
                            }

                            // Once the user has chosen apply-to-all, later existing files take
                            // this task's policy without another dialog.
                            if (SaveOperation.this.applyToAll) {
                                applyPolicy(defaultPolicy);
                            } else {
                                return 1;
                            }
                        } else {
                            // A free name is written without asking.
                            transferItemWithOverwrite(false);
                        }
                    }
                }

                // Checked after every pass, so the one-shot policy pass also ends the task when it
                // resolved the last item.
                if (pendingItems.isEmpty()) {
                    return 0;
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
            // Zero continues through processNext, which finishes once the queue is empty. Any
            // other code is the conflict kind passed to the dialog.
            if (result == 0) {
                processNext();
            } else {
                showErrorDialog(result);
            }
        }
    }


}
