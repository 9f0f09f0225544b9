/*
 * Presents one ZIP archive as a browsable, editable tree of folders and files under "/". The first
 * listing, lookup or connect reads the central directory into a sorted map of path to Node, and
 * later listings, reads and edits go through that map. Edits change only the map, and new content
 * goes to temporary files in a staging folder, until commitChanges writes a whole new archive
 * beside the old one and swaps it in. The session must be opened with openArchive or
 * openArchiveWithType before anything is read, and opening a different archive drops any changes
 * that were not committed.
 */
package com.sollavex.filemanager.intents;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.ArchiveException;
import com.sollavex.filemanager.error.EncryptedFileException;
import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.error.ReadOnlyException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The file system of one ZIP archive (StorageLocation.ARCHIVE_VIEWER), opened from a local file
 * (archive file types 1 and 2) or from a file descriptor (type 3). Entries are listed as folders
 * and files under "/". Changes (new, replaced, moved and deleted entries) are kept aside until
 * commitChanges writes a new archive over the old one; an archive reached only through a
 * descriptor cannot be changed.
 */
public class ArchiveSessionImpl extends AbstractFileSystem {
    private static final Logger log = AppLogger.getClassLogger(ArchiveSessionImpl.class);

    /**
     * Together with archiveFileType, this stays set across closeArchive and commitChanges, so the
     * session keeps naming the same archive.
     */
    private Uri archiveUri;
    private int archiveFileType;
    /**
     * 0 means there is no descriptor; openZipFile then needs archiveFile instead.
     */
    private int fileDescriptor;
    private String archiveName;
    private File archiveFile;

    /**
     * Open while loaded; commitChanges reads the unchanged entries' raw bytes from it, so it must
     * not be closed before the new archive is written.
     */
    private ZipFile zipFile;
    /**
     * Hold the duplicated descriptor and the stream on it, both closed and cleared by closeArchive
     * and again before a new duplicate is taken.
     */
    private ParcelFileDescriptor openDescriptor;
    private FileInputStream descriptorStream;

    /** Entries by normalized path ("/a/b"); the root "/" is always present once loaded. */
    private final TreeMap<String, Node> nodes = new TreeMap<>();
    private boolean loaded;
    /**
     * Set by every edit and cleared by load and closeArchive; commitChanges does nothing while it
     * is false.
     */
    private boolean modified;
    private File stagingDir;
    /**
     * Never reset, so staged files keep unique names ("entry1", "entry2", ...) for the life of the
     * session.
     */
    private int stagedCount;

    /** An entry as shown, with where its data comes from. */
    static class Node {
        final String path;
        final boolean directory;
        long size;
        long time;
        /** The archive entry holding the data, or null for a folder or a new file. */
        ZipArchiveEntry entry;
        /** New content written into this session, or null. */
        File staged;
        /** A folder entry that is written back even when it has no entry of its own. */
        boolean explicit;

        Node(String path, boolean directory) {
            this.path = path;
            this.directory = directory;
        }

        Node copyTo(String newPath) {
            Node n = new Node(newPath, directory);
            n.size = size;
            n.time = time;
            n.entry = entry;
            n.staged = staged;
            // A copied or moved folder that came from a real archive entry counts as explicit, so
            // the new copy is marked to be written back as a folder.
            n.explicit = explicit || entry != null;
            return n;
        }
    }

    public ArchiveSessionImpl() {
    }

    /**
     * The volume index of the session for an archive: the same archive uri always gives the same
     * index, so ViewerRegistry hands back the open session.
     */
    public static int getStorageType(Uri uri) {
        if (uri == null) {
            return 0;
        }
        // Clearing the sign bit keeps the index non-negative: a hash of -5 gives 2147483643.
        return uri.toString().hashCode() & 0x7fffffff;
    }

    /**
     * Opens a local archive file (types 1 and 2). Nothing is read until connect or the first
     * listing; the same archive opened again keeps its loaded entries.
     */
    public synchronized void openArchive(Uri uri, LocalFileInfo info, int fileType) {
        // Reopening the loaded archive keeps its entries and any changes not yet committed; a
        // different archive goes through closeArchive, which throws those changes and staging
        // files away.
        if (loaded && uri != null && uri.equals(archiveUri)) {
            return;
        }
        closeArchive();
        this.archiveUri = uri;
        this.archiveFileType = fileType;
        this.fileDescriptor = 0;
        if (info != null) {
            this.archiveFile = new File(info.getAbsolutePath());
            this.archiveName = info.getName();
        } else if (uri != null && uri.getPath() != null) {
            this.archiveFile = new File(uri.getPath());
            this.archiveName = archiveFile.getName();
        }
    }

    /**
     * Opens an archive given by a file descriptor number (type 3). The descriptor is duplicated,
     * so the caller keeps its own.
     */
    public synchronized void openArchiveWithType(Uri uri, String archiveName, int fd, int fileType) {
        // Same rule as openArchive: only a different or null uri resets the session.
        if (loaded && uri != null && uri.equals(archiveUri)) {
            return;
        }
        closeArchive();
        this.archiveUri = uri;
        this.archiveName = archiveName;
        this.fileDescriptor = fd;
        this.archiveFileType = fileType;
        this.archiveFile = null;
    }

    public Uri getArchiveUri() {
        return archiveUri;
    }

    public int getArchiveFileType() {
        return archiveFileType;
    }

    public int getFileDescriptor() {
        return fileDescriptor;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public synchronized boolean isModified() {
        return modified;
    }

    // ------------------------------------------------------------------ loading

    private ZipFile openZipFile() throws IOException {
        if (archiveFile != null) {
            return new ZipFile(archiveFile);
        }
        if (fileDescriptor != 0) {
            // A descriptor left from an earlier open is closed first so each load holds only one
            // duplicate.
            StreamUtils.closeQuietly(descriptorStream);
            StreamUtils.closeQuietly(openDescriptor);
            openDescriptor = ParcelFileDescriptor.fromFd(fileDescriptor);
            descriptorStream = new FileInputStream(openDescriptor.getFileDescriptor());
            FileChannel channel = descriptorStream.getChannel();
            // The duplicate shares its file offset with the caller's descriptor, so the position
            // is set back to the start before the reader looks at it.
            channel.position(0);
            // The last two arguments make entry names read as UTF-8 and let Unicode extra fields
            // override them.
            return new ZipFile(channel, archiveName != null ? archiveName : "archive", "UTF8", true);
        }
        throw new IOException("No such file or directory: no archive");
    }

    /**
     * Reads the central directory and builds the entry tree. A file that is no ZIP archive fails
     * with the IOException of the ZIP reader ("Archive is not a ZIP archive").
     */
    private synchronized void load() throws IOException {
        if (loaded) {
            return;
        }
        ZipFile zf = openZipFile();
        nodes.clear();
        // The root goes in first, so it exists even for an archive with no entries.
        nodes.put("/", new Node("/", true));
        Enumeration<ZipArchiveEntry> entries = zf.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry ze = entries.nextElement();
            String path = toPath(ze.getName());
            if (path == null) {
                continue;
            }
            // Parents are added before the entry itself; a parent that was already stored as a
            // file is replaced by a folder, so "a" followed by "a/b" leaves "/a" as a folder.
            ensureParents(path);
            Node node = new Node(path, ze.isDirectory());
            // An unknown size is reported as -1 by the reader, and max turns it into 0.
            node.size = ze.isDirectory() ? 0 : Math.max(ze.getSize(), 0);
            node.time = ze.getTime();
            node.entry = ze;
            Node existing = nodes.get(path);
            if (existing != null && existing.directory && !node.directory) {
                // a file and a folder of one name: the folder wins
                continue;
            }
            // A later entry of the same name replaces the earlier one, and a folder entry replaces
            // an implicit folder node, which gives that node its entry.
            nodes.put(path, node);
        }
        zipFile = zf;
        loaded = true;
        modified = false;
    }

    private void ensureLoaded() throws FileSystemException {
        try {
            load();
        } catch (IOException e) {
            throw toFileSystemException(archiveName, e);
        }
    }

    /**
     * "a/b/", "./a\b" and "/a/b" all give "/a/b". Names that climb out of the archive ("..") or
     * are empty give null.
     */
    static String toPath(String entryName) {
        // Backslashes count as separators; empty and "." segments are dropped. For "./a\b/" the
        // segments are ".", "a" and "b", giving "/a/b"; "../x" gives null and so does "/".
        if (entryName == null) {
            return null;
        }
        String name = entryName.replace('\\', '/');
        StringBuilder sb = new StringBuilder();
        for (String segment : name.split("/")) {
            if (segment.length() == 0 || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                return null;
            }
            sb.append('/').append(segment);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static String parentOf(String path) {
        // "/a" has its slash at 0 and gives "/"; "/a/b" gives "/a".
        int i = path.lastIndexOf('/');
        if (i <= 0) {
            return "/";
        }
        return path.substring(0, i);
    }

    static String nameOf(String path) {
        // "/a/b" gives "b"; "/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String normalize(String path) {
        // Anything toPath rejects is also mapped to the root, so a path with ".." points at "/".
        if (path == null || path.length() == 0 || "/".equals(path)) {
            return "/";
        }
        String p = toPath(path);
        return p == null ? "/" : p;
    }

    private void ensureParents(String path) {
        String parent = parentOf(path);
        // Walks from the direct parent up to, but not including, "/": for "/a/b/c" it fills "/a/b"
        // then "/a".
        while (!"/".equals(parent)) {
            Node p = nodes.get(parent);
            if (p == null || !p.directory) {
                nodes.put(parent, new Node(parent, true));
            }
            parent = parentOf(parent);
        }
    }

    private List<Node> childrenOf(String dirPath) {
        List<Node> result = new ArrayList<>();
        // All keys starting with the prefix sit next to each other in the sorted map, so the scan
        // can stop at the first key without it. A key with another "/" after the prefix is a
        // grandchild and is skipped: for "/", "/a" is kept and "/a/b" is not.
        String prefix = "/".equals(dirPath) ? "/" : dirPath + "/";
        for (Map.Entry<String, Node> e : nodes.tailMap(prefix, false).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) {
                break;
            }
            if (key.indexOf('/', prefix.length()) < 0) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    /** The node and everything under it, in path order. */
    private List<Node> subtree(String path) {
        List<Node> result = new ArrayList<>();
        Node node = nodes.get(path);
        if (node != null) {
            result.add(node);
        }
        // Every key lives under the root, so for "/" the whole map is returned, with the root
        // first.
        if ("/".equals(path)) {
            for (Node n : nodes.values()) {
                if (n != node) result.add(n);
            }
            return result;
        }
        String prefix = path + "/";
        // Same contiguous-prefix scan as childrenOf, but it keeps all depths.
        for (Map.Entry<String, Node> e : nodes.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            result.add(e.getValue());
        }
        return result;
    }

    synchronized Node getNode(String path) {
        return nodes.get(path);
    }

    synchronized int countChildren(String path, boolean showHidden) {
        int count = 0;
        for (Node n : childrenOf(path)) {
            if (showHidden || !nameOf(n.path).startsWith(".")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Encryption becomes EncryptedFileException; anything else the archive reader refuses
     * (damaged data, unsupported methods) becomes ArchiveException.
     */
    static FileSystemException toFileSystemException(String path, IOException e) {
        // Only the encryption feature gets its own exception; other unsupported features fall
        // through to ArchiveException.
        if (e instanceof UnsupportedZipFeatureException) {
            UnsupportedZipFeatureException u = (UnsupportedZipFeatureException) e;
            if (u.getFeature() == UnsupportedZipFeatureException.Feature.ENCRYPTION) {
                return new EncryptedFileException(path, e);
            }
        }
        return new ArchiveException(e);
    }

    private void closeArchive() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignore) {
            }
            zipFile = null;
        }
        StreamUtils.closeQuietly(descriptorStream);
        descriptorStream = null;
        StreamUtils.closeQuietly(openDescriptor);
        openDescriptor = null;
        // Clearing the nodes and the loaded flag makes the next access read the archive again; the
        // staging files are deleted because no node refers to them any more.
        nodes.clear();
        loaded = false;
        modified = false;
        deleteStaging();
    }

    private void deleteStaging() {
        if (stagingDir != null) {
            File[] files = stagingDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            stagingDir.delete();
            stagingDir = null;
        }
    }

    private File newStagingFile() throws FileSystemException {
        if (stagingDir == null) {
            File base = getContext() != null ? getContext().getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            // One folder per session index, under the app cache folder when a Context is at hand,
            // otherwise the JVM temp folder.
            stagingDir = new File(base, "archive_" + getIndex());
            stagingDir.mkdirs();
        }
        // Checked every time, because mkdirs can fail and the folder can vanish between calls.
        if (!stagingDir.isDirectory()) {
            throw new FileSystemException("cannot make " + stagingDir);
        }
        return new File(stagingDir, "entry" + (++stagedCount));
    }

    private void checkWritable(String path) throws FileSystemException {
        if (isReadOnly()) {
            throw new ReadOnlyException(path, null);
        }
    }

    // ------------------------------------------------------------------ AbstractFileSystem

    @Override
    public String getRootPath() {
        return "/";
    }

    @Override
    public boolean isConnected() {
        return loaded;
    }

    /**
     * Reads the archive in the background. The callback hears onStart, then onResult(true, null),
     * or onResult(false, the IOException) when the archive cannot be read.
     */
    @Override
    public void connect(Activity activity, Fragment fragment, final TaskCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        new BackgroundTask<Void, Void, IOException>(BackgroundTask.TaskPriority.HIGHER) {
            @Override
            protected IOException doInBackground(Void... params) {
                try {
                    load();
                    return null;
                } catch (IOException e) {
                    log.warning("archive load failed: " + e);
                    // the ZIP reader wraps what it refuses ("Error on ZipFile ..."): report the cause
                    return e.getCause() instanceof IOException ? (IOException) e.getCause() : e;
                }
            }

            @Override
            protected void onPostExecute(IOException error) {
                if (callback != null) {
                    callback.onResult(error == null, error);
                }
            }
        }.execute();
    }

    /**
     * Changes can be written back only to a local archive file that may be written.
     */
    @Override
    public boolean isReadOnly() {
        // The parent folder must be writable too, because commitChanges creates its temporary
        // archive there and renames it over the archive.
        return archiveFile == null || !archiveFile.canWrite()
                || archiveFile.getParentFile() == null || !archiveFile.getParentFile().canWrite();
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean supportsDirectoryMove() {
        return true;
    }

    @Override
    public synchronized void release() {
        closeArchive();
        // The registry entry is dropped only once the session has a root, that is, once it has
        // been set up by the registry.
        if (getRoot() != null) {
            ViewerRegistry.release(StorageLocation.ARCHIVE_VIEWER, getIndex());
        }
    }

    @Override
    void search(FileObject dir, String query, boolean showHidden, ListActionListener listener, CancelSignal c)
            throws FileSystemException {
        ensureLoaded();
        searchRecursive(dir, query, showHidden, listener, c);
    }

    @Override
    public FileObject getFile(String path) throws FileSystemException {
        ensureLoaded();
        // The item is made even for a path with no entry; its exists() then returns false.
        return new ArchiveItem(this, normalize(path));
    }

    @Override
    public List<FileObject> listFiles(FileObject dir) throws FileSystemException {
        ensureLoaded();
        List<FileObject> result = new ArrayList<>();
        synchronized (this) {
            // Entries are created from the lock-protected map, so the listing is one consistent
            // view while other threads edit.
            Node node = nodes.get(dir.getPath());
            if (node == null || !node.directory) {
                throw new FileSystemException("not a folder: " + dir.getPath());
            }
            for (Node child : childrenOf(node.path)) {
                result.add(new ArchiveItem(this, child.path));
            }
        }
        return result;
    }

    @Override
    public InputStream openInputStream(FileObject file, long offset) throws FileSystemException {
        ensureLoaded();
        Node node;
        ZipFile zf;
        // The node and the reader are read under the lock; the stream is then opened and skipped
        // without holding it.
        synchronized (this) {
            node = nodes.get(file.getPath());
            zf = zipFile;
        }
        if (node == null || node.directory) {
            throw new FileSystemException("not a file: " + file.getPath());
        }
        InputStream in = null;
        try {
            // Staged content wins over the archive entry, so a file replaced in this session reads
            // as its new data before any commit.
            if (node.staged != null) {
                in = new FileInputStream(node.staged);
            } else {
                in = zf.getInputStream(node.entry);
            }
            long toSkip = offset;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                // skip may return 0 before the end; one byte is read to tell a stall from the end.
                // For an offset of 10, skips of 4 and then 0, then one byte read, leave 5 to skip
                // on the next round.
                if (skipped <= 0) {
                    if (in.read() < 0) break;
                    skipped = 1;
                }
                toSkip -= skipped;
            }
            return in;
        } catch (IOException e) {
            StreamUtils.closeQuietly(in);
            throw toFileSystemException(file.getPath(), e);
        }
    }

    @Override
    public void writeFile(FileObject file, StreamSource source, String mimeType, long size, Long lastModified,
            boolean sync, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        ensureLoaded();
        String path = normalize(file.getPath());
        // A read-only archive is refused before anything is staged.
        checkWritable(path);
        File staged;
        synchronized (this) {
            // Only taking the file name needs the lock; the copy runs outside it so that other
            // calls are not held up by a long write.
            staged = newStagingFile();
        }
        InputStream in = source.openStream();
        OutputStream out = null;
        boolean done = false;
        try {
            out = new FileOutputStream(staged);
            StreamUtils.copyWithProgress(in, out, size, cancel, progress);
            out.close();
            out = null;
            done = true;
        } catch (IOException e) {
            throw ExceptionMapper.wrap(path, e);
        } finally {
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(in);
            // A failed or cancelled copy leaves no staged file behind.
            if (!done) {
                staged.delete();
            }
        }
        synchronized (this) {
            Node existing = nodes.get(path);
            // Checked only after the copy, because a folder of this name may have been made while
            // the data was written.
            if (existing != null && existing.directory) {
                staged.delete();
                throw new FileSystemException("a folder has this name: " + path);
            }
            Node node = new Node(path, false);
            node.staged = staged;
            // The size comes from what was written, not from the size argument, which may be
            // unknown.
            node.size = staged.length();
            node.time = lastModified != null ? lastModified : System.currentTimeMillis();
            ensureParents(path);
            // An existing file node is replaced along with its archive entry, so commitChanges
            // writes the staged data and not the old entry.
            nodes.put(path, node);
            modified = true;
        }
    }

    @Override
    public void copyFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        ensureLoaded();
        String to = normalize(dest.getPath());
        checkWritable(to);
        synchronized (this) {
            Node node = nodes.get(source.getPath());
            if (node == null) {
                throw new FileSystemException("no such entry: " + source.getPath());
            }
            if (nodes.containsKey(to)) {
                throw new FileSystemException("exists: " + to);
            }
            // Each path under the source gets its prefix swapped, so copying "/a" to "/b" turns
            // "/a/x" into "/b/x". The copies share the same entry or staged file, so no data is
            // copied until commit.
            for (Node n : subtree(node.path)) {
                Node copy = n.copyTo(to + n.path.substring(node.path.length()));
                nodes.put(copy.path, copy);
            }
            ensureParents(to);
            modified = true;
        }
        if (progress != null) {
            // No bytes are moved here, so progress goes straight to complete.
            progress.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public void moveFile(FileObject source, FileObject dest, CancelSignal cancel, ProgressListener progress)
            throws FileSystemException, PlainException {
        ensureLoaded();
        String from = normalize(source.getPath());
        String to = normalize(dest.getPath());
        checkWritable(to);
        synchronized (this) {
            Node node = nodes.get(from);
            if (node == null || "/".equals(from)) {
                throw new FileSystemException("no such entry: " + from);
            }
            if (nodes.containsKey(to)) {
                throw new FileSystemException("exists: " + to);
            }
            // Catches moves such as "/a" to "/a/b"; "/ab" is not under "/a" because of the added
            // slash.
            if (to.startsWith(from + "/")) {
                throw new FileSystemException("cannot move into itself: " + to);
            }
            List<Node> moving = subtree(from);
            // Every old path is removed before any new one is added, so no new path can be
            // overwritten by a removal.
            for (Node n : moving) {
                nodes.remove(n.path);
            }
            for (Node n : moving) {
                Node moved = n.copyTo(to + n.path.substring(from.length()));
                nodes.put(moved.path, moved);
            }
            ensureParents(to);
            modified = true;
        }
    }

    @Override
    public void deleteFile(FileObject file) throws FileSystemException {
        ensureLoaded();
        String path = normalize(file.getPath());
        checkWritable(path);
        synchronized (this) {
            Node node = nodes.get(path);
            if (node == null || "/".equals(path)) {
                throw new FileSystemException("no such entry: " + path);
            }
            // Only the node itself is removed. A folder that only held the removed file stays
            // listed, but without its own entry or the explicit flag commitChanges does not write
            // it, so it is gone once the archive is written.
            if (node.directory && !childrenOf(path).isEmpty()) {
                throw new FileSystemException("folder not empty: " + path);
            }
            nodes.remove(path);
            modified = true;
        }
    }

    @Override
    public void deleteRecursively(FileObject dir) throws FileSystemException {
        ensureLoaded();
        String path = normalize(dir.getPath());
        checkWritable(path);
        synchronized (this) {
            if ("/".equals(path) || !nodes.containsKey(path)) {
                throw new FileSystemException("no such entry: " + path);
            }
            // The subtree includes the folder itself and all its descendants.
            for (Node n : subtree(path)) {
                nodes.remove(n.path);
            }
            modified = true;
        }
    }

    @Override
    public boolean createDirectory(FileObject dir) {
        try {
            ensureLoaded();
        } catch (FileSystemException e) {
            return false;
        }
        String path = normalize(dir.getPath());
        if (isReadOnly()) {
            return false;
        }
        synchronized (this) {
            if (nodes.containsKey(path)) {
                return false;
            }
            Node node = new Node(path, true);
            // Marked explicit so an empty new folder is still written as a folder entry by
            // commitChanges.
            node.explicit = true;
            node.time = System.currentTimeMillis();
            ensureParents(path);
            nodes.put(path, node);
            modified = true;
            return true;
        }
    }

    @Override
    public boolean createFile(FileObject file) {
        // Unlike createDirectory, this goes through the base class, which is expected to reach
        // writeFile with empty content.
        return createEmptyFile(file);
    }

    // ------------------------------------------------------------------ writing back

    /**
     * Writes the entries as they now stand into a new archive beside the old one and puts it in
     * the old one's place. Unchanged entries are copied as they are stored (encrypted ones too).
     * Returns true when there was nothing to write or the archive was written.
     */
    public synchronized boolean commitChanges() throws FileSystemException {
        if (!modified) {
            return true;
        }
        String path = archiveFile != null ? archiveFile.getAbsolutePath() : archiveName;
        checkWritable(path);
        File target = archiveFile;
        // A hidden temporary file in the same folder, so the final rename stays within one file
        // system.
        File temp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
        ZipArchiveOutputStream zos = null;
        boolean written = false;
        try {
            zos = new ZipArchiveOutputStream(temp);
            zos.setEncoding("UTF-8");
            // The sorted map gives each parent before its children, so folder entries come before
            // their contents in the new archive.
            for (Node node : nodes.values()) {
                if ("/".equals(node.path)) {
                    continue;
                }
                String name = node.path.substring(1);
                if (node.directory) {
                    // Implicit folders are not written on their own; their files' paths bring them
                    // back when the archive is read again.
                    if (node.entry == null && !node.explicit) {
                        continue;
                    }
                    // A folder's stored name ends in "/", so a match means it was neither moved
                    // nor copied, and the stored entry is copied as it is.
                    if (node.entry != null && node.entry.getName().equals(name + "/")) {
                        zos.addRawArchiveEntry(node.entry, zipFile.getRawInputStream(node.entry));
                        continue;
                    }
                    ZipArchiveEntry dirEntry = new ZipArchiveEntry(name + "/");
                    if (node.time > 0) dirEntry.setTime(node.time);
                    zos.putArchiveEntry(dirEntry);
                    zos.closeArchiveEntry();
                    continue;
                }
                // An unchanged file whose entry name still matches is copied in its stored,
                // compressed form, never decompressed; this is why encrypted entries survive
                // unchanged.
                if (node.staged == null && node.entry != null && node.entry.getName().equals(name)) {
                    zos.addRawArchiveEntry(node.entry, zipFile.getRawInputStream(node.entry));
                    continue;
                }
                ZipArchiveEntry ze = new ZipArchiveEntry(name);
                if (node.time > 0) ze.setTime(node.time);
                // New, replaced, moved and copied files are compressed again; a moved file is read
                // decompressed from its old entry, so an encrypted one fails here with
                // UnsupportedZipFeatureException.
                ze.setMethod(ZipArchiveEntry.DEFLATED);
                zos.putArchiveEntry(ze);
                InputStream in = node.staged != null ? new FileInputStream(node.staged)
                        : zipFile.getInputStream(node.entry);
                try {
                    StreamUtils.copy(in, zos);
                } finally {
                    StreamUtils.closeQuietly(in);
                }
                zos.closeArchiveEntry();
            }
            zos.finish();
            zos.close();
            zos = null;
            written = true;
        } catch (IOException e) {
            // Encryption and unsupported features get the archive-specific exception; other IO
            // errors go through the general mapper.
            throw e instanceof UnsupportedZipFeatureException ? toFileSystemException(path, e)
                    : ExceptionMapper.wrap(path, e);
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignore) {
                }
            }
            // A partly written temporary archive is deleted so it cannot replace the archive
            // later.
            if (!written) {
                temp.delete();
            }
        }

        Uri uri = archiveUri;
        int type = archiveFileType;
        // The old reader is closed before the rename; this also drops the nodes and the staging
        // files, which are no longer needed once their content is in the new archive.
        closeArchive();
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new FileSystemException("could not replace " + path);
        }
        archiveUri = uri;
        archiveFileType = type;
        archiveFile = target;
        try {
            // Reloading rebuilds the tree from the new archive, which sets entries for every node
            // and clears modified.
            load();
        } catch (IOException e) {
            throw toFileSystemException(path, e);
        }
        return true;
    }

    // ------------------------------------------------------------------ entries

    /**
     * An entry path of the archive; what it is (folder, file, size, time) is read from the session
     * each time, so an item made before a change sees the change.
     */
    static class ArchiveItem extends FileObject {
        private final ArchiveSessionImpl session;
        private final String path;

        ArchiveItem(ArchiveSessionImpl session, String path) {
            super(session);
            this.session = session;
            this.path = path;
        }

        private Node node() {
            return session.getNode(path);
        }

        @Override
        public String getName() {
            // The root shows the archive's name rather than "/".
            if ("/".equals(path)) {
                String name = session.getArchiveName();
                return name != null ? name : "/";
            }
            return nameOf(path);
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getParentPath() {
            return "/".equals(path) ? null : parentOf(path);
        }

        @Override
        public boolean isDirectory() {
            Node n = node();
            return n != null && n.directory;
        }

        @Override
        public boolean isHidden() {
            return !"/".equals(path) && nameOf(path).startsWith(".");
        }

        @Override
        public boolean canRead() {
            return node() != null;
        }

        @Override
        public boolean canWrite() {
            return !session.isReadOnly();
        }

        @Override
        public boolean exists() {
            return node() != null;
        }

        @Override
        public boolean isSymbolicLink() {
            Node n = node();
            // Only an untouched archive entry can be a link; staged content replaces it with a
            // plain file.
            return n != null && n.entry != null && n.staged == null && n.entry.isUnixSymlink();
        }

        @Override
        public long getSize() {
            Node n = node();
            return n == null ? 0 : n.size;
        }

        @Override
        public long getLastModified() {
            Node n = node();
            return n == null ? 0 : n.time;
        }

        @Override
        public int countChildren(boolean showHidden) {
            if (!isDirectory()) {
                // -2 is returned for anything that is not a folder, including a path that no
                // longer exists.
                return -2;
            }
            return session.countChildren(path, showHidden);
        }

        @Override
        public String getMimeType() {
            if (isDirectory()) {
                return null;
            }
            return FileUtils.mimeFromPath(path);
        }
    }
}
