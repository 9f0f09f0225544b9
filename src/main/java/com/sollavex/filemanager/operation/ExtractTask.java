/*
 * Runs an extraction as a Command whose background worker follows one of three paths. It reads
 * chosen entries from an open archive's own file system, reads a whole ZIP file, or reads one XZ
 * or GZIP stream holding a single file or a tar archive. For whole archives it first reaches the
 * archive as a local file, or copies it into the cache, then makes the destination folder. Every
 * file then goes through writeEntry, which records one success or failure per file and carries on
 * after a failure. Each entry name passes through toRelativePath before a path is built, and names
 * it rejects are skipped.
 */
package com.sollavex.filemanager.operation;

import android.os.ParcelFileDescriptor;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.error.ArchiveException;
import com.sollavex.filemanager.error.EncryptedFileException;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.StreamSource;
import com.sollavex.filemanager.intents.StreamUtils;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.util.BackgroundTask;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.utils.CountingInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Extracts an archive into a folder of a storage. A ZIP archive (from its path or a file
 * descriptor) gives all its entries, or only the chosen ones and what lies under them; an XZ or
 * GZIP file gives the one file it holds, or the entries of the tar archive it holds (.tar.xz,
 * .txz, .tar.gz, .tgz). Chosen entries are read through their own file system (the archive
 * viewer's session), so changes not yet written back are extracted as shown.
 * An entry whose name is taken in the target folder gets a free name ("a (1).txt").
 */
public class ExtractTask extends Command {

    private final ArchiveType type;
    private final String archiveName;
    /**
     * The command owns this descriptor and closes it in onFinish; it reaches the archive when no
     * local file path does.
     */
    private final ParcelFileDescriptor descriptor;
    private final String archivePath;
    private final FileStorage workspace;
    private final String destination;
    /**
     * When non-null, only these entries and what lies under them are extracted, read through their
     * own file system; when null, the whole archive is extracted.
     */
    private final List<FileObject> files;

    private ExtractWorker worker;
    /**
     * Written by the worker and read by getTitle on another thread.
     */
    private volatile String currentName;
    /** The archive itself could not be read (not a ZIP, damaged data). */
    private volatile boolean damaged;

    public ExtractTask(Operation.Callback callback, ArchiveType type, String archiveName,
                       ParcelFileDescriptor descriptor, String archivePath, FileStorage workspace,
                       String destination, List<FileObject> files) {
        super(callback);
        // A null type is treated as ZIP.
        this.type = type != null ? type : ArchiveType.ZIP;
        this.archiveName = archiveName;
        this.descriptor = descriptor;
        this.archivePath = archivePath;
        this.workspace = workspace;
        this.destination = destination;
        this.files = files;
        if (workspace != null) {
            addListener(workspace.getRoot());
        }
        // the archive viewer waits for this before it writes its archive back
        if (files != null && !files.isEmpty() && files.get(0).getStorageRoot() != null) {
            addListener(files.get(0).getStorageRoot());
        }
    }

    @Override
    protected void onCancelRequested() {
        // A running worker reaches complete through its onCancelled; otherwise complete is called
        // here.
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
        TaskProgress progress = getProgressTracker();
        // Folder errors from addFolder go into getErrors without a failure count, so the error
        // list is checked as well.
        if (progress.getFailureCount() == 0 && getErrorCode() == 0 && progress.getErrors().isEmpty()) {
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
        worker = new ExtractWorker();
        worker.execute();
    }

    @Override
    public void onBeforeComplete() {
        Analytics.AnalyticsEvent event = Analytics.getInstance().event("command", "extract");
        event.put("result", Analytics.ResultLabel.of(getResult()));
        event.put("type", type.name());
        event.setCount(getProgressTracker().getProcessed());
        event.send();
    }

    @Override
    public void onFinish() {
        if (descriptor != null) {
            // The descriptor is closed here, at the end of the command.
            StreamUtils.closeQuietly(descriptor);
        }
    }

    @Override
    public String getTitle() {
        String name = currentName;
        return name != null ? name : (archiveName != null ? archiveName : "");
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.title_extract);
    }

    @Override
    public String getSourcePath() {
        if (archivePath != null) {
            return archivePath;
        }
        // Without a path, the archive name is shown as if it were at the root: "a.zip" gives
        // "/a.zip".
        return archiveName != null ? "/" + archiveName : "";
    }

    @Override
    public String getTargetPath() {
        return destination != null ? destination : "";
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                return getContext().getString(R.string.msg_extracted, getTargetPath());
            case CANCELLED:
                return getContext().getString(R.string.cancelled);
            case FAILURE:
                return getContext().getString(R.string.msg_extract_failed,
                        archiveName != null ? archiveName : getSourceDisplay());
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        if (getResult() == Operation.Result.FAILURE) {
            // An archive that could not be read shows the damaged-archive message in place of the
            // error detail.
            if (damaged) {
                return getContext().getString(R.string.archive_is_damaged);
            }
            return getErrorMessage(true);
        }
        return "";
    }

    // ------------------------------------------------------------------ work

    /** Joins a path below the destination: ("/x", "a/b") gives "/x/a/b". */
    private static String join(String parent, String relative) {
        if ("/".equals(parent)) {
            return "/" + relative;
        }
        return parent + "/" + relative;
    }

    /**
     * "a/b/", "./a\b" give "a/b"; names that climb out ("..") or are empty give null, so an entry
     * can never be written outside the destination.
     */
    static String toRelativePath(String entryName) {
        if (entryName == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Backslashes become slashes first, so names written on Windows split the same way; a
        // leading or doubled slash yields empty segments, so "/x//y" gives "x/y".
        for (String segment : entryName.replace('\\', '/').split("/")) {
            if (segment.length() == 0 || ".".equals(segment)) {
                continue;
            }
            // Any ".." segment rejects the whole name, even in "a/../b", and callers skip that
            // entry.
            if ("..".equals(segment)) {
                return null;
            }
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        // A name made only of slashes and dots, such as "/" or "./", gives null.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static FileSystemException toFileSystemException(String path, IOException e) {
        // Only the ZIP encryption feature maps to EncryptedFileException; every other read error
        // becomes an ArchiveException, which sets damaged when it reaches the catch in
        // doInBackground.
        if (e instanceof UnsupportedZipFeatureException
                && ((UnsupportedZipFeatureException) e).getFeature()
                == UnsupportedZipFeatureException.Feature.ENCRYPTION) {
            return new EncryptedFileException(path, e);
        }
        return new ArchiveException(e);
    }

    /** A stream that leaves the stream below open when closed (one tar entry at a time). */
    private static class KeepOpenInputStream extends FilterInputStream {
        KeepOpenInputStream(InputStream in) {
            super(in);
        }

        /**
         * Doing nothing keeps the tar stream open, so the next entry can still be read after the
         * stream handed out for this one is closed.
         */
        @Override
        public void close() {
        }
    }

    /** Streams that can be read once, from the start. */
    private static class OneShotSource extends StreamSource {
        private final InputStream in;

        OneShotSource(InputStream in) {
            this.in = in;
        }

        @Override
        public boolean isRandomAccess() {
            return false;
        }

        @Override
        public InputStream openStreamAt(long offset) throws FileSystemException {
            // A stream that has been read cannot rewind, so only offset 0 is allowed.
            if (offset != 0) {
                throw new FileSystemException("stream can only be read from the start");
            }
            // Each call wraps the same underlying stream, so a second open continues where the
            // last read stopped.
            return new KeepOpenInputStream(in);
        }
    }

    private class ExtractWorker extends BackgroundTask<Void, Void, Integer> {

        ExtractWorker() {
            super(TaskPriority.NORMAL);
        }

        /**
         * One reporter serves every entry, and entryDone resets its counters between entries.
         */
        private final ProgressReporter reporter = new ProgressReporter();
        /** Bytes finished before the entry now being written, for the entry's own progress. */
        private long doneBefore;

        @Override
        protected Integer doInBackground(Void... params) {
            workspace.acquire();
            try {
                // Only whole-archive extraction needs the archive file; chosen entries are read
                // from their own file system.
                if (files == null) {
                    localArchive = resolveLocalArchive();
                }
                FileObject destDir = workspace.getFile(destination);
                // The destination folder and any missing folders above it are made before any
                // entry is written.
                if (!destDir.exists()) {
                    workspace.createDirectory(destDir, true);
                }
                if (files != null) {
                    extractChosen();
                } else if (type == ArchiveType.ZIP) {
                    extractZip();
                } else {
                    extractStream();
                }
            } catch (FileSystemException e) {
                handleException(e);
                // Only an ArchiveException that reaches this catch marks the archive damaged;
                // per-file errors are caught in writeEntry and never set the flag.
                damaged = e instanceof ArchiveException;
                // String.valueOf turns a null path into "null" instead of failing.
                getProgressTracker().addError(archiveName != null ? archiveName : String.valueOf(archivePath));
                e.printStackTrace();
            } catch (PlainException e) {
                // cancelled
            } finally {
                workspace.release();
                // The cache copy is removed whatever the outcome.
                if (tempArchive != null) {
                    tempArchive.delete();
                }
            }
            return 0;
        }

        /** The archive as a local file; null when only the descriptor reaches it. */
        private File localArchive;
        /** A copy made in the cache for an archive that is no local file; deleted at the end. */
        private File tempArchive;

        /**
         * A local path is used as it is. Without one, an archive of the target storage (extracting
         * next to it) is first copied into the cache, because a ZIP archive needs random access.
         */
        private File resolveLocalArchive() throws FileSystemException, PlainException {
            // A path that names an existing regular file takes precedence over the descriptor.
            if (archivePath != null) {
                File f = new File(archivePath);
                if (f.isFile()) {
                    return f;
                }
            }
            // Returning null makes openZip and openRaw read through the descriptor.
            if (descriptor != null) {
                return null;
            }
            if (archivePath != null) {
                FileObject archive = workspace.getFile(archivePath);
                if (archive.exists() && !archive.isDirectory()) {
                    try {
                        tempArchive = File.createTempFile("extract", ".tmp", getContext().getCacheDir());
                    } catch (IOException e) {
                        throw new FileSystemException(archivePath, e);
                    }
                    // tempArchive is assigned before the download starts, so the finally block in
                    // doInBackground deletes a partial copy if the download throws.
                    workspace.download(archive, tempArchive, this, null);
                    return tempArchive;
                }
            }
            // With no local file, no descriptor and no such file on the storage, the whole
            // extraction fails here.
            throw new FileSystemException("no archive: " + archivePath);
        }

        @Override
        protected void onCancelled(Integer result) {
            complete();
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyProgress(true);
            ExtractTask.this.finish();
        }

        private void checkCancelled() throws PlainException {
            if (isCancelled()) {
                throw new PlainException();
            }
        }

        /** Makes the folder at the path below the destination (and the folders above it). */
        private void makeFolder(String relative) throws FileSystemException {
            FileObject dir = workspace.getFile(join(destination, relative));
            // An existing folder is accepted as it is; only a creation that returns false throws.
            if (!dir.exists() && !workspace.createDirectory(dir, true)) {
                throw new FileSystemException("could not make folder " + dir.getPath());
            }
        }

        /** Makes a folder below the destination; a failure is counted and the work goes on. */
        private void addFolder(String relative) {
            try {
                makeFolder(relative);
            } catch (FileSystemException ex) {
                // A folder failure adds an error but no failure count, and the files below it are
                // still tried one by one.
                handleException(ex);
                getProgressTracker().addError(relative);
            }
        }

        /**
         * Writes one file below the destination. A failure of this file is counted and the work
         * goes on; cancelling stops it.
         */
        private void writeEntry(String relative, StreamSource source, long size, long time)
                throws PlainException {
            writeEntry(relative, source, size, time, reporter);
        }

        private void writeEntry(String relative, StreamSource source, long size, long time,
                                final com.sollavex.filemanager.listener.ProgressListener progress)
                throws PlainException {
            // Shown as the title while this file is written.
            currentName = PathUtils.getFileName("/" + relative);
            notifyProgress(false);
            try {
                int slash = relative.lastIndexOf('/');
                // A nested entry first gets its parent folders; toRelativePath never leaves a
                // leading slash, so a top-level name has none to make.
                if (slash > 0) {
                    makeFolder(relative.substring(0, slash));
                }
                FileObject target = workspace.getFile(join(destination, relative));
                // An existing file with this name is kept and the entry gets a free name; an
                // existing folder with it fails this file only.
                if (target.exists()) {
                    if (target.isDirectory()) {
                        throw new FileSystemException("a folder has this name: " + target.getPath());
                    }
                    target = workspace.resolveUnique(target, false);
                }
                // A time of 0 or less is passed as null instead of as a time.
                workspace.writeFile(target, source, FileUtils.mimeFromPath(target.getPath()),
                        size, time > 0 ? Long.valueOf(time) : null, false, this, progress);
                // Reached only when writeFile returns without throwing.
                getProgressTracker().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
            } catch (FileSystemException e) {
                // Both a parent-folder failure and a write failure land here, so one bad file does
                // not stop the rest; a cancellation is not caught and ends the extraction.
                handleException(e);
                e.printStackTrace();
                getProgressTracker().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                getProgressTracker().addError(relative);
            }
        }

        /** Keeps the byte count running across entries of a known total. */
        private void entryDone(long size) {
            // A size of 0 or less adds nothing, matching how the totals leave unknown sizes out.
            if (size > 0) {
                doneBefore += size;
                getProgressTracker().setDoneBytes(doneBefore);
            }
            // Clears the reporter's per-entry counters so the next entry starts from zero.
            reporter.lastBytes = 0;
            reporter.lastNotifiedBytes = 0;
            notifyProgress(false);
        }

        // ---- ZIP file

        private ZipFile openZip() throws FileSystemException {
            try {
                if (localArchive != null) {
                    return new ZipFile(localArchive);
                }
                if (descriptor != null) {
                    // The channel is moved back to 0 because the descriptor's position is not
                    // known, and the ZIP reader then seeks within it.
                    FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor());
                    fis.getChannel().position(0);
                    // Entry names decode as UTF-8, and the final true tells the reader to use
                    // Unicode extra fields where present.
                    return new ZipFile(fis.getChannel(), archiveName != null ? archiveName : "archive",
                            "UTF8", true);
                }
                throw new FileSystemException("no archive: " + archivePath);
            } catch (IOException e) {
                // A read error names the archive by its path, or by its name when there is no
                // path.
                throw toFileSystemException(archivePath != null ? archivePath : archiveName, e);
            }
        }

        private void extractZip() throws FileSystemException, PlainException {
            ZipFile zip = openZip();
            try {
                List<ZipArchiveEntry> entries = new ArrayList<>();
                // A first pass over the entries sums the file count and known sizes, so the totals
                // are set before any write; folders count in neither.
                long total = 0;
                int count = 0;
                Enumeration<ZipArchiveEntry> e = zip.getEntries();
                while (e.hasMoreElements()) {
                    ZipArchiveEntry ze = e.nextElement();
                    entries.add(ze);
                    if (!ze.isDirectory()) {
                        count++;
                        total += Math.max(ze.getSize(), 0);
                    }
                }
                getProgressTracker().addTotalCount(count);
                getProgressTracker().addTotalBytes(total);
                notifyProgress(true);

                for (final ZipArchiveEntry ze : entries) {
                    checkCancelled();
                    final String relative = toRelativePath(ze.getName());
                    // Names that toRelativePath rejects are skipped with no result recorded.
                    if (relative == null) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        addFolder(relative);
                        continue;
                    }
                    final ZipFile zf = zip;
                    // A ZIP entry stream cannot seek, so an offset is met by opening the entry
                    // again and skipping that many bytes.
                    StreamSource source = new StreamSource() {
                        @Override
                        public boolean isRandomAccess() {
                            return false;
                        }

                        @Override
                        public InputStream openStreamAt(long offset) throws FileSystemException {
                            try {
                                InputStream in = zf.getInputStream(ze);
                                if (offset > 0) {
                                    org.apache.commons.compress.utils.IOUtils.skip(in, offset);
                                }
                                return in;
                            } catch (IOException ex) {
                                throw toFileSystemException(relative, ex);
                            }
                        }
                    };
                    // The ZIP entry's size and time go to the writer.
                    writeEntry(relative, source, ze.getSize(), ze.getTime());
                    // entryDone runs after a failed write too, so the byte count moves past this
                    // entry either way.
                    entryDone(ze.getSize());
                }
            } finally {
                try {
                    // A close error is ignored, so it cannot replace the outcome already recorded.
                    zip.close();
                } catch (IOException ignore) {
                }
            }
        }

        // ---- XZ / GZIP stream

        private InputStream openRaw() throws FileSystemException {
            try {
                if (localArchive != null) {
                    return new FileInputStream(localArchive);
                }
                if (descriptor != null) {
                    FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor());
                    // Rewound as in openZip, because the compressed stream is read from its start.
                    fis.getChannel().position(0);
                    return fis;
                }
                throw new FileSystemException("no archive: " + archivePath);
            } catch (IOException e) {
                // Unlike openZip, any open error here counts as a damaged archive.
                throw new ArchiveException(e);
            }
        }

        private long rawSize() {
            if (localArchive != null) {
                return localArchive.length();
            }
            if (descriptor != null) {
                return descriptor.getStatSize();
            }
            // -1 means the size is unknown, and extractStream then adds a total of 0 bytes.
            return -1;
        }

        private boolean holdsTar() {
            // Only the name's ending chooses between a tar archive and a single file: "logs.TGZ"
            // is read as tar, "logs.gz" as one file.
            String name = archiveName != null ? archiveName : archivePath;
            if (name == null) return false;
            name = name.toLowerCase();
            return name.endsWith(".tar.xz") || name.endsWith(".txz")
                    || name.endsWith(".tar.gz") || name.endsWith(".tgz");
        }

        private void extractStream() throws FileSystemException, PlainException {
            // The counter sits below the decompressor, so it counts compressed bytes read.
            final CountingInputStream counting = new CountingInputStream(
                    new BufferedInputStream(openRaw()));
            // Read once up front; -1 when neither a local file nor a descriptor gives a size.
            long compressedTotal = rawSize();
            InputStream decompressed = null;
            try {
                try {
                    decompressed = type == ArchiveType.XZ
                            ? new XZCompressorInputStream(counting)
                            : new GzipCompressorInputStream(counting);
                } catch (IOException e) {
                    throw new ArchiveException(e);
                }
                // progress follows the compressed bytes read, whose total is known
                getProgressTracker().addTotalBytes(Math.max(compressedTotal, 0));
                final InputStream data = decompressed;
                com.sollavex.filemanager.listener.ProgressListener compressedProgress =
                        new com.sollavex.filemanager.listener.ProgressListener() {
                            @Override
                            public void onProgress(long done, long total) {
                                // The writer's own counts are ignored because the decompressed
                                // size is unknown, so progress follows the compressed position
                                // against the compressed total.
                                getProgressTracker().setDoneBytes(counting.getBytesRead());
                                notifyProgress(false);
                            }
                        };
                if (holdsTar()) {
                    // The tar reader sits on the decompressed data, and every tar entry is read
                    // from this one stream.
                    TarArchiveInputStream tar = new TarArchiveInputStream(data);
                    TarArchiveEntry te;
                    // Fetching the next entry also moves past any unread rest of the previous one.
                    while ((te = nextTarEntry(tar)) != null) {
                        checkCancelled();
                        String relative = toRelativePath(te.getName());
                        if (relative == null) continue;
                        if (te.isDirectory()) {
                            addFolder(relative);
                            continue;
                        }
                        // Links, devices and other special entries are skipped.
                        if (!te.isFile()) {
                            continue;
                        }
                        // Tar files are counted as they are met, since the listing is not known in
                        // advance.
                        getProgressTracker().addTotalCount(1);
                        // The tar entry's Date is turned into epoch milliseconds for writeEntry.
                        writeStreamEntry(relative, tar, te.getSize(), te.getModTime().getTime(),
                                compressedProgress);
                    }
                } else {
                    // The name falls back to the archive path's file name, and to "extracted" when
                    // nothing usable remains.
                    String name = archiveName != null ? archiveName : PathUtils.getFileName(archivePath);
                    String relative = toRelativePath(PathUtils.removeExtension(name));
                    if (relative == null) relative = "extracted";
                    getProgressTracker().addTotalCount(1);
                    // A size of -1 and a time of 0 mark both as unknown.
                    writeStreamEntry(relative, data, -1, 0, compressedProgress);
                }
                // Set once more at the end so the done count matches the compressed bytes actually
                // read.
                getProgressTracker().setDoneBytes(counting.getBytesRead());
            } finally {
                // Both streams are closed because decompressed may never have been created.
                StreamUtils.closeQuietly(decompressed);
                StreamUtils.closeQuietly(counting);
            }
        }

        private TarArchiveEntry nextTarEntry(TarArchiveInputStream tar) throws FileSystemException {
            try {
                return tar.getNextTarEntry();
            } catch (IOException e) {
                throw new ArchiveException(e);
            }
        }

        private void writeStreamEntry(String relative, InputStream in, long size, long time,
                                      final com.sollavex.filemanager.listener.ProgressListener progress)
                throws PlainException {
            writeEntry(relative, new OneShotSource(in), size, time, progress);
        }

        // ---- chosen entries of an open archive

        private void collect(FileObject item, String basePath, List<FileObject> out,
                             long[] totals) throws FileSystemException, PlainException {
            checkCancelled();
            out.add(item);
            if (item.isDirectory()) {
                // Children are listed by the item's own file system, so entries of an open archive
                // appear as its viewer shows them.
                List<FileObject> children = item.getFileSystem().listFiles(item);
                Collections.sort(children);
                for (FileObject child : children) {
                    collect(child, basePath, out, totals);
                }
            } else {
                // totals[0] sums known sizes and totals[1] counts files; folders count in neither.
                totals[0] += Math.max(item.getSize(), 0);
                totals[1]++;
            }
        }

        private void extractChosen() throws FileSystemException, PlainException {
            if (files.isEmpty()) {
                return;
            }
            // holds the archive session open while its entries are read
            FileStorage source = ViewerRegistry.getOrCreate(files.get(0).getStorageRoot());
            source.acquire();
            try {
                extractChosenEntries();
            } finally {
                source.release();
            }
        }

        private void extractChosenEntries() throws FileSystemException, PlainException {
            List<FileObject> all = new ArrayList<>();
            List<String> bases = new ArrayList<>();
            long[] totals = new long[2];
            for (FileObject f : files) {
                String base = f.getParentPath();
                if (base == null) base = "/";
                int before = all.size();
                collect(f, base, all, totals);
                // Every item collected under one chosen entry gets that entry's parent as its
                // base, so bases stays aligned index by index with all.
                for (int i = before; i < all.size(); i++) {
                    bases.add(base);
                }
            }
            getProgressTracker().addTotalCount((int) totals[1]);
            getProgressTracker().addTotalBytes(totals[0]);
            notifyProgress(true);

            for (int i = 0; i < all.size(); i++) {
                checkCancelled();
                FileObject item = all.get(i);
                String base = bases.get(i);
                String path = item.getPath();
                // Cutting off the base keeps the chosen entry's own name: base "/d" and path
                // "/d/a/x" give "a/x"; at the root the whole path goes in and loses its leading
                // slash.
                String relative = toRelativePath("/".equals(base) ? path : path.substring(base.length()));
                if (relative == null) {
                    continue;
                }
                if (item.isDirectory()) {
                    addFolder(relative);
                    continue;
                }
                // Each file gets a fresh source from its own file system, together with its size
                // and time.
                writeEntry(relative, item.getFileSystem().createSource(item), item.getSize(),
                        item.getLastModified());
                // Runs after a failed write as well, so the progress moves past each file.
                entryDone(item.getSize());
            }
        }
    }
}
