/*
 * Deletes a list of files on a background task while reporting progress and a final result. The
 * constructor fixes the mode: when the storage can delete whole trees, each listed item is removed
 * with one call; otherwise each item is walked depth-first through a stack, and every plain file
 * is deleted and counted on its own. onBegin sets the progress totals and starts the task. The
 * task ends by calling finish() or, after cancellation, complete(). The storage is acquired in the
 * constructor and released in onFinish, and the field current tracks the item being handled for
 * getTargetPath.
 */
package com.sollavex.filemanager.operation;

import android.os.Build;
import android.os.SystemClock;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

public class DeleteCommand extends Command {
    static {
        Logger.getLogger("FileManager.DeleteOperator");
    }

    /**
     * The items chosen for deletion. In list mode, its size is also the success count expected at
     * finish.
     */
    private List<FileObject> items;
    /**
     * Index files matched to items by position: after the item at index i is handled, the index
     * file at i is deleted if this list is that long.
     */
    private List<FileObject> indexFiles;
    /**
     * Written by the background task and read by getTargetPath, so it names the item or nested
     * file being processed at that moment.
     */
    private FileObject current;
    private FileStorage storage;
    private DeleteTask deleteTask;
    /**
     * Set once from the storage's canDeleteTree. It selects both the progress totals and the way
     * doInBackground removes items.
     */
    private boolean itemListMode;

    /**
     * When set, folder listings in the recursive walk leave out entries that RecycleBinFileSystem
     * marks as recycle bin entries.
     */
    private boolean skipRecycleEntries;
    private boolean removeRecycleRoot;

    /**
     * Expected number of files in recursive mode, compared against the success count when the run
     * finishes.
     */
    private int count;
    private long totalBytes;

    public DeleteCommand(Operation.Callback callback, FileStorage storage, List<FileObject> items, List<FileObject> indexFiles,  int count,  long size , boolean skipRecycleEntries,  boolean removeRecycleRoot) 
    {
        super(callback);
        this.storage = storage;
        this.items = items;
        this.indexFiles = indexFiles;
        this.count = count;
        this.totalBytes = size;
        this.itemListMode = storage.canDeleteTree();

        this.skipRecycleEntries = skipRecycleEntries;
        this.removeRecycleRoot = removeRecycleRoot;
        // Pairs with release in onFinish, and the listener on the root is added only once the
        // storage is held.
        this.storage.acquire();
        this.addListener(this.storage.getRoot());
    }

    @Override
    protected void onCancelRequested() {

        // Records whether the running task was told to cancel. If it was, its onCancelled calls
        // complete() later, so complete() is not called here too.
        boolean cancelling = false;
        if (isTaskRunning(deleteTask)) {
            deleteTask.cancel();
            cancelling = true;
        }

        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();
        if (!cancelling) {
            complete();
        }
    }

    @Override
    protected void onFinishRequested() {
        boolean allSuccess;
        // In recursive mode only file deletions record a success, so the comparison uses the file
        // count passed in: with count 5 and five files removed the result is SUCCESS, while four
        // removals give FAILURE. In list mode each item counts once, folders included.
        if (itemListMode) {
            allSuccess = getProgressTracker().getSuccessCount() == items.size();
        } else {
            allSuccess = getProgressTracker().getSuccessCount() == count;
        }

        if (allSuccess) {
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
        // Totals are set before markStarted; both modes use the same byte total and differ only in
        // the count.
        getProgressTracker().setIndeterminate(true);

        if (itemListMode) {
            getProgressTracker().setTotalBytes(totalBytes);
            getProgressTracker().setTotalCount(items.size());
        }
        else {
            getProgressTracker().setTotalBytes(totalBytes);
            getProgressTracker().setTotalCount(count);
        }

        markStarted();

        // A new task per run. onCancelRequested checks this field to decide whether a cancel is
        // still in flight.
        deleteTask = new DeleteTask(); 
        deleteTask.execute();
    }


    @Override
    public void onBeforeComplete() {
        String result = Analytics.ResultLabel.of(getResult());

        Analytics.AnalyticsEvent event = Analytics.getInstance().event("command", "file_delete");
        event.put("result",result);
        event.put("loc", storage.getLocation().getKey());
        // The analytics value is whatever the tracker has processed at completion, which can be
        // partial after a failure or cancel.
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
        return getContext().getString(R.string.progress_deleting);
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    @Override
    public String getSourceName() {
        // Stays null for any result other than the three handled cases.
        String msg = null;

        switch (getResult()) {
            case SUCCESS:
                // Uses the number of listed items, not the file count, so a recursive delete of
                // one folder reports that folder's name.
                int size = items.size();
                if (size == 1) {
                    String name = items.get(0).getName();
                    msg = getContext().getResources().getString(R.string.msg_deleted_single_item, name);
                }
                else {
                    msg = getContext().getResources().getQuantityString(
                            R.plurals.msg_deleted_items_plurals, size, size);
                }
                break;
            case FAILURE:
                msg =  getContext().getString(R.string.msg_delete_failed);
                break;
            case CANCELLED:
                msg = getContext().getString(R.string.cancelled);
                break;
        }

        return msg;
    }

    @Override
    protected String getTargetName() {
        String msg = "";

        switch (getResult()) {
            case FAILURE:
                // The flag tells getErrorMessage whether the storage is the SD card; every other
                // result yields an empty string.
                msg = getErrorMessage(storage.getLocation() == StorageLocation.SDCARD);
                break;
        }
        return msg;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public String getTargetPath() {
        return (current != null) ? current.getAbsolutePath() : "";
    }

    /**
     * visited starts false. The first pop of a folder sets it and queues the children; the second
     * pop deletes the folder.
     */
    static class StackEntry{
        FileObject item;
        boolean visited;
        StackEntry(FileObject f){
            this.item = f;
            this.visited = false;
        }
    }

    private class DeleteTask extends BackgroundTask<Void, Void, Integer> {
        /**
         * Uptime in milliseconds of the last throttled progress report. It starts at 0, so the
         * first file normally triggers a report.
         */
        long lastUpdate;

        public DeleteTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        // depth-first delete; a folder is deleted on its second visit, after its children
        private boolean deleteRecursive(FileObject target) throws FileSystemException, PlainException{
            List<FileObject> items;
            Stack<StackEntry> stack = new Stack<StackEntry>();
            StackEntry entry = new StackEntry(target);
            stack.push(entry);
            do{
                // Cancellation is checked before every pop and surfaces as PlainException, which
                // doInBackground catches without recording a failure.
                if (isCancelled()) {
                    throw new PlainException();
                }
                entry = stack.pop();
                FileObject file = entry.item;
                current = file;
                if( file.isDirectory()){
                    if(entry.visited ){
                        try{
                            storage.delete(file);
                        }catch(FileSystemException e){
                            // A folder that cannot be removed ends the walk for this item without
                            // recording a result.
                            return false;
                        }
                    } else {
                        entry.visited = true;
                        // The folder is pushed back under its children, so the stack reaches it
                        // again only after all of them are handled. Example: folder A holding
                        // files x and y pops A, pushes A (visited), x and y, then deletes y, x and
                        // finally A.
                        stack.push(entry);
                        items = storage.listFiles(file);
                        // A null or empty listing leaves only the visited entry on top, so the
                        // folder is deleted on the next pop.
                        if(items != null && items.size() > 0 ){
                            for( FileObject item: items){
                                if (skipRecycleEntries && RecycleBinFileSystem.isRecycleBinEntry(item)) {
                                    continue;
                                }
                                stack.push(new StackEntry(item));
                            }
                        }
                    }
                } else {
                    // The size is read before the delete so the done bytes can still be added once
                    // the file is gone.
                    long fileSize = file.getSize();
                    try{
                        storage.delete(file);
                        getProgressTracker().addDoneBytes(fileSize);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    } catch(FileSystemException e){
                        // The file is fetched again by path after the failed delete. This flag
                        // ends up true only when that fresh object reports it does not exist, and
                        // it stays false if the lookup throws.
                        boolean exists = false;
                        try {
                            FileObject fileRefresh = storage.getFile(file.getPath());
                            exists = ! fileRefresh.exists();
                        }catch (FileSystemException e1){
                        }
                                            
                        // A file still present, or one that could not be re-fetched, is a real
                        // failure: it is reported, counted and ends the walk for this item. A file
                        // already gone falls through to the success accounting below.
                        if ( ! exists ) {
                            int errorType = handleException(e);
                            // Crash reports are sent only for LocalFileInfo files on Lollipop or
                            // newer; the detail string carries the storage root key and the file's
                            // own root.
                            if( FileUtils.isLocalFileInfo(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo lcf = (LocalFileInfo) file;
                                String report = file.getStorageRoot().getKey()+",base:" +( lcf.getStorageRoot() == null ? "null" : lcf.getStorageRoot().toString());
                                // error codes with a known cause are reported without the exception
                                if(errorType == 10 || errorType == 50 || errorType == 60 ||
                                   errorType == 40 || errorType == 100 || errorType == 90 ||
                                   errorType == 30){
                                    ErrorReport report_exception = CrashReporter.create();
                                    report_exception.begin();
                                    report_exception.setMessage("DELETE FAILED HAS KNOWN REASON");
                                    report_exception.setDetail( report + "," + errorType);
                                    report_exception.send();
                                }  else {
                                    ErrorReport report_exception = CrashReporter.create();
                                    report_exception.begin();
                                    report_exception.setMessage("DELETE FAILED!");
                                    report_exception.setException(e);
                                    report_exception.setDetail( report);
                                    report_exception.send();
                                }
                            }
                            getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                            getProgressTracker().addError(file.getName());
                            return false;
                        } else {
                            if( FileUtils.isLocalFileInfo(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ErrorReport report_exception = CrashReporter.create();
                                report_exception.begin();
                                report_exception.setMessage("DELETE NOT EXIST!");
                                report_exception.setException(e);
                                report_exception.setDetail( ((LocalFileInfo) file).getStorageRoot().toString());
                                report_exception.send();
                            }
                        }
                        
                        // Reached only when the refreshed file no longer exists, so the delete
                        // counts as a success with its bytes.
                        getProgressTracker().addDoneBytes(fileSize);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    }
                }
                // Reports are throttled to one per 100 ms. With lastUpdate at 1000, a file
                // finished at 1050 sends none, and one finished at 1100 sends a report and moves
                // lastUpdate to 1100.
                long now = SystemClock.uptimeMillis();
                if (now - lastUpdate >= 100) {
                    lastUpdate = now;
                    notifyProgress(false);
                }
            } while( stack.size() > 0);
            
            return true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Items are processed in list order. On cancellation the loop returns early, which
            // also skips the recycle root step below.
            for (int i=0; i < items.size(); i++) {
                FileObject file = items.get(i);

                if (isCancelled()) {
                    return 0;
                }

                current = file;

                if (itemListMode) {
                    try {
                        // In list mode each item is removed as one entry without walking children.
                        // A failure is recorded and the loop continues. A folder goes in one call
                        // with its contents.
                        long fileSize = file.getSize();
                        if (file.isDirectory()) storage.deleteTree(file); else storage.delete(file);
                        getProgressTracker().addDoneBytes(fileSize);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    } catch (FileSystemException e) {
                        handleException(e);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getProgressTracker().addError(file.getName());
                    }
                }
                else {
                    try {
                        // The returned flag is not checked. Only a FileSystemException reaching
                        // this point, for example from listing a folder, is recorded as a single
                        // failure named after current.
                        deleteRecursive(file);
                    } catch(FileSystemException e){
                        e.printStackTrace();
                        handleException(e);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getProgressTracker().addError(current.getName());
                    }catch (PlainException e) {
                    }
                }

                // A forced report after each item, outside the 100 ms throttle.
                notifyProgress(true);

                // The index file at the same position is removed even when its item failed. A
                // failure here is only sent as a crash report and is not counted.
                if (i < indexFiles.size()) {
                    try {
                        storage.delete(indexFiles.get(i));
                    } catch (FileSystemException e) {
                        ErrorReport report = CrashReporter.create();
                        report.begin();
                        report.setSummary("INDEX FILE DELETE FAILED");
                        report.send();
                    }
                }
            }

            // Recycle bin roots are cleaned only when no failure was recorded and the run was not
            // cancelled. The state check requires the storage root to be the recycle bin.
            if (removeRecycleRoot && getProgressTracker().getFailureCount() == 0 && !isCancelled()) {
                Preconditions.checkState(storage.getRoot().getLocation() == StorageLocation.RECYCLE_BIN);
                RecycleBinFileSystem.cleanRecycleBins(storage.getRoot());
            }
            
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A finished run decides its result first; complete() alone left it UNDEFINED.
            DeleteCommand.this.finish();
        }

        @Override
        protected void onCancelled(Integer result) {
            // A cancelled run skips finish() and only completes, since onCancelRequested already
            // set the CANCELLED result.
            DeleteCommand.this.complete();
        }
    }
}
