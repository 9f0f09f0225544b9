/*
 * Runs a compression as a Command. onBegin starts a background worker that walks the chosen items
 * depth-first into one flat list and sums the file sizes and count for the progress tracker. It
 * then writes the ZIP into a temp file in the cache directory and writes that file to the folder's
 * storage under a free name. The worker and the command share currentName, which is shown as the
 * title while the job runs, and archivePath, which is set only after the storage write returns.
 * The result is chosen in onFinishRequested, or set to CANCELLED in onCancelRequested.
 */
package com.sollavex.filemanager.operation;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StreamSource;
import com.sollavex.filemanager.intents.StreamUtils;
import com.sollavex.filemanager.util.BackgroundTask;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Packs the chosen files and folders (all in one folder) into a ZIP archive named
 * "<name>.zip" in that folder. Entry names are relative to that folder, so a chosen folder "a"
 * gives entries "a/", "a/x.txt", ... The archive is built in the cache and then written to the
 * folder's storage; a name that is taken gets a free one ("a (1).zip").
 */
public class CompressJob extends Command {

    private final FileStorage storage;
    private final List<FileObject> items;
    private final String folderPath;
    private final String archiveBaseName;

    /**
     * Null until onBegin creates the worker.
     */
    private CompressWorker worker;
    /**
     * Written on the worker thread and read by getTitle on another, hence volatile; it holds the
     * file being packed and, once a target is chosen, the archive's final name.
     */
    private volatile String currentName;
    /**
     * Stays null unless writeFile returned normally, and onFinishRequested treats null as a
     * failure.
     */
    private String archivePath;

    public CompressJob(Operation.Callback callback, FileStorage storage, List<FileObject> items,
                       String folderPath, String archiveName) {
        super(callback);
        this.storage = storage;
        this.items = items != null ? items : new ArrayList<FileObject>();
        // With no folder given, the first item's parent is used, for example items "/s/a" and
        // "/s/b" give "/s"; the folder stays null only when there are no items.
        this.folderPath = folderPath != null || this.items.isEmpty() ? folderPath
                : this.items.get(0).getParentPath();
        this.archiveBaseName = archiveName;
        // The storage root is registered as a listener only when a storage is given.
        if (storage != null) {
            addListener(storage.getRoot());
        }
    }

    /** The archive's file name: the given name with ".zip" unless it has it already. */
    String getArchiveFileName() {
        String name = archiveBaseName;
        // A blank name falls back to the first item's name, or to "archive" when there are no
        // items, so a chosen folder "docs" gives "docs.zip".
        if (name == null || name.trim().length() == 0) {
            name = items.size() > 0 ? items.get(0).getName() : "archive";
        }
        name = name.trim();
        // The name is lower-cased only for the test, so "A.ZIP" keeps its case and gets no second
        // extension.
        if (!name.toLowerCase().endsWith(".zip")) {
            name = name + ".zip";
        }
        return name;
    }

    @Override
    protected void onCancelRequested() {
        // A running worker reaches complete through its onCancelled; otherwise complete is called
        // here, so each path completes the command once.
        boolean running = isTaskRunning(worker);
        if (running) {
            worker.cancel();
        }
        finishWithResult(Operation.Result.CANCELLED);
        markCancelled();
        if (!running) {
            complete();
        }
    }

    @Override
    protected void onFinishRequested() {
        // An unreadable file that was skipped counts as a failure, so an archive that was written
        // with files missing still reports FAILURE.
        if (getProgressTracker().getFailureCount() == 0 && getErrorCode() == 0 && archivePath != null) {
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
        markStarted();
        worker = new CompressWorker();
        worker.execute();
    }

    @Override
    public void onBeforeComplete() {
        Analytics.AnalyticsEvent event = Analytics.getInstance().event("command", "compress");
        event.put("result", Analytics.ResultLabel.of(getResult()));
        event.setCount(getProgressTracker().getProcessed());
        event.send();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public String getTitle() {
        String name = currentName;
        return name != null ? name : getArchiveFileName();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.title_compress);
    }

    @Override
    public String getSourcePath() {
        return folderPath != null ? folderPath : "";
    }

    @Override
    public String getTargetPath() {
        if (archivePath != null) {
            return archivePath;
        }
        // Before the write this is only the intended path; the real one can differ once
        // resolveUnique picks a free name.
        return folderPath != null ? joinPath(folderPath, getArchiveFileName()) : "";
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                // Read from the target path, so after success the message names the file that
                // resolveUnique actually chose.
                return getContext().getString(R.string.msg_compressed, PathUtils.getFileName(getTargetPath()));
            case CANCELLED:
                return getContext().getString(R.string.cancelled);
            case FAILURE:
                return getContext().getString(R.string.msg_compress_failed, getArchiveFileName());
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        if (getResult() == Operation.Result.FAILURE) {
            return getErrorMessage(true);
        }
        return "";
    }

    private static String joinPath(String parent, String name) {
        // Avoids a double slash at the root: ("/", "a.zip") gives "/a.zip", while ("/s", "a.zip")
        // gives "/s/a.zip".
        return "/".equals(parent) ? "/" + name : parent + "/" + name;
    }

    /** The path of item relative to the folder of the chosen items. */
    private String relativeName(FileObject item) {
        String path = item.getPath();
        String base = folderPath;
        if (base == null) {
            base = items.get(0).getParentPath();
        }
        if ("/".equals(base)) {
            // At the root only the leading slash is dropped: "/a/x.txt" gives "a/x.txt".
            return path.substring(1);
        }
        // Appending the slash keeps "/s/ab" from matching base "/s/a"; with base "/s",
        // "/s/a/x.txt" gives "a/x.txt", and an item outside the folder falls back to its bare
        // name.
        if (path.startsWith(base + "/")) {
            return path.substring(base.length() + 1);
        }
        return item.getName();
    }

    private class CompressWorker extends BackgroundTask<Void, Void, Integer> {

        CompressWorker() {
            super(TaskPriority.NORMAL);
        }

        private void collect(FileObject item, List<FileObject> out, long[] totals)
                throws FileSystemException, PlainException {
            // Checked for every item so that a large tree stops early; the PlainException unwinds
            // to doInBackground, which treats it as a cancellation.
            if (isCancelled()) {
                throw new PlainException();
            }
            // Each folder is added before its children, so its entry precedes its contents in the
            // archive; sorting the children keeps the order the same on every run.
            out.add(item);
            if (item.isDirectory()) {
                List<FileObject> children = storage.listFiles(item);
                Collections.sort(children);
                for (FileObject child : children) {
                    collect(child, out, totals);
                }
            } else {
                // A negative (unknown) size adds nothing. totals[0] holds the bytes and totals[1]
                // the count of files, and folders count in neither.
                totals[0] += Math.max(item.getSize(), 0);
                totals[1]++;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            File temp = null;
            // The storage is held through the walk, the packing and the write, and the finally
            // block releases it.
            storage.acquire();
            try {
                List<FileObject> all = new ArrayList<>();
                long[] totals = new long[2];
                for (FileObject item : items) {
                    collect(item, all, totals);
                }
                getProgressTracker().addTotalBytes(totals[0]);
                getProgressTracker().addTotalCount((int) totals[1]);
                // Both totals are set before any byte is packed, so the progress display can show
                // a share of the whole from the start.
                notifyProgress(true);

                // The archive is built in a local temp file, and that finished file is then handed
                // to the storage through a random-access source.
                temp = File.createTempFile("compress", ".zip", getContext().getCacheDir());
                writeArchive(temp, all);

                FileObject target = storage.getFile(joinPath(folderPath, getArchiveFileName()));
                // A taken name is swapped for a free one, so an existing file is not overwritten.
                target = storage.resolveUnique(target, false);
                currentName = target.getName();
                notifyProgress(true);
                final File archive = temp;
                storage.writeFile(target, new StreamSource() {
                    @Override
                    public boolean isRandomAccess() {
                        return true;
                    }

                    @Override
                    public InputStream openStreamAt(long offset) throws FileSystemException {
                        try {
                            FileInputStream in = new FileInputStream(archive);
                            // Moving the channel position lets the storage open the temp file at
                            // any offset, which is what isRandomAccess promises.
                            if (offset > 0) {
                                in.getChannel().position(offset);
                            }
                            return in;
                        } catch (IOException e) {
                            throw new FileSystemException(e);
                        }
                    }
                }, "application/zip", temp.length(), null, false, this, null);
                // Reached only after writeFile returns without throwing.
                archivePath = target.getPath();
            } catch (FileSystemException e) {
                handleException(e);
                e.printStackTrace();
            } catch (IOException e) {
                // IO errors from the temp file or the ZIP writer are wrapped against the target
                // path.
                handleException(ExceptionMapper.wrap(getTargetPath(), e));
                e.printStackTrace();
            } catch (PlainException e) {
                // cancelled
            } finally {
                // The temp file is deleted whether the job succeeded, failed or was cancelled.
                storage.release();
                if (temp != null) {
                    temp.delete();
                }
            }
            // onPostExecute does not read this value; the outcome comes from the tracker, the
            // error code and archivePath.
            return 0;
        }

        /**
         * A file that cannot be read is counted as failed and left out; the rest is packed.
         */
        private void writeArchive(File temp, List<FileObject> all)
                throws IOException, PlainException {
            ZipArchiveOutputStream zos = new ZipArchiveOutputStream(temp);
            try {
                // Entry names are written as UTF-8.
                zos.setEncoding("UTF-8");
                ProgressReporter reporter = new ProgressReporter();
                long doneBefore = 0;
                for (FileObject item : all) {
                    if (isCancelled()) {
                        throw new PlainException();
                    }
                    String name = relativeName(item);
                    if (item.isDirectory()) {
                        // A trailing slash and no data is how a ZIP entry marks a folder.
                        ZipArchiveEntry dir = new ZipArchiveEntry(name + "/");
                        dir.setTime(item.getLastModified());
                        zos.putArchiveEntry(dir);
                        zos.closeArchiveEntry();
                        continue;
                    }
                    currentName = item.getName();
                    notifyProgress(false);
                    InputStream in;
                    try {
                        in = storage.openInputStream(item, 0);
                    } catch (FileSystemException e) {
                        // An unreadable file is recorded as one failure with its name and skipped,
                        // and the rest of the archive is still written.
                        handleException(e);
                        getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getProgressTracker().addError(name);
                        continue;
                    }
                    try {
                        ZipArchiveEntry entry = new ZipArchiveEntry(name);
                        entry.setTime(item.getLastModified());
                        zos.putArchiveEntry(entry);
                        // The reporter's counters hold the bytes of a single entry, so they are
                        // reset before each file.
                        reporter.lastBytes = 0;
                        reporter.lastNotifiedBytes = 0;
                        StreamUtils.copyWithProgress(in, zos, item.getSize(), this, reporter);
                        zos.closeArchiveEntry();
                    } finally {
                        StreamUtils.closeQuietly(in);
                    }
                    // The done bytes are set to the sum of the finished files' sizes; after files
                    // of 100 and 250 bytes it is 350.
                    doneBefore += Math.max(item.getSize(), 0);
                    getProgressTracker().setDoneBytes(doneBefore);
                    getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                }
                // finish writes the ZIP central directory, and without it the file could not be
                // read as a ZIP.
                zos.finish();
            } finally {
                zos.close();
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            // A cancelled worker completes the command directly, without calling finish.
            complete();
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyProgress(true);
            CompressJob.this.finish();
        }
    }
}
