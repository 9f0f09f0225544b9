/*
 * Maps app files and storage items to content URIs and back, and serves them to other apps. The
 * static builders write a type segment; for storage and document items they add the location key
 * and root index, and then the item path one component per segment. toResourceUri and the private
 * helpers read that same layout back. query and getType take the display name from the last
 * segment. openFile opens local files directly and streams any other item through a pipe that a
 * background thread fills while holding the storage acquired; insert, delete and update always
 * throw.
 */
package com.sollavex.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Serves the app's files to other apps through content URIs, like a FileProvider. Three kinds of
 * URI are handed out:
 * <ul>
 * <li>{@code content://AUTHORITY/file/<absolute path>} for a local File;</li>
 * <li>{@code content://AUTHORITY/storage/<location key>/<index>/<path>} for an item of any
 * storage the app can read;</li>
 * <li>{@code content://AUTHORITY/document/<location key>/<index>/<path>} for an item of a
 * document tree (SAF).</li>
 * </ul>
 * Readers get the data through openFile: local files directly, other items through the item's own
 * descriptor or a pipe fed from the storage. query answers the display name and size. The provider
 * is not exported; callers grant access per URI.
 */
public class MyFileProvider extends ContentProvider {
    private static final Logger LOG = AppLogger.getClassLogger(MyFileProvider.class);

    /**
     * getUriType rejects any URI whose authority differs from this value, so URIs from other
     * providers are never served.
     */
    public static final String AUTHORITY = "com.sollavex.filemanager.provider";

    /**
     * The first path segment selects how the remaining segments are read.
     */
    private static final String TYPE_FILE = "file";
    private static final String TYPE_STORAGE = "storage";
    private static final String TYPE_DOCUMENT = "document";

    /**
     * Used when a caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION =
            {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    // ---------------------------------------------------------------- URIs

    /**
     * The content URI of a storage item; document tree items get a document URI.
     */
    public static Uri getUri(FileObject item) {
        // The root's location key and index become segments 1 and 2, which toResourceUri parses
        // back.
        StorageRoot root = item.getStorageRoot();
        String type = StorageLocation.isExternalDocument(root.getLocation())
                ? TYPE_DOCUMENT : TYPE_STORAGE;
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(type)
                .appendPath(root.getLocation().getKey())
                .appendPath(String.valueOf(root.getIndex()));
        // Empty pieces are dropped, so "/a//b/" becomes the segments a and b.
        appendPath(builder, item.getPath());
        return builder.build();
    }

    /**
     * The content URI of a local file.
     */
    public static Uri getFileUri(File file) {
        // For example, "/data/a.txt" yields the segments file, data and a.txt, and joinPath from
        // index 1 rebuilds "/data/a.txt".
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(TYPE_FILE);
        appendPath(builder, file.getAbsolutePath());
        return builder.build();
    }

    /**
     * True for this provider's URIs of a storage item or a local file.
     */
    public static boolean isStorageUri(Uri uri) {
        // File URIs count as storage URIs here; document URIs do not.
        String type = getUriType(uri);
        return TYPE_STORAGE.equals(type) || TYPE_FILE.equals(type);
    }

    /**
     * True for this provider's URIs of a document tree item.
     */
    public static boolean isDocumentUri(Uri uri) {
        return TYPE_DOCUMENT.equals(getUriType(uri));
    }

    /**
     * The storage root and path a storage or document URI names; null for other URIs.
     */
    public static ResourceUri toResourceUri(Uri uri) {
        String type = getUriType(uri);
        if (!TYPE_STORAGE.equals(type) && !TYPE_DOCUMENT.equals(type)) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        // Type, key and index are required. With exactly three segments the path becomes "/", the
        // root.
        if (segments.size() < 3) {
            return null;
        }
        // An unknown key or a non-numeric index returns null instead of throwing.
        StorageLocation location = StorageLocation.findByKey(segments.get(1));
        if (location == null) {
            return null;
        }
        int index;
        try {
            index = Integer.parseInt(segments.get(2));
        } catch (NumberFormatException e) {
            return null;
        }
        // For example, storage/KEY/2/docs/a.pdf gives the root (KEY's location, 2) and the path
        // "/docs/a.pdf".
        return new ResourceUri(StorageRoot.of(location, index), joinPath(segments, 3));
    }

    private static String getUriType(Uri uri) {
        // A null URI, another scheme or another authority gives a null type, which every caller
        // treats as not belonging to this provider.
        if (uri == null || !"content".equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }

    private static void appendPath(Uri.Builder builder, String path) {
        if (path == null) {
            return;
        }
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                builder.appendPath(segment);
            }
        }
    }

    private static String joinPath(List<String> segments, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < segments.size(); i++) {
            sb.append('/').append(segments.get(i));
        }
        // With no segments left, the result is the root "/" rather than an empty string.
        return sb.length() == 0 ? "/" : sb.toString();
    }

    // ---------------------------------------------------------------- provider

    @Override
    public boolean onCreate() {
        // No setup is needed, because each request looks up its storage through ViewerRegistry.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // For example, "Photo.JPG" is lowercased to "jpg" before the lookup; a name with no known
        // extension falls back to octet-stream.
        String name = getDisplayName(uri);
        if (name == null) {
            return null;
        }
        // lastIndexOf means that "a.tar.gz" is looked up by "gz".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (getUriType(uri) == null) {
            return null;
        }
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        String name = getDisplayName(uri);
        // -1 marks an unknown size; it is reported as a null SIZE value.
        long size = -1;
        if (TYPE_FILE.equals(getUriType(uri))) {
            // A local file's length is read straight from its path, without any storage lookup.
            size = new File(joinPath(uri.getPathSegments(), 1)).length();
        } else {
            FileObject item = findItem(uri);
            if (item != null) {
                size = item.getSize();
            }
        }
        // Only DISPLAY_NAME and SIZE are answered, in the requested order, and other columns are
        // dropped. n counts the kept columns and the arrays are trimmed to n, so a projection with
        // neither column yields one row with zero columns.
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int n = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[n] = OpenableColumns.DISPLAY_NAME;
                values[n++] = name;
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[n] = OpenableColumns.SIZE;
                values[n++] = size < 0 ? null : size;
            }
        }
        String[] cols = new String[n];
        Object[] vals = new Object[n];
        System.arraycopy(columns, 0, cols, 0, n);
        System.arraycopy(values, 0, vals, 0, n);
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(vals);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String type = getUriType(uri);
        if (type == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // Converts a mode string such as "r" or "rw" into the open flags used for the local opens
        // below.
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if (TYPE_FILE.equals(type)) {
            return ParcelFileDescriptor.open(new File(joinPath(uri.getPathSegments(), 1)), fileMode);
        }

        FileObject item = findItem(uri);
        // Unresolvable items and directories are reported as not found.
        if (item == null || item.isDirectory()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // An item backed by an existing local file is opened directly, with the caller's mode.
        File local = item.toFile();
        if (local != null && local.exists()) {
            return ParcelFileDescriptor.open(local, fileMode);
        }
        // The pipe only carries data from the storage to the reader, so any mode other than
        // exactly "r" is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read only: " + uri);
        }
        return openPipe(uri, item);
    }

    /**
     * Feeds the item's stream into a pipe on a worker thread, for items with no local file.
     */
    private ParcelFileDescriptor openPipe(Uri uri, final FileObject item)
            throws FileNotFoundException {
        final FileStorage storage = ViewerRegistry.getOrCreate(item.getStorageRoot());
        final ParcelFileDescriptor[] pipe;
        try {
            // A reliable pipe lets the writer signal failure to the reader through closeWithError,
            // which is used below.
            pipe = ParcelFileDescriptor.createReliablePipe();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The copy runs off the calling thread because writes block once the pipe is full until
        // the reader drains it, while the read end must be returned at once.
        new Thread("MyFileProvider pipe") {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
                // Acquiring before the open and releasing in finally keeps the storage held for
                // the whole copy, with exactly one release for each acquire.
                storage.acquire();
                try {
                    in = storage.openInputStream(item, 0);
                    // The item is copied from offset 0 in chunks of up to 64 KiB.
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException | FileSystemException e) {
                    LOG.fine("pipe failed: " + e);
                    try {
                        // The reader then gets an error instead of a normal end of data; the later
                        // close in finally is harmless because closeQuietly ignores its failure.
                        pipe[1].closeWithError(String.valueOf(e));
                    } catch (IOException ignored) {
                    }
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    storage.release();
                }
            }
        }.start();
        // The caller owns the read end; the write end belongs to the thread, which closes it when
        // the copy ends.
        return pipe[0];
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Any parse or lookup failure yields null, which callers treat as not found.
     */
    private FileObject findItem(Uri uri) {
        ResourceUri res = toResourceUri(uri);
        if (res == null) {
            return null;
        }
        FileStorage storage = ViewerRegistry.getOrCreate(res.getVolume());
        try {
            return storage.getFile(res.getPath());
        } catch (FileSystemException e) {
            return null;
        }
    }

    private String getDisplayName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Fewer than two segments means there is only a type segment and no name.
        if (segments.size() < 2) {
            return null;
        }
        String last = segments.get(segments.size() - 1);
        return TextUtils.isEmpty(last) ? null : last;
    }

    /**
     * The provider is read-only: inserts, deletes and updates all throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
