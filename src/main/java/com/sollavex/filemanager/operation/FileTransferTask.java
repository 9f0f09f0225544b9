/*
 * Copies or moves a list of source entries into one target folder, possibly across two storages,
 * as a cancellable command that reports progress, asks the user about name conflicts and offers
 * retries after network failures. onBegin starts PrepareTask, which walks every source in the
 * background to total the bytes and files, build per-folder stats, seed the work queue and read
 * the target's free space. Its completion calls startCopyOrFinish, which runs CopyTask rounds
 * until the queue is empty; a round stops early with a code when it needs input, and the dialog
 * answer starts a fresh round that resumes on the same source and target pair. After the queue
 * drains, the round deletes moved sources and sets folder timestamps, and onFinishRequested turns
 * the progress counters into SUCCESS or FAILURE.
 */
package com.sollavex.filemanager.operation;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.OverwriteFileDialog;
import com.sollavex.filemanager.dialog.RetryDialogFragment;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.ByteRange;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LibraryFile;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;
import com.sollavex.filemanager.util.Preconditions;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Its fields are shared by the main-thread callbacks, the dialog listeners and the two background
 * task classes. Only one task round runs at a time, because each new round is started from the
 * previous one's completion or from a dialog answer.
 */
public class FileTransferTask extends Command {

    private static final Logger LOG =
            AppLogger.getClassLogger(FileTransferTask.class);

    /**
     * Passed to collectStats when thumbnail folder stats are rebuilt in the middle of a copy
     * round, so that walk never throws PlainException and is never cut short.
     */
    private static final CancelSignal NEVER_CANCELLED =
            new CancelSignal() {

                @Override
                public boolean isCancelled() {
                    return false;
                }

            };

    /**
     * Outcome of one processed entry. FAILURE_NETWORK is the only failure that pasteFile does not
     * record as failed. processWithPolicy turns it into a NetworkFailureException so the round
     * ends with code 11 and the retry dialog.
     */
    private enum CopyStatus {
        SUCCESS,
        FAILURE,
        CANCELLED,
        FAILURE_NETWORK
    }

    /**
     * Both storages are acquired in the constructor, and the matching releases are in onFinish.
     */
    private FileStorage sourceAccessor;
    private FileStorage targetAccessor;
    /**
     * Destination folder. Each entry's target path is its path relative to its top-level source's
     * parent, joined onto this folder's path.
     */
    private FileObject targetFile;
    private boolean isMove;
    private List<FileObject> sources;

    /**
     * Keyed by folder key. Each entry holds only that folder's direct files plus the keys of its
     * subfolders, so sumStats must walk the child keys to get subtree totals.
     */
    private HashMap<String, FolderStats> folderStats;
    /**
     * Maps the path of each queued entry to the parent path of the top-level source it came from.
     * queueChildren copies the mapping down to every child so resolveTargetPath can strip the same
     * prefix at any depth.
     */
    private HashMap<String, String> sourceParentPaths;
    /**
     * Work queue. Top-level sources are offered at the tail, while queueChildren pushes children
     * onto the front, so a folder's contents are handled before the next top-level source.
     */
    private LinkedList<FileObject> pendingFiles;
    /**
     * Source folders expanded during a move, inserted at index 0. Deeper folders are expanded
     * later, so iteration visits children before their parents. removeFromPending takes out
     * ancestors of failed entries.
     */
    private List<FileObject> createdFiles;
    /**
     * Hash codes of the keys of entries copied during a move. Source deletion after the copy only
     * touches entries whose hash is in this set.
     */
    private HashSet<Integer> copiedIds = new HashSet<Integer>();
    /**
     * Folder renames from a source path to the real target path. push adds at the front, so
     * mapRenamedPath checks the newest rename first.
     */
    private LinkedList<PathPair> pendingRenames;
    /**
     * Folders created on the target, paired with their source folder's modification time. The
     * times are applied only after the queue drains, because writing children into a folder would
     * change its time again.
     */
    private List<Map.Entry<FileObject, Long>> createdFolderTimes = new ArrayList<Map.Entry<FileObject, Long>>();

    /**
     * Both task handles are kept so onCancelRequested can cancel whichever one is running.
     */
    private PrepareTask prepareTask;
    private CopyTask copyTask;

    /**
     * Set once a copy round drains the queue. getType reports a different value for a move after
     * this point.
     */
    private boolean finished;
    // True when at least one source cannot be moved in place, so the move is done as copy and delete
    private boolean copyThenDelete;

    /**
     * Null when the free space is unknown. isOutOfSpace then never reports a shortage.
     */
    private Long freeSpace;

    /**
     * Conflict choices the user gave for files and folders. They are reused only while the
     * matching applyToAll flag is set.
     */
    private ConflictPolicy fileOverwriteMode;
    private ConflictPolicy folderOverwriteMode;
    private boolean applyFileToAll;
    private boolean applyFolderToAll;
    /**
     * The dialogs are kept so a cancel can dismiss them or defer the dismissal.
     */
    private OverwriteFileDialog progressDialog;
    private RetryDialogFragment errorDialog;
    /**
     * Marks failures that cover zero files and so leave the progress counters unchanged. Without
     * it, onFinishRequested could report SUCCESS.
     */
    private boolean hasFailure;
    /**
     * Only read when building the report for a missing-parent paste failure.
     */
    private String lastCreatedFolder;

    /**
     * Subtree totals of the thumbnails folder, found while preparing a move. A nonzero count
     * enables the thumbnail handling in pasteFile and queueChildren.
     */
    private long thumbnailSize;
    private int thumbnailCount;

    /**
     * Scratch buffer refilled on each countFilesIn call. The synchronized modifier on that method
     * guards it.
     */
    private FolderStats tempStats = new FolderStats();

    /**
     * The pair being processed. It survives between rounds so a dialog answer or a retry resumes
     * on the same source and target, and it feeds getSourcePath and getTargetPath.
     */
    private FileObject currentSource;
    private FileObject currentTarget;
    /**
     * Location keys recorded in onBegin for the analytics event.
     */
    private String targetName;
    private String sourceName;

    public FileTransferTask(
            Operation.Callback cb,
            List<FileObject> sources,
            FileStorage srcAccessor,
            FileStorage destAccessor,
            FileObject targetFile,
            boolean isMove) {
        // The sources list is stored as given, and PrepareTask and CopyTask iterate it later.
        super(cb);

        this.sources = sources;
        this.sourceAccessor = srcAccessor;
        this.targetAccessor = destAccessor;
        this.targetFile = targetFile;
        this.isMove = isMove;

        // Each acquire is balanced by a release in onFinish.
        this.sourceAccessor.acquire();
        this.targetAccessor.acquire();

        addListener(this.sourceAccessor.getRoot());
        addListener(this.targetAccessor.getRoot());
    }

    /**
     * Takes the failed entry and every folder containing it out of createdFiles, so
     * deleteMovedFolders leaves those source folders alone. For example, a failure on /a/b/c.txt
     * removes /a and /a/b. It does nothing before the first folder is expanded in a move.
     */
    private void removeFromPending(FileObject file) {
        if (createdFiles == null)
            return;

        String src = file.getPath();
        Iterator<FileObject> iterator = createdFiles.iterator();
        while (iterator.hasNext()) {
            FileObject item = iterator.next();
            String target = item.getPath();
            // isSubdirectory takes the parent path first, so this matches folders that contain the
            // failed path.
            if (target.equals(src)
                    || PathUtils.isSubdirectory(target, src)) {
                iterator.remove();
            }
        }
    }

    /**
     * A source can be moved in place only during a move, when both ends are the same or both local
     * storage and the source storage supports an in-place move for it.
     */
    private boolean canMoveInPlace(FileObject source, FileObject target) {
        return isMove && FileUtils.isSameOrBothLocal(target, source)
                && sourceAccessor.supportsInPlaceMove(source);
    }

    /**
     * Also requires that the target does not exist yet. An existing folder is merged entry by
     * entry through addSubFiles instead of being replaced.
     */
    private boolean canMoveInPlaceFile(FileObject source,
                                       FileObject target) {
        return canMoveInPlace(source, target) && !target.exists();
    }

    /**
     * True if any one source needs copy and delete, which switches the whole move to copy then
     * delete.
     */
    private boolean hasSourceNotMovableInPlace() {
        for (FileObject source : sources) {
            if (!canMoveInPlace(source, targetFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets freeSpace for library-category and local-document targets only. A failed query, a null
     * range or a zero length leaves it null, which turns the space check off.
     */
    private void loadTargetSize() {
        if (StorageLocation.isLibraryCategory(targetAccessor.getLocation())
                && targetFile instanceof LibraryFile) {
            try {
                ByteRange range = ViewerRegistry.getOrCreate(
                        ((LibraryFile) targetFile).getStorageRoot()).getStorageSpace();
                if (range != null && range.length > 0L) {
                    freeSpace = range.length;
                }
            } catch (final FileSystemException e) {
                // Ignore
            }
        } else if (StorageLocation.isLocalDocumentKind(targetAccessor.getLocation())) {
            try {
                ByteRange range = targetAccessor.getStorageSpace();
                if (range != null && range.length > 0L) {
                    freeSpace = range.length;
                }
            } catch (final FileSystemException e) {
                // Ignore
            }
        }
    }

    /**
     * Iterative depth-first walk with an explicit stack. Each file adds its size and a count of
     * one to the progress totals, and each folder stores a FolderStats with its direct files and
     * subfolder keys. A listing error leaves an empty stat for that folder. Cancellation is
     * checked on every pop and ends the walk with PlainException.
     */
    private void collectStats(FileStorage accessor,
                              FileObject item,
                              HashMap<String, FolderStats> stats,
                              CancelSignal signal) throws PlainException {
        List<FileObject> children = null;
        Stack<FileObject> stack = new Stack<FileObject>();
        boolean thumbnailDetected = false;
        stack.push(item);

        while (stack.size() > 0) {
            if (signal.isCancelled()) {
                throw new PlainException();
            }

            FileObject folder = stack.pop();
            if (folder == null) {
                break;
            } else if (!folder.isDirectory()) {
                getProgressTracker().addTotalBytes(folder.getSize());
                getProgressTracker().addTotalCount(1);
                continue;
            }

            FolderStats stat = new FolderStats();
            try {
                children = accessor.listFiles(folder);
                if (children != null && children.size() > 0) {
                    for (FileObject child : children) {
                        if (!child.isDirectory()) {
                            long size = child.getSize();
                            getProgressTracker().addTotalBytes(size);
                            getProgressTracker().addTotalCount(1);
                            stat.fileCount += 1;
                            stat.totalSize += size;
                        } else {
                            stack.push(child);
                            stat.childIds.add(child.getKey());
                        }
                    }
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }

            stats.put(folder.getKey(), stat);

            if (isThumbnailDir(folder)) {
                thumbnailDetected = true;
            }
        }

        // For a move that passed through the thumbnails folder, saves that folder's subtree
        // totals. queueChildren later subtracts them from the progress totals.
        if (isMove && thumbnailDetected) {
            String key = thumbnailDir(item.getStorageRoot());
            if (folderStats.containsKey(key)) {
                FolderStats folderStats = sumStats(key, null);
                thumbnailCount = folderStats.fileCount;
                thumbnailSize = folderStats.totalSize;
                LOG.fine("Thumbnail Detected :" +
                        thumbnailCount + "/" + thumbnailSize);
            }
        }
    }

    /**
     * Number of files in the whole subtree under a folder key, for example 5 for a folder with 2
     * files and one subfolder with 3. It is synchronized because every call reuses tempStats.
     */
    private synchronized int countFilesIn(String key) {
        sumStats(key, tempStats);
        return tempStats.fileCount;
    }

    /**
     * Sums a folder's stats with those of all its descendants by following childIds on a stack.
     * dest is reset and reused when given, otherwise a new object is returned. A key with no stats
     * gives zero totals.
     */
    private FolderStats sumStats(String key, FolderStats dest) {
        Stack<FolderStats> stack = new Stack<FolderStats>();
        FolderStats target = folderStats.get(key);

        if (dest != null) {
            dest.reset();
        } else {
            dest = new FolderStats();
        }

        stack.push(target);
        while (stack.size() > 0) {
            FolderStats item = stack.pop();
            if (item == null) {
                break;
            }

            dest.fileCount += item.fileCount;
            dest.totalSize += item.totalSize;
            for (String child : item.childIds) {
                stack.push(folderStats.get(child));
            }
        }

        return dest;
    }

    /**
     * Rebuilds a path under the newest rename whose old folder contains it. For example, with
     * /s/docs renamed to /t/docs (1), /s/docs/a.txt maps to /t/docs (1)/a.txt. Returns null when
     * no rename applies, and the caller then uses resolveTargetPath.
     */
    private String mapRenamedPath(String original) {
        String rest;
        for (PathPair pair : pendingRenames) {
            if (PathUtils.isSubdirectory(pair.oldPath, original)) {
                rest = PathUtils.getRelativePath(pair.oldPath, original);
                return PathUtils.joinPath(pair.newPath, rest);
            }
        }
        return null;
    }

    /**
     * Joins the entry's path, relative to its top-level source's recorded parent, onto the item's
     * path. For example, /s/docs/a.txt with parent /s and target /t gives /t/docs/a.txt. If the
     * item path is that parent itself, the source path is returned unchanged.
     */
    private String resolveTargetPath(FileObject source, FileObject item) {
        String rest;
        String result;
        String itemPath = item.getPath();
        String oldParentPath = sourceParentPaths.get(source.getPath());
        String originalPath = source.getPath();
        if (itemPath.equals(oldParentPath)) {
            return originalPath;
        }

        // An empty source path, recorded parent or item path is rejected with
        // IllegalArgumentException. An entry missing from sourceParentPaths ends up here.
        if (TextUtils.isEmpty(originalPath)
                || TextUtils.isEmpty(oldParentPath)
                || TextUtils.isEmpty(itemPath)) {
            throw new IllegalArgumentException();
        }
        // The location's isIndexable flag decides how the path helpers compare case. A source
        // outside its recorded parent is only reported, and the relative path is still computed.
        if (!PathUtils.isSubdirectoryCase(oldParentPath, originalPath,
                source.getLocation().isIndexable())) {
            ErrorReport report = CrashReporter.newReport();
            report.begin();
            report.setCategory("COGTFP!!:");
            report.setMessage(oldParentPath + ":" + originalPath + ":" + source.getStorageRoot());
            report.send();
        }
        rest = PathUtils.getRelativePathCase(oldParentPath, originalPath,
                source.getLocation().isIndexable());
        result = PathUtils.joinPath(itemPath, rest);
        return result;
    }

    /**
     * Builds the thumbnails folder under the given root in the same form that collectStats uses
     * for folder keys when it fills folderStats.
     */
    private String thumbnailDir(StorageRoot root) {
        return FileUtils.toLocationUri(root,
                PathUtils.buildRootedPath(root, "/DCIM/.thumbnails"));
    }

    /**
     * True for a source on a local folder whose parent is exactly the thumbnails folder, meaning a
     * file directly inside it.
     */
    private boolean isThumbnailMove(FileObject source) {
        if (!StorageLocation.isLocalFolder(source.getLocation())) {
            return false;
        }

        return isThumbnailPath(source.getStorageRoot(), source.getParentPath());
    }

    /**
     * True only for a directory on primary storage whose own path is the thumbnails folder.
     */
    private boolean isThumbnailDir(FileObject source) {
        if (!StorageLocation.isPrimaryStorage(source.getLocation())) {
            return false;
        }

        if (!source.isDirectory()) {
            return false;
        }

        return isThumbnailPath(source.getStorageRoot(), source.getPath());
    }

    private boolean isThumbnailPath(StorageRoot root, String path) {
        if (!PathUtils.isSubdirectory(root.getRootPath(), path)) {
            return false;
        }

        // Only an exact relative path matches, so folders nested deeper under the thumbnails
        // folder return false.
        final String extractedSubdir = PathUtils.getRelativePath(root.getRootPath(), path);

        if ("/DCIM/.thumbnails".equals(extractedSubdir)) {
            return true;
        }

        return false;
    }

    /**
     * The round loop. While entries are queued a new CopyTask starts; otherwise final progress is
     * posted and finish() is called. A byte mismatch is only logged.
     */
    private void startCopyOrFinish() {
        if (pendingFiles != null && !pendingFiles.isEmpty()) {
            copyTask = new CopyTask();
            copyTask.execute();
        } else {
            notifyProgress(true);
            if(getProgressTracker().getTotalBytes() != getProgressTracker().getDoneBytes()) {
                LOG.severe("Total : " + getProgressTracker().getTotalBytes()
                        + " != Progress : " + getProgressTracker().getDoneBytes() );
            }
            finish();
        }
    }

    /**
     * Drops the entry and its ancestors from the move cleanup list, adds failCount failures and
     * lists the name as an error.
     */
    private void recordFailure(FileObject source,
                               String fileName,
                               int failCount) {
        removeFromPending(source);
        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, failCount);
        getProgressTracker().addError(fileName);
    }

    /**
     * push puts the pair at the front, which gives nested or later renames priority in
     * mapRenamedPath.
     */
    private void addRename(String oldPath, String newPath) {
        pendingRenames.push(new PathPair(oldPath, newPath));
    }

    private void setCurrentSource(FileObject source) {
        this.currentSource = source;
    }

    private void setCurrentTarget(FileObject target) {
        this.currentTarget = target;
    }

    /**
     * err is the code the copy round returned. For a file with code 1, both files' dates and sizes
     * are passed so they can be compared.
     */
    private void showOverwriteDialog(final FileObject source,
                                     final FileObject existing,
                                     int err) {
        OverwriteFileDialog dialog = new OverwriteFileDialog();
        final boolean isDirectory = source.isDirectory();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getSummary());
        args.putString("fileName", source.getName());
        args.putBoolean("isDirectory", isDirectory);
        args.putInt("errCode", err);
        args.putBoolean("applyToAll", true);
        args.putBoolean("useMergeForFolder", true);
        args.putBoolean("directoryRename", false);

        if (!isDirectory) {
            if (err == 1) {
                args.putLong("new_file_date", source.getLastModified());
                args.putLong("new_file_size", source.getSize());
                args.putLong("old_file_date", existing.getLastModified());
                args.putLong("old_file_size", existing.getSize());
            }
        }
        dialog.setArguments(args);
        dialog.setListener(new OverwriteFileDialog.OverwriteListener() {

            // The choice is stored per kind, file or folder, together with its apply-to-all flag.
            // The new round starts with hasPolicy set, so it applies the choice to currentSource
            // and currentTarget before popping anything else.
            @Override
            public void onConflictResolved(ConflictPolicy policy, boolean applyAll) {
                if (isDirectory) {
                    applyFolderToAll = applyAll;
                    folderOverwriteMode = policy;
                } else {
                    applyFileToAll = applyAll;
                    fileOverwriteMode = policy;
                }
                copyTask = new CopyTask(true, policy);
                copyTask.execute();
            }
        });
        progressDialog = dialog;
        getService().showDialog(this, dialog);
    }

    /**
     * Retry starts a round that reprocesses the current pair with NORMAL. Declining counts the
     * entry as one failure under the existing target's name and finishes.
     */
    private void showRetryDialog(final FileObject source,
                                 final FileObject existing) {
        final RetryDialogFragment dialog =
                RetryDialogFragment.newInstance(source.getName());
        dialog.setCallback(new RetryDialogFragment.RetryCallback() {

            @Override
            public void onResult(boolean retry) {
                if (retry) {
                    copyTask = new CopyTask();
                    copyTask.setRetry(true);
                    copyTask.execute();
                } else {
                    recordFailure(source,
                            existing.getName(),
                            1);
                    finish();
                }
            }
        });
        errorDialog = dialog;
        getService().showDialog(this, dialog);
    }

    /**
     * Cancels whichever background task is running and dismisses open dialogs. complete() is
     * called directly only when no task was running; otherwise the task's onCancelled override
     * calls it.
     */
    @Override
    protected void onCancelRequested() {
        boolean isRunning = false;
        if (isTaskRunning(prepareTask)) {
            prepareTask.cancel();
            isRunning = true;
        }

        if (isTaskRunning(copyTask)) {
            copyTask.cancel();
            isRunning = true;
        }

        // A dialog that is added but not resumed cannot be dismissed now, so the dismissal is left
        // to the dialog through a flag.
        if(progressDialog != null && progressDialog.isAdded()) {
            if (progressDialog.isResumed()) {
                progressDialog.dismiss();
            } else {
                progressDialog.setDismissPending(true);
            }
        }

        if(errorDialog != null && errorDialog.isAdded()) {
            if (errorDialog.isResumed()) {
                errorDialog.dismiss();
            } else {
                errorDialog.setShouldRetry(true);
            }
        }

        // The result is set to CANCELLED before the cancelled state is marked.
        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();

        if (!isRunning) {
            complete();
        }
    }

    /**
     * Reports SUCCESS only when successes plus skips equal the total count and no zero-count
     * failure was flagged. For example, 8 successes and 2 skips out of 10 succeed, while 7
     * successes and 2 skips out of 10 fail.
     */
    @Override
    protected void onFinishRequested() {
        int normalProgress = getProgressTracker().getSuccessCount()
                + getProgressTracker().getSkippedCount();
        if (getProgressTracker().getTotalCount() == normalProgress &&
                !hasFailure) {
            finishWithResult(Operation.Result.SUCCESS);
        } else {
            finishWithResult(Operation.Result.FAILURE);
        }
        markFinished();
        complete();
    }

    /**
     * Records location keys for analytics, using "-" when there are no sources, and then starts
     * the preparation walk.
     */
    @Override
    public void onBegin() {
        markPrepared();
        targetName = targetFile.getLocation().getKey();
        if(sources != null && sources.size() > 0) {
            sourceName = sources.get(0).getLocation().getKey();
        } else {
            sourceName = "-";
        }
        hasFailure = false;
        prepareTask = new PrepareTask();
        prepareTask.execute();
    }

    /**
     * Sends one analytics event with the kind of command, its result label, both location keys and
     * the processed count.
     */
    @Override
    public void onBeforeComplete() {
        String type = isMove ? "file_move" : "file_copy";
        String result = Analytics.ResultLabel.of(getResult());

        Analytics.AnalyticsEvent analyticsEvent =
                Analytics.getInstance().event("command", type);
        analyticsEvent.addParam("result", result);
        analyticsEvent.addParam("src", sourceName);
        analyticsEvent.addParam("tgt", targetName);
        analyticsEvent.setCount(getProgressTracker().getProcessed());
        analyticsEvent.send();
    }

    /**
     * Balances the acquire calls made in the constructor.
     */
    @Override
    public void onFinish() {
        sourceAccessor.release();
        targetAccessor.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    /**
     * For a move, the value changes once the copy round has drained the queue.
     */
    @Override
    public int getType() {
        return isMove ?
                (finished ? 13 : 1) : 0;
    }

    @Override
    public String getSummary() {
        return isMove ?
                getContext().getString(R.string.progress_moving) :
                getContext().getString(R.string.progress_copying);
    }

    /**
     * Builds the completion message from the result. SUCCESS with no successes but a nonzero
     * total, for example when everything was skipped, gives an empty string. Single-source and
     * multi-source messages use different resources, and result values not handled here give null.
     */
    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS: {
                if (getProgressTracker().getSuccessCount() == 0 &&
                        getProgressTracker().getTotalCount() != 0) {
                    return "";
                }
                // The count is the number of top-level sources, not of the files copied.
                int count = sources.size();
                if (count == 1) {
                    String name = sources.get(0).getName();
                    return isMove ?
                            getContext().getResources().getString(
                                    R.string.msg_moved_single_item,
                                    name,
                                    targetFile.getPath()) :

                            getContext().getResources().getString(
                                    R.string.msg_copied_single_item,
                                    name,
                                    targetFile.getPath());
                } else {
                    return isMove ?
                            getContext().getResources().getQuantityString(
                                    R.plurals.msg_moved_items_plurals,
                                    count,
                                    count,
                                    targetFile.getPath()) :

                            getContext().getResources().getQuantityString(
                                    R.plurals.msg_copied_items_plurals,
                                    count,
                                    count,
                                    targetFile.getPath());
                }
            }
            case FAILURE:
                return isMove ?
                        getContext().getResources().getString(
                                R.string.msg_move_failed) :
                        getContext().getResources().getString(
                                R.string.msg_copy_failed);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
            default:
                break;
        }
        return null;
    }

    /**
     * Only FAILURE has a target message, and it varies with whether the target location is the SD
     * card.
     */
    @Override
    public String getTargetName() {
        switch (getResult()) {
            case FAILURE: {
                StorageLocation loc = targetAccessor.getLocation();
                boolean isSdCard = loc == StorageLocation.SDCARD;
                return getErrorMessage(isSdCard);
            }
            default:
                return "";
        }
    }

    /**
     * Both path getters show the pair currently being processed, or an empty string before the
     * first one is set.
     */
    @Override
    public String getSourcePath() {
        if (currentSource == null) {
            return "";
        }
        return currentSource.getDisplayPath();
    }

    @Override
    public String getTargetPath() {
        if (currentTarget == null) {
            return "";
        }
        return currentTarget.getDisplayPath();
    }

    /**
     * Lets processWithPolicy unwind out of the loop in doInBackground, which turns it into code
     * 11.
     */
    private static class NetworkFailureException extends Exception {}

    /**
     * One folder rename from a source path to the path actually used on the target.
     */
    private static class PathPair {
        String newPath;
        String oldPath;

        PathPair(String oldPath, String newPath) {
            this.oldPath = oldPath;
            this.newPath = newPath;
        }
    }

    /**
     * Direct file count and size of one folder, with its subfolders referenced by key. Subtree
     * totals come from sumStats.
     */
    static class FolderStats {
        int fileCount;
        long totalSize;
        ArrayList<String> childIds = new ArrayList<String>();

        void reset() {
            fileCount = 0;
            totalSize = 0L;
            childIds.clear();
        }
    }

    /**
     * Builds the shared state that CopyTask depends on. The collections are created here, so they
     * stay null until this task has run.
     */
    private class PrepareTask extends BackgroundTask<Void, Void, Void> {
        public PrepareTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            folderStats = new HashMap<String, FolderStats>();
            pendingFiles = new LinkedList<FileObject>();
            pendingRenames = new LinkedList<PathPair>();
            sourceParentPaths = new HashMap<String, String>();
            try {
                // Each source is queued and mapped to its own parent before its tree is walked.
                for (FileObject source : sources) {
                    pendingFiles.offer(source);
                    sourceParentPaths.put(source.getPath(), source.getParentPath());
                    collectStats(sourceAccessor, source, folderStats, this);
                }
            } catch (PlainException e) {
                // Ignore
            }
            // Copy then delete needs one extra step per source for deleting it after the copy, and
            // isProgressComplete subtracts that step back out.
            if (isMove) {
                copyThenDelete = hasSourceNotMovableInPlace();
                if (copyThenDelete) {
                    // one more step per source for deleting it after the copy
                    getProgressTracker().addTotalCount(sources.size());
                }
            }
            loadTargetSize();
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            complete();
        }

        /**
         * Copying starts only after a prepare that was not cancelled, because onCancelled goes
         * straight to complete().
         */
        @Override
        protected void onPostExecute(Void result) {
            markStarted();
            startCopyOrFinish();
        }
    }

    /**
     * One round drains the queue until it is empty, the round is cancelled or user input is
     * needed, and returns 0 or a code for onPostExecute. Its retry or hasPolicy flag makes the
     * first step reprocess the stored current pair.
     */
    private class CopyTask extends BackgroundTask<Void, Void, Integer> {

        boolean retry;
        ConflictPolicy policy;
        boolean hasPolicy;

        public CopyTask() {
            this(false, ConflictPolicy.NORMAL);
        }

        public CopyTask(boolean hasPolicy,
                        ConflictPolicy policy) {
            super(BackgroundTask.TaskPriority.NORMAL);
            this.hasPolicy = hasPolicy;
            this.policy = policy;
        }

        /**
         * Post-order deletion of a moved source tree. A folder is pushed back marked visited
         * before its children, so it is reached again only after they are handled. Only entries
         * whose hash is in copiedIds are deleted, and folders only once they are empty.
         */
        private boolean undoRollback(FileObject target) throws FileSystemException,
                PlainException {
            boolean result = true;
            Stack<DeleteCommand.StackEntry> stack = new Stack<DeleteCommand.StackEntry>();
            stack.push(new DeleteCommand.StackEntry(target));

            while (stack.size() > 0) {
                if (isCancelled()) {
                    throw new PlainException();
                }

                DeleteCommand.StackEntry node = stack.pop();
                FileObject file = node.item;
                if (!file.isDirectory()) {
                    try {
                        if (copiedIds.contains(file.getKey().hashCode())) {
                            sourceAccessor.delete(file);
                        }
                    } catch (FileSystemException e) {
                        // A file whose delete failed still counts as done if it no longer exists.
                        // A folder delete failure ends the walk with false.
                        boolean success = false;
                        try {
                            success = !sourceAccessor.getFile(file.getPath()).exists();
                        } catch (FileSystemException e1) {
                        }
                        if (!success) {
                            result = false;
                        }
                    }
                    continue;
                }

                if (!node.visited) {
                    node.visited = true;
                    stack.push(node);
                    List<FileObject> children = sourceAccessor.listFiles(file);
                    if (children != null && children.size() > 0) {
                        for (FileObject child : children) {
                            stack.push(new DeleteCommand.StackEntry(child));
                        }
                    }
                    continue;
                }

                try {
                    if (copiedIds.contains(file.getKey().hashCode()) &&
                            !hasChildren(file)) {
                        sourceAccessor.delete(file);
                    }
                } catch (FileSystemException e) {
                    result = false;
                    break;
                }
            }

            return result;
        }

        /**
         * Whether the current entry is the last one to process. For example, with 5 files and 2
         * sources under copy then delete the total is 7, and processed 4 gives 7 - 2 == 4 + 1,
         * which is true.
         */
        private boolean isProgressComplete() {
            if (copyThenDelete) {
                return getProgressTracker().getTotalCount() - sources.size() ==
                        getProgressTracker().getProcessed() + 1;
            }

            return getProgressTracker().getTotalCount() ==
                    getProgressTracker().getProcessed() + 1;
        }

        /**
         * A copy, or a copy then delete, needs all of the total bytes plus a 2 MiB margin (2097152
         * bytes). An in-place move needs only the margin. For example, 100 MB free for a 99 MB
         * copy fails, because 99 + 2 > 100.
         */
        private boolean isOutOfSpace() {
            if (!isMove || copyThenDelete) {
                return freeSpace == null ? false :
                        freeSpace < getProgressTracker().getTotalBytes() + 1024 * 1024 * 2;
            }

            return freeSpace == null ? false :
                    freeSpace < 1024 * 1024 * 2;
        }

        /**
         * Copies or moves one file and records the outcome in the tracker. A network failure is
         * not recorded, so a retry can count the file once.
         */
        private CopyStatus pasteFile(FileObject source,
                                     FileObject target,
                                     CancelSignal signal) {
            CopyStatus status;
            int code;

            try {
                if (isMove && !copyThenDelete) {
                    // During a move that found thumbnails, a file directly inside the thumbnails
                    // folder that no longer exists counts as skipped.
                    if (thumbnailCount != 0 && isThumbnailMove(source) && !source.exists()) {
                        getProgressTracker().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                        LOG.fine("Thumbnail file skipped!!");
                        return CopyStatus.SUCCESS;
                    }
                    // The last-step flag is always true for USB targets, always false for main
                    // storage and otherwise follows isProgressComplete.
                    boolean isLastStep = false;
                    if (StorageLocation.isUsbDevice(target.getLocation())) {
                        isLastStep = true;
                    } else if (StorageLocation.isMainStorage(target.getLocation())) {
                        isLastStep = false;
                    } else {
                        isLastStep = isProgressComplete();
                    }
                    sourceAccessor.transfer(source, targetAccessor, target, isLastStep, signal,
                            FileTransferTask.this.new ProgressReporter());
                } else {
                    boolean isLastStep = false;
                    if (StorageLocation.isMainStorage(target.getLocation())) {
                        isLastStep = false;
                    } else {
                        isLastStep = isProgressComplete();
                    }
                    sourceAccessor.copyFile(source, targetAccessor, target, true,
                            isLastStep, signal, FileTransferTask.this.new ProgressReporter());
                    // Marks the copied file so the later source deletion touches only entries that
                    // were really copied.
                    if (isMove) {
                        copiedIds.add(source.getKey().hashCode());
                    }
                }
                status = CopyStatus.SUCCESS;
            } catch (FileSystemException e) {
                code = handleException(e);
                e.printStackTrace();
                // Code 50 is the only one mapped to FAILURE_NETWORK.
                status = code == 50 ? CopyStatus.FAILURE_NETWORK :
                        CopyStatus.FAILURE;

                if (Build.VERSION.SDK_INT >= 21) {
                    String logtest;
                    if (source != null)
                        logtest = "sourceLocation : " + source.getStorageRoot();
                    else
                        logtest = "sourceFile null";

                    if (target != null)
                        logtest += ",targetLocation : " + target.getStorageRoot();
                    else
                        logtest += ",targetFile null";

                    // Codes 10, 100 and 50 send no report. The next group is reported under one
                    // shared category with the code in the message.
                    if (code == 10 || code == 100 || code == 50) {
                        // not reported
                    } else if (code == 60 ||
                            code == 70 ||
                            code == 40 ||
                            code == 80 ||
                            code == 30 ||
                            code == 90) {
                        ErrorReport report = CrashReporter.newReport();
                        report.begin();
                        report.setCategory("PASTE FAILED HAS KNOWN REASON");
                        report.setMessage(logtest + "," + code);
                        report.send();
                    } else if (code == 20) {
                        ErrorReport report = CrashReporter.newReport();
                        report.begin();
                        report.setCategory("PASTE FAILED : FILE NOT FOUND");
                        report.setMessage(logtest);
                        report.attachException(e);
                        report.send();
                    } else if (e.getMessage() != null &&
                            e.getMessage().contains("CreateDocument Parent not exists")) {
                        String oldParentPath = sourceParentPaths.get(source.getPath());
                        if (target != null
                                && (!PathUtils.isSafeName(target.getName())
                                || !PathUtils.isSafeName(PathUtils.getFileName(
                                target.getParentPath())))) {
                            setErrorCode(40);
                        } else {
                            try {
                                logtest = "target:" + targetFile.getPath() + ","
                                        + "currentTarget" + ":" + target.getPath() + ","
                                        + "lastCreatedFolder" + ":" + lastCreatedFolder + ","
                                        + "currentSource" + ":" + source.getPath() + ","
                                        + "sourceParent" + ":" + oldParentPath;
                                ErrorReport report = CrashReporter.newReport();
                                report.begin();
                                report.setCategory("PASTE FAILED NO PARENT");
                                report.setMessage(logtest);
                                report.send();
                            } catch (Exception e2) {
                            }
                        }
                    } else if ((e.getMessage() != null && e.getMessage().contains("EIO")) ||
                            (e.getCause() != null &&
                                    e.getCause().getMessage() != null &&
                                    e.getCause().getMessage().contains("EIO"))) {
                        // I/O errors are not reported
                    } else {
                        if (source != null && StorageLocation.isCloudProvider(source.getLocation())) {
                            ErrorReport report = CrashReporter.newReport();
                            report.begin();
                            report.setCategory("PASTE FAILED : SOURCE NETWORK");
                            report.attachException(e);
                            report.setMessage(logtest);
                            report.send();
                        } else if (target != null && StorageLocation.isCloudProvider(target.getLocation())) {
                            ErrorReport report = CrashReporter.newReport();
                            report.begin();
                            report.setCategory("PASTE FAILED : TARGET NETWORK");
                            report.attachException(e);
                            report.setMessage(logtest);
                            report.send();
                        } else {
                            ErrorReport report = CrashReporter.newReport();
                            report.begin();
                            report.setCategory("PASTE FAILED");
                            report.attachException(e);
                            report.setMessage(logtest);
                            report.send();
                        }
                    }
                }
            } catch (PlainException e) {
                status = CopyStatus.CANCELLED;
            }

            // target.getName() names the failure, so reaching this with a null target would throw
            // here.
            if (status == CopyStatus.SUCCESS) {
                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
            } else if (status != CopyStatus.FAILURE_NETWORK) {
                recordFailure(source,
                        target.getName(),
                        1);
            }

            return status;
        }

        /**
         * Applies one conflict policy to a pair. The done-byte count is saved first so a network
         * failure can roll the byte progress back before the retry.
         */
        private void processWithPolicy(FileObject source,
                                       FileObject target,
                                       ConflictPolicy mode) throws NetworkFailureException {
            long doneBytes = getProgressTracker().getDoneBytes();
            CopyStatus status;
            switch (mode) {
                case NORMAL:
                case OVERWRITE:
                    status = copyEntry(source, target);
                    break;
                case RENAME:
                    // RENAME asks the target storage for a unique name, passing whether source and
                    // target paths are equal. A renamed folder is recorded so its children follow
                    // it.
                    try {
                        boolean samePath = source.getPath().equals(target.getPath());
                        FileObject renamed = targetAccessor.resolveUnique(target, samePath);
                        setCurrentTarget(renamed);
                        if (source.isDirectory()) {
                            addRename(source.getPath(), renamed.getPath());
                        }
                        status = copyEntry(source, renamed);
                    } catch (FileSystemException e) {
                        // A failed rename of a folder counts every file under it as failed, which
                        // can be zero for an empty folder.
                        int count;
                        if (source.isDirectory()) {
                            count = countFilesIn(source.getKey());
                        } else {
                            count = 1;
                        }
                        // A failure covering zero files changes no counters. hasFailure is what
                        // makes onFinishRequested report FAILURE anyway.
                        if (count == 0) {
                            hasFailure = true;
                        }
                        recordFailure(source, target.getName(), count);
                        e.printStackTrace();
                        status = CopyStatus.FAILURE;
                    }
                    break;
                case SKIP: {
                    // Skipping a folder counts its whole subtree as skipped, so the totals still
                    // add up in onFinishRequested.
                    int count = source.isDirectory() ? countFilesIn(source.getKey()) : 1;
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SKIPPED, count);
                    status = CopyStatus.SUCCESS;
                    break;
                }
                case CANCEL:
                    // CANCEL asks the command to cancel itself and does not record this entry.
                    requestCancel();
                    status = CopyStatus.CANCELLED;
                    break;
                default:
                    // An unknown policy fails the precondition and is treated as a failure.
                    Preconditions.fail("invalid overwrite type");
                    status = CopyStatus.FAILURE;
                    break;
            }
            if (status == CopyStatus.FAILURE_NETWORK) {
                // restore progress so the file can be retried
                getProgressTracker().setDoneBytes(doneBytes);
                throw new NetworkFailureException();
            }
        }

        /**
         * Expands a folder by pushing its children, sorted with the "DateDown" order, onto the
         * front of the queue. Because each push goes to the front, children are processed in
         * reverse of that order and before anything queued earlier. Each child inherits the
         * folder's recorded top-level parent.
         */
        private void queueChildren(FileStorage accessor, FileObject folder) {
            if (folder != null && folder.isDirectory()) {
                boolean rescan = false;
                // Entering the thumbnails folder subtracts its prepared totals and rebuilds stats
                // for each child. Those rebuilds add the children's totals to the tracker again.
                if (thumbnailCount != 0 && isThumbnailDir(folder)) {
                    getProgressTracker().setTotalCount(getProgressTracker().getTotalCount() - thumbnailCount);
                    getProgressTracker().setTotalBytes(getProgressTracker().getTotalBytes() - thumbnailSize);
                    rescan = true;
                }
                try {
                    for (FileObject child : FileUtils.sortItems(accessor.listFiles(folder),
                            Strings.toSortOrder("DateDown"))) {
                        if (rescan) {
                            try {
                                collectStats(accessor, child, folderStats, NEVER_CANCELLED);
                            } catch (PlainException e) {
                            }
                        }
                        pendingFiles.push(child);
                        String parentPath = sourceParentPaths.get(folder.getPath());
                        if (!TextUtils.isEmpty(parentPath)) {
                            sourceParentPaths.put(child.getPath(), parentPath);
                        }
                    }
                } catch (FileSystemException e) {
                    e.printStackTrace();
                    int count = countFilesIn(folder.getKey());
                    if (count == 0) {
                        hasFailure = true;
                    }
                    recordFailure(folder, folder.getName(), count);
                }
            }
        }

        /**
         * Creates the target folder if needed, records its source time and queues the source's
         * children. An existing target folder is merged into. During a move, the source folder is
         * also put first in createdFiles and marked as copied.
         */
        private void addSubFiles(FileObject source, FileObject target)
                throws FileSystemException {
            if (!target.exists()) {
                if (!targetAccessor.createDirectory(target, false)) {
                    throw new FileSystemException("Could not create folder in addSubFiles");
                }
                createdFolderTimes.add(new AbstractMap.SimpleEntry<FileObject, Long>(target,
                        source.getLastModified()));
                // On name-sanitizing locations, a folder not found under its own unsafe name but
                // present under the sanitized name is recorded as renamed, so children are placed
                // there.
                if (StorageLocation.isNameSanitizing(target.getLocation())) {
                    String name = target.getName();
                    if (!PathUtils.isSafeName(name) && !targetAccessor.getFile(target.getPath()).exists()) {
                        // the folder may have been created under a sanitized name
                        String sanitizedPath = PathUtils.resolveChildPath(target.getParentPath(),
                                PathUtils.sanitizeFileName(name));
                        FileObject sanitized = targetAccessor.getFile(sanitizedPath);
                        if (sanitized.exists()) {
                            addRename(source.getPath(), sanitized.getPath());
                        }
                    }
                }
                // Kept only for the missing-parent report in pasteFile.
                lastCreatedFolder = target.getPath();
            }
            queueChildren(sourceAccessor, source);
            if (isMove) {
                if (createdFiles == null) {
                    createdFiles = new ArrayList<FileObject>();
                }
                createdFiles.add(0, source);
                copiedIds.add(source.getKey().hashCode());
            }
        }

        /**
         * For library-category sources, the storage used for listing is resolved from the path
         * through ViewerRegistry.
         */
        private boolean hasChildren(FileObject file) throws FileSystemException {
            if (StorageLocation.isLibraryCategory(sourceAccessor.getLocation())) {
                FileStorage accessor = ViewerRegistry.forPath(file.getPath());
                return accessor.listFiles(accessor.getFile(file.getPath())).size() != 0;
            }
            return sourceAccessor.listFiles(file).size() != 0;
        }

        /**
         * Moves a whole folder in one storage call and counts all files under it as successes or
         * failures together.
         */
        private CopyStatus moveFolderInPlace(FileObject source,
                                             FileObject target,
                                             CancelSignal signal) {
            com.sollavex.filemanager.util.Preconditions.assertTrue(source.isDirectory());
            CopyStatus status;
            try {
                sourceAccessor.moveFile(source, target, signal, null);
                status = CopyStatus.SUCCESS;
            } catch (FileSystemException e) {
                status = CopyStatus.FAILURE;
            } catch (PlainException e) {
                status = CopyStatus.CANCELLED;
            }
            // The count comes from the prepared stats, so it holds after the folder has left its
            // source location.
            int count = countFilesIn(source.getKey());
            if (status == CopyStatus.SUCCESS) {
                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, count);
            } else {
                if (count == 0) {
                    hasFailure = true;
                }
                recordFailure(source, target.getName(), count);
            }
            return status;
        }

        /**
         * Deletes source folders emptied by an in-place move, children before parents thanks to
         * the createdFiles order. Folders that still have children and folders whose deletion
         * fails are left in place.
         */
        private void deleteMovedFolders() {
            if (createdFiles == null) {
                return;
            }
            for (FileObject folder : createdFiles) {
                try {
                    if (!hasChildren(folder)) {
                        sourceAccessor.delete(folder);
                    }
                } catch (FileSystemException e) {
                    e.printStackTrace();
                }
            }
            createdFiles.clear();
        }

        /**
         * Uses the storage's tree delete when available, but only for a source marked as copied.
         * An unmarked source returns true without deleting anything. Otherwise it falls back to
         * undoRollback.
         */
        boolean deleteMovedSource(FileObject source) {
            if (sourceAccessor.canDeleteTree()) {
                try {
                    if (copiedIds.contains(source.getKey().hashCode())) {
                        sourceAccessor.deleteTree(source);
                    }
                    return true;
                } catch (FileSystemException e) {
                    return false;
                }
            }
            try {
                return undoRollback(source);
            } catch (FileSystemException | PlainException e) {
                return false;
            }
        }

        /**
         * Processes one entry per loop pass until the queue is empty or a return code hands
         * control to onPostExecute. Reaching pop requires a non-empty queue, which
         * startCopyOrFinish and the empty check at the end of each pass make sure of.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                while (!isCancelled()) {
                    // A shortage marks the whole total count as failed, empties the queue and
                    // returns 0, so startCopyOrFinish then finishes.
                    if (isOutOfSpace()) {
                        LOG.severe("not enough free space. free : " + String.valueOf(freeSpace) + ", total:"
                                + getProgressTracker().getTotalBytes());
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE,
                                getProgressTracker().getTotalCount());
                        pendingFiles.clear();
                        setErrorCode(10);
                        return 0;
                    }
                    // break step ends the current pass early and jumps to the empty-queue check.
                    step: {
                        if (hasPolicy) {
                            hasPolicy = false;
                            processWithPolicy(currentSource, currentTarget, policy);
                        } else if (retry) {
                            retry = false;
                            processWithPolicy(currentSource, currentTarget, ConflictPolicy.NORMAL);
                        } else {
                            FileObject source = pendingFiles.pop();
                            setCurrentSource(source);
                            String path = source.getPath();
                            boolean invalidSource;
                            // A path that is not normalized, or the root path "/", is reported and
                            // marked invalid, and no target lookup is done for it.
                            if (!PathUtils.isNormalizedPath(path)) {
                                if (path.endsWith("/")) {
                                    String parentPath = source.getParentPath();
                                    String name = source.getName();
                                    ErrorReport report = CrashReporter.newReport();
                                    report.setTag("Illegal File Path 1");
                                    report.setMessage(sourceAccessor.getRoot().toString() + ",parent=" + parentPath
                                            + ",path=" + path + ",name=" + name);
                                    report.send();
                                } else {
                                    ErrorReport report = CrashReporter.newReport();
                                    report.setTag("Illegal File Path 2");
                                    report.setMessage("loc=" + sourceAccessor.getRoot().toString() + ",path=" + path);
                                    report.send();
                                }
                                invalidSource = true;
                            } else if (!"/".equals(path)) {
                                invalidSource = false;
                            } else {
                                ErrorReport report = CrashReporter.newReport();
                                report.setCategory("!!ROOTSRC");
                                report.setMessage(sourceAccessor.getRoot().toString());
                                report.send();
                                invalidSource = true;
                            }

                            FileObject target = null;
                            FileSystemException lookupError = null;
                            String targetPath = null;
                            if (!invalidSource) {
                                // A rename of an enclosing folder takes precedence over the plain
                                // relative mapping.
                                targetPath = mapRenamedPath(source.getPath());
                                if (TextUtils.isEmpty(targetPath)) {
                                    targetPath = resolveTargetPath(source, targetFile);
                                }
                                try {
                                    target = targetAccessor.getFile(targetPath);
                                    setCurrentTarget(target);
                                } catch (FileSystemException e) {
                                    lookupError = e;
                                    e.printStackTrace();
                                }
                            }

                            // No target means the entry and, for a folder, all files under it are
                            // counted as failed. An invalid source also sets error code 40.
                            if (target == null) {
                                if (lookupError != null) {
                                    handleException(lookupError);
                                }
                                if (invalidSource) {
                                    setErrorCode(40);
                                } else if (lookupError == null) {
                                    ErrorReport report = CrashReporter.newReport();
                                    report.setCategory("CTNUL2");
                                    report.setMessage(targetAccessor.getRoot().toString() + ":" + targetPath);
                                    report.send();
                                }
                                int count;
                                if (source.isDirectory()) {
                                    count = countFilesIn(source.getKey());
                                } else {
                                    count = 1;
                                }
                                if (count == 0) {
                                    hasFailure = true;
                                }
                                recordFailure(source, source.getName(), count);
                            } else {
                                notifyProgress(true);
                                // Within one location, code 3 means the target folder is the
                                // source folder or lies inside it. Code 4 means a move into the
                                // source's own parent, while a copy there is duplicated with
                                // RENAME.
                                if (FileUtils.isSameLocation(source, targetFile)) {
                                    if (isTargetInsideSource(source, targetFile)) {
                                        return 3;
                                    }
                                    if (PathUtils.isSamePath(targetFile.getPath(), source.getParentPath())) {
                                        if (isMove) {
                                            return 4;
                                        }
                                        processWithPolicy(source, target, ConflictPolicy.RENAME);
                                        break step;
                                    }
                                }
                                // An existing target with a different kind returns 2. Folders
                                // reuse a saved folder choice, and files reuse a saved file
                                // choice. Without a saved choice, 1 is returned to ask the user.
                                if (target.exists()) {
                                    if (source.isDirectory() != target.isDirectory()) {
                                        return 2;
                                    }
                                    if (source.isDirectory() && applyFolderToAll) {
                                        processWithPolicy(source, target, folderOverwriteMode);
                                    } else {
                                        if (source.isDirectory() || !applyFileToAll) {
                                            return 1;
                                        }
                                        processWithPolicy(source, target, fileOverwriteMode);
                                    }
                                } else {
                                    processWithPolicy(source, target, ConflictPolicy.NORMAL);
                                }
                            }
                        }
                    }
                    if (pendingFiles.isEmpty()) {
                        break;
                    }
                }
                // Copy then delete removes the sources only if nothing failed and the round was
                // not cancelled. Each deletion fills one of the extra steps added during prepare.
                finished = true;
                if (copyThenDelete) {
                    if (getProgressTracker().getFailureCount() == 0 && !hasFailure && !isCancelled()) {
                        boolean first = true;
                        for (FileObject source : sources) {
                            setCurrentTarget(source);
                            if (first) {
                                notifyProgress(true);
                                first = false;
                            } else {
                                notifyProgress(false);
                            }
                            if (deleteMovedSource(source)) {
                                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                                continue;
                            }
                            getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                            getProgressTracker().addError(source.getName());
                            // A failed source deletion is counted and listed, and sets error code
                            // 130.
                            setErrorCode(130);
                        }
                    }
                } else {
                    deleteMovedFolders();
                }
                // Folder times are applied after all copying, and only for local file entries. Any
                // other kind fails the precondition.
                if (StorageLocation.supportsFolderTimestamp(targetAccessor.getLocation())) {
                    for (Map.Entry<FileObject, Long> entry : createdFolderTimes) {
                        FileObject key = entry.getKey();
                        Long value = entry.getValue();
                        if (FileUtils.isLocalFileInfo(key)) {
                            ((LocalFileHelper) targetAccessor.getFileSystem()).setFileLastModified((LocalFileInfo) key, value);
                            continue;
                        }
                        Preconditions.fail();
                    }
                }
                return 0;
            } catch (NetworkFailureException e) {
                return 11;
            }
        }

        /**
         * A directory counts as containing the target when the target path is its own path or lies
         * below it.
         */
        boolean isTargetInsideSource(FileObject source, FileObject target) {
            return source.isDirectory() && (PathUtils.isSamePath(target.getPath(), source.getPath())
                    || PathUtils.isSubdirectory(source.getPath(), target.getPath()));
        }

        @Override
        protected void onCancelled(Integer result) {
            complete();
        }

        /**
         * Code 0 continues the round loop, 11 opens the retry dialog and any other code opens the
         * overwrite dialog with that code.
         */
        @Override
        protected void onPostExecute(Integer result) {
            int code = result;
            if (code == 0) {
                startCopyOrFinish();
            } else if (code == 11) {
                showRetryDialog(currentSource, currentTarget);
            } else {
                showOverwriteDialog(currentSource, currentTarget, code);
            }
        }

        /**
         * Folders are moved in place when possible; otherwise the folder is created and its
         * children are queued. Files go through pasteFile, with this task as the cancel signal.
         */
        CopyStatus copyEntry(FileObject source, FileObject target) {
            notifyProgress(true);
            if (source.isDirectory()) {
                if (canMoveInPlaceFile(source, target)) {
                    return moveFolderInPlace(source, target, this);
                }
                try {
                    addSubFiles(source, target);
                    return CopyStatus.SUCCESS;
                } catch (FileSystemException e) {
                    e.printStackTrace();
                    int count = countFilesIn(source.getKey());
                    if (count == 0) {
                        hasFailure = true;
                    }
                    recordFailure(source, target.getName(), count);
                    return CopyStatus.FAILURE;
                }
            }
            return pasteFile(source, target, this);
        }

        /**
         * Makes the next round reprocess the current pair with NORMAL before popping the queue.
         */
        public void setRetry(boolean retry) {
            this.retry = retry;
        }
    }
}
