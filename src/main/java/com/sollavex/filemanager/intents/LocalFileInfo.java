/*
 * Models one local file or directory, filling each attribute lazily on first use and caching it in
 * a nullable field, where null means not loaded yet. Values come first from java.io. When java.io
 * gives nothing useful, the code asks the document provider through SafUtils, and for the SYSTEM
 * location with the LocalManager feature enabled it asks SystemFileFallback. The storage root is
 * passed in or looked up from the path, and it decides which document queries apply. Most odd
 * states are sent as non-fatal crash reports rather than thrown; only the cursor constructor and
 * getRootUri throw.
 */
package com.sollavex.filemanager.intents;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sollavex.filemanager.FileManagerApp;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.StorageVolumes;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.IoFailureException;
import com.sollavex.filemanager.error.NamedException;
import com.sollavex.filemanager.error.QuotaException;
import com.sollavex.filemanager.error.StreamException;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import com.sollavex.filemanager.util.Preconditions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

public class LocalFileInfo extends FileObject {

    private final static Logger logger = Logger.getLogger("FileManager.LocalFileInfo");

    /**
     * Why a file is shown or hidden; it is set only through setVisibility, which also derives the
     * hidden flag.
     */
    public enum Visibility {
        VISIBLE,
        HIDDEN_OS,
        HIDDEN_DOTHIDDEN,
        HIDDEN_NOMEDIA,
        HIDDEN_DATA,
        HIDDEN_PARENT
    }

    private Visibility visibility = Visibility.VISIBLE;
    /**
     * Names the constructor that built this object; it is read only into the report in
     * getStorageRoot, to trace a missing storage root back to how the object was made.
     */
    private String constructorSource = "no_constructor";

    private LocalFileHelper fileManager;
    protected File file;
    /**
     * Set only by the four-argument constructor, which keeps the requested file here while file
     * holds fixedFile; the other constructors leave it null.
     */
    File originalFile;
    private String displayType;
    private String imageSize;
    private String duration;
    /**
     * This and the Boolean and Long caches below stay null until first loaded; the getters fill
     * them, and loadDocumentInfo may overwrite several at once.
     */
    private Boolean hidden;
    private Boolean isDirectory;
    private Boolean symbolicLink;
    /**
     * Cached existence result: exists fills it once, and checkAccessible recomputes it.
     */
    private Boolean accessible;
    private Boolean canRead;
    private Boolean canWrite;
    private Long lastModified;
    private Long size;
    private String path;
    private String mimeType;
    /**
     * Document tree URI, set by the cursor and copy constructors, or else filled on demand by
     * getRootUri.
     */
    private Uri rootUri;
    private boolean hasHiddenChild; // for listing

    private StorageRoot baseLocation; // can be null

    /**
     * Decides existence in three steps. The path "/" always exists. If the file can be listed
     * through documents, loadDocumentInfo is tried and each kind of failure is handled in its own
     * case. Then java.io exists is combined with that result, and in some failure cases the stored
     * root URI of a non-empty root directory is cleared.
     */
    private boolean resolveExists() {
        if (isRoot()) {
            return true;
        }
        
        // Stays null when no document query ran or the query threw, true when the provider
        // returned a row, and false when it returned none.
        Boolean isDocFile = null;
        // Marks failures after which the stored root URI is cleared, acted on only if java.io sees
        // the root directory and it has entries.
        boolean shouldClearRoot = false;

        if (LocalFileHelper.canListWithDocuments(this)) {
            try {
                isDocFile = loadDocumentInfo();
            } catch (IoFailureException e) {
                shouldClearRoot = true;
            } catch (QuotaException e) {
                // ignored
            } catch (StreamException e) {
                // From API level 23, the root is cleared only when the volume label read from the
                // root path is neither a valid UUID nor a short volume id; on older levels it is
                // always cleared.
                if (Build.VERSION.SDK_INT >= 23) {
                    String tempPath = this.getStorageRoot().getRootPath();
                    if (tempPath != null) {
                        String uuid = VolumeManager.getVolumeLabel(getContext(), tempPath);
                        if (!StorageVolumes.isValidUuid(uuid) && !StorageVolumes.isShortVolumeId(uuid)) {
                            ErrorReport err = CrashReporter.newReport();
                            err.setNonFatal().setMessage("CLEAR ROOT URI OVER 23");
                            err.setDetails("location:" + this.getLocation().getKey() + "path:" + tempPath + ","
                                    + "exist:" + file.exists()).send();
                            shouldClearRoot = true;
                        }
                    }
                } else {
                    shouldClearRoot = true;
                }
            } catch (GeneralException e) {
                ErrorReport err = CrashReporter.newReport();
                err.setNonFatal().setMessage("SDCARD FILE NOT EXIST").setException(e).setDetails(("exist:" + file.exists())).send();
            } catch (NamedException e) {
                // A single retry; success or failure is reported, and on failure isDocFile stays
                // null, so java.io decides.
                try {
                    isDocFile = loadDocumentInfo();
                    ErrorReport err = CrashReporter.newReport();
                    err.setNonFatal().setMessage("SDCARD EXIST RETRY SUCCESS").setDetails("exist:" + file.exists()).send();
                } catch (Exception e2) {
                    ErrorReport err = CrashReporter.newReport();
                    err.setNonFatal().setMessage("SDCARD EXIST RETRY ERROR").setException(e2).setDetails(("exist:" + file.exists())).send();
                }
            } catch (Exception e) {
                e.printStackTrace();
                String root = this.getStorageRoot().getRootPath();
                String info = "exist:" + file.exists() + ",root:" + root;

                if (this.getLocation() != null) {
                    info += ",loc:" + this.getLocation().toString();
                }
                if (this.getStorageRoot() != null) {
                    info += ",base:" + this.getStorageRoot().getIndex();
                }

                ErrorReport err = CrashReporter.newReport();
                err.setNonFatal().setMessage("SDCARD EXISTS UNKNOWN").setException(e).setDetails(info).send();
            }
        }

        boolean fileExists = file.exists();

        // No document answer, so java.io decides, with the SYSTEM fallback below for paths java.io
        // cannot see.
        if (isDocFile == null) {
            // Example: a failure marked for clearing, on the root directory that java.io lists
            // with 3 entries, clears the stored root URI; an empty or null listing leaves it.
            if (fileExists && shouldClearRoot && PathUtils.isRootFile(this)) {
                String[] children = file.list();
                if (children != null && children.length > 0) {
                    SafUtils.clearRootUri(getContext(), getStorageRoot());
                    ErrorReport err = CrashReporter.newReport();
                    err.setNonFatal().setMessage("CLEARING ROOT URI").setDetails(file.getAbsolutePath() + "," + getStorageRoot().toString()).send();
                }
            }

            // ask the system fallback when java.io does not see the file
            if (!fileExists && this.getLocation() == StorageLocation.SYSTEM
                    && LocalManager.getInstance().isFeatureEnabled()) {
                fileExists = SystemFileFallback.existsFallback(this.getAbsolutePath());
            }
            return fileExists;

        } else { // DOCUMENT FILE
            // The provider found the document, so it exists whatever java.io says.
            if (isDocFile.booleanValue()) {
                return true;

            } else {
                
                if (!fileExists) {
                    return false;
                }

                // The provider has no row, yet java.io sees the storage root itself. A non-empty
                // directory has its stored URI cleared; in every branch the root is still reported
                // as existing.
                if (fileExists && PathUtils.isRootFile(this)) {
                    if (file.isDirectory()) {
                        // 해당 디렉토리 이름과 URI 값이 들어있어야 한다.
                        String message;
                        try {
                            String rootUri = SafUtils.getDocumentUri(this).toString();

                            // Records whether the tree URI text holds the directory name, used
                            // only as detail for the report.
                            if (rootUri.contains(file.getName())) {
                                message = "URI HAS NAME";
                            } else {
                                message = "URI DO NOT HAVE NAME";
                            }
                        } catch (FileSystemException e) {
                            message = "EX:" + e.getMessage();
                        }

                        String[] children = file.list();
                        if (children != null && children.length > 0) {
                            SafUtils.clearRootUri(getContext(), getStorageRoot());
                            ErrorReport err = CrashReporter.newReport();
                            err.setNonFatal().setMessage("SDCARD HAS CHANGED. CLEARING ROOT URI").setDetails(message).send();
                        } else {
                            ErrorReport err = CrashReporter.newReport();
                            err.setNonFatal().setMessage("SDCARD COULD NOT ACCESS ROOT")
                                    .setDetails(message + ",not null:" + (children != null)).send();
                        }
                    } else {
                        ErrorReport err = CrashReporter.newReport();
                        err.setNonFatal().setMessage("SDCARD NOT DIRECTORY?!").setDetails(file.getAbsolutePath()).send();
                    }
                    return true;
                }
                // Any other file that java.io sees but the provider does not is treated as
                // missing.
                return false;
            }
        }
    }

    /**
     * A path that fails isNormalizedPath is reported and falls back to the file system's root.
     */
    private void resolveBaseLocation() {

        // Only normalized paths are looked up, by the absolute path of file; the lookup may still
        // leave baseLocation null, which getStorageRoot handles.
        if (PathUtils.isNormalizedPath(path)) {
            baseLocation = LocalManager.getInstance().findLocation(file.getAbsolutePath());
        } else {
            // the path cannot be resolved; fall back to the location
            ErrorReport err = CrashReporter.newReport();
            err.setTitle("GLFLFI 2:").setNonFatal().attachStackTrace().setDetails(
                    "location:" + this.getLocation() + ",path:" + path + ",name:" + file.getName()
                            + ","
                            + file.getAbsolutePath()).send();

            baseLocation = getFileSystem().getRoot();
        }
    }

    private void resolveMimeType() {
        // Passes application/octet-stream as the default to FileUtils.resolveMime.
        mimeType = FileUtils.resolveMime(this, "application/octet-stream");
    }

    private boolean isRoot() {
        // Only the exact path "/" counts; isDirectory and resolveExists treat it as an existing
        // directory without asking java.io.
        return path != null && path.equals("/");
    }

    /**
     * Queries the provider for this file; on a row, it copies size, readability, writability, the
     * directory flag and modification time into the caches and returns true. Readability is taken
     * as the row having a MIME type. With no row, it sets size 0 and both permissions false,
     * leaves isDirectory and lastModified as they were, and returns false.
     */
    private boolean loadDocumentInfo() throws FileSystemException {
        DocumentInfo info = SafUtils.queryDocumentInfo(getContext(), this);
        if (info != null) {
            size = info.size;
            canRead = info.hasMimeType();
            canWrite = info.canWrite();
            isDirectory = info.isDirectory();
            lastModified = info.lastModified;
            return true;
        }

        size = 0L;
        canRead = false;
        canWrite = false;
        return false;
    }

    /**
     * Base constructor: it stores the file and its absolute path, and with a null storage root it
     * resolves one from the path right away, which may still leave it null.
     */
    public LocalFileInfo(LocalFileHelper fileManager, File file, StorageRoot baseLocation) {
        super(fileManager);
        this.fileManager = fileManager;

        Preconditions.checkNotNull(file);

        this.file = file;
        this.path = file.getAbsolutePath();
        this.baseLocation = baseLocation;

        if (baseLocation == null) {
            resolveBaseLocation();
        }

        this.constructorSource = "constructor 1";
    }

    /**
     * Keeps the requested file as originalFile, while all attributes and the path come from
     * fixedFile.
     */
    public LocalFileInfo(LocalFileHelper fileManager, File originalFile, File fixedFile,
            StorageRoot baseLocation) {
        this(fileManager, fixedFile, baseLocation);
        this.originalFile = originalFile;
    }

    /**
     * Preloads the directory, link, read, write, size and modification values, so the lazy getters
     * never touch the disk for these six; the storage root is handled as in the base constructor.
     */
    public LocalFileInfo(
            LocalFileHelper fileManager,
            File file,
            StorageRoot baseLocation,
            boolean isDirectory,
            boolean isSymLink,
            boolean canRead,
            boolean canWrite,
            long size,
            long lastModified) {
        this(fileManager, file, baseLocation);

        this.isDirectory = isDirectory;
        this.symbolicLink = isSymLink;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Copies the file, path, root URI, storage root and cached attributes of another instance.
     * Visibility, hidden, existence, MIME, display and media caches are not copied and are loaded
     * again on demand.
     */
    public LocalFileInfo(LocalFileHelper fileManager, LocalFileInfo fileInfo) {
        super(fileManager);
        this.fileManager = fileManager;
        this.rootUri = fileInfo.rootUri;
        this.file = fileInfo.file;
        this.path = fileInfo.path;
        this.isDirectory = fileInfo.isDirectory;
        this.symbolicLink = fileInfo.symbolicLink;
        this.canRead = fileInfo.canRead;
        this.canWrite = fileInfo.canWrite;
        this.size = fileInfo.size;
        this.lastModified = fileInfo.lastModified;
        this.baseLocation = fileInfo.baseLocation;

        if (baseLocation == null) {
            resolveBaseLocation();
        }

        this.constructorSource = "constructor 2";
    }

    /**
     * Builds a file from one document provider cursor row for a child of parentPath. The path
     * comes from the document id under the root path of baseLocation, which must be non-null
     * because its root path is read before any null check. A path outside parentPath throws. A
     * path deeper than one level becomes a direct child. A display name that gives a different
     * child path throws unless nameFixed is set.
     */
    public LocalFileInfo(LocalFileHelper fileManager, Uri rootUri, StorageRoot baseLocation,
            String parentPath, Cursor cursor)
            throws FileSystemException {
        super(fileManager);
        this.fileManager = fileManager;

        DocumentInfo info = new DocumentInfo(cursor);
        String documentId = info.documentId;
        // a trailing slash in the document id is replaced
        boolean nameFixed = false;
        // Example: an id ending in "docs/" becomes "docs_", since replaceAll with ".$" swaps only
        // the last character.
        if (documentId != null && documentId.endsWith("/")) {
            documentId = documentId.replaceAll(".$", "_");
            nameFixed = true;
        }

        String path = SafUtils.buildDocumentPath(baseLocation.getRootPath(), documentId);

        if (!PathUtils.isSubdirectory(parentPath, path)) {
            ErrorReport err = CrashReporter.newReport();
            err.setTitle("invalid file local document file path").setDetails(
                    "parentPath:" + parentPath + ",docId:" + info.documentId).send();
            throw new FileSystemException("path problem");
        }

        // The relative path minus its first character is the child name; if it still holds a
        // slash, e.g. a/b, every slash becomes an underscore and a_b is placed directly under
        // parentPath. A result longer than 12 characters is reported.
        String rname = PathUtils.getRelativePath(parentPath, path).substring(1);
        if (rname.contains("/")) {
            String resolved = rname.replaceAll("/", "_");
            path = PathUtils.resolveChildPath(parentPath, resolved);
            if (resolved.length() > 12) {
                ErrorReport err = CrashReporter.newReport();
                err.setNonFatal().setTitle("LOCAL DOCUMENT FILE NAME FIXED UNUSUAL").attachStackTrace().setDetails(
                        "file:" + parentPath + "," + info.displayName + ","
                                + info.documentId + ",root:" + rootUri).send();
            }
            nameFixed = true;
        }

        // name stays null for an empty display name, which skips the conflict check below.
        String name = null;
        if (TextUtils.isEmpty(info.displayName)) {
            ErrorReport err = CrashReporter.newReport();
            err.setNonFatal().setTitle("empty local document displayname").setDetails(
                    "id:" + info.documentId + ",root:" + rootUri + ",parent:"
                            + parentPath).send();
        } else if (info.displayName.contains("/")) {
            name = PathUtils.resolveChildPath(parentPath,
                    info.displayName.replaceAll("/", "_"));
        } else {
            name = PathUtils.resolveChildPath(parentPath, info.displayName);
        }

        // The path "/" is exempt from the conflict check.
        if (name != null && !name.equals(path) && !"/".equals(path)) {
            FileManagerApp.log("LOCAL DOCUMENT FILE NAME CONFLICT:" + parentPath
                    + "," + info.displayName + "," + name + ","
                    + path);
            if (!nameFixed) {
                ErrorReport err = CrashReporter.newReport();
                err.setNonFatal().setTitle("LOCAL DOCUMENT FILE NAME CONFLICT 1").attachStackTrace().setDetails(
                        "parent:" + parentPath + "," + info.displayName + ","
                                + info.documentId
                                + ",root:" + rootUri).send();
                throw new FileSystemException("path conflict");
            } else {
                Logger2.log("DOCUMENT PATH CONFLICT");
            }
        }

        // A null path is only reported; construction continues.
        if (path == null) {
            ErrorReport err = CrashReporter.newReport();
            err.setTitle("LOCAL DOCUMENT FILE PATH NULL")
                    .setDetails("file:" + parentPath + "," + info.displayName + "," + name +
                    "," + path).send();
        }

        this.rootUri = rootUri;
        // Document row values fill the caches up front, and symbolicLink is set to false for every
        // document row.
        this.file = new File(path);
        this.path = path;
        this.isDirectory = info.isDirectory();
        this.symbolicLink = false;
        this.canWrite = info.canWrite();
        this.canRead = info.hasMimeType();
        this.lastModified = info.lastModified;
        this.size = info.size;

        this.baseLocation = baseLocation;
        if (baseLocation == null) {
            resolveBaseLocation();
        }

        this.constructorSource = "constructor 3";
    }

    @Override
    public File toFile() {
        return getFileObject();
    }

    @Override
    public String getParentPath() {
        return file.getParent();
    }

    /**
     * Orders by java.io File comparison of the two paths; a null argument or a FileObject of
     * another class gives -1.
     */
    @Override
    public int compareTo(FileObject another) {
        if (another == null) {
            return -1;
        }
        try {
            return file.compareTo(((LocalFileInfo) another).file);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Each lazy resolution here is reported. If resolving finds nothing, the file system's root is used
     * instead.
     */
    public StorageRoot getStorageRoot() {
        if (baseLocation == null) {
            resolveBaseLocation();

            ErrorReport err = CrashReporter.newReport();
            err.setTitle("BASE LOCATION UNIT NULL 2").setDetails("loc:" + getLocation() + ",path:" + getPath()
                    + ",constructor:" + constructorSource + ",retry:" + (baseLocation != null)).send();

            if (baseLocation == null) {
                baseLocation = getFileSystem().getRoot();
            }
        }
        return baseLocation;
    }

    /**
     * Images give their pixel size, video and audio their duration, directories in those locations
     * an empty string, and other locations the default meta info.
     */
    public String getMetaInfo() {
        StorageLocation location = getLocation();
        if (location == StorageLocation.IMAGE) {
            if (!isDirectory()) {
                return getImageSize();
            }
            return "";
        } else if (location == StorageLocation.VIDEO || location == StorageLocation.AUDIO) {
            if (!isDirectory()) {
                return getDuration();
            }
            return "";
        } else {
            return getDefaultMetaInfo();
        }
    }

    public File getFileObject() {
        return file;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    /**
     * Decodes only the bounds, so no pixels are loaded; a negative width or height, as when
     * decoding fails, caches an empty string. Example: a 4000 by 3000 photo yields "4000 x 3000".
     * The cache is shared with getVideoSize.
     */
    public String getImageSize() {
        if (imageSize == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getAbsolutePath(), options);
            if (options.outWidth < 0 || options.outHeight < 0) {
                imageSize = "";
            } else {
                imageSize = options.outWidth + " x " + options.outHeight;
            }
        }
        return imageSize;
    }

    /**
     * Reads the duration only if the file reports an audio track. With no track, or on any runtime
     * failure such as a missing or unparsable value, an empty string is cached so the lookup is
     * not repeated. The retriever is released on every path.
     */
    public String getDuration() {
        if (duration == null) {
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(getAbsolutePath());

                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null) {
                    duration = "";
                } else {
                    duration = DisplayUtils.formatDuration(Long.parseLong(mmr
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                duration = "";
            } finally {
                if (mmr != null) {
                    try {
                        mmr.release();
                    } catch (RuntimeException | java.io.IOException e) {
                        // nothing
                    }
                }
            }
        }
        return duration;
    }

    /**
     * Built once from the storage root, the absolute path and the directory flag through
     * PathUtils.toDisplayPath.
     */
    public String getDisplayType() {
        if (displayType == null) {
            displayType = PathUtils.toDisplayPath(getStorageRoot(), getAbsolutePath(), isDirectory());
        }
        return displayType;
    }

    /**
     * Looks up the stored tree URI for the storage root only when none is cached and document
     * trees are supported; an empty stored string throws QuotaException. With trees unsupported
     * and nothing cached, it returns null.
     */
    public Uri getRootUri() throws QuotaException {
        if (rootUri == null && AppSettings.isDocumentTreeSupported()) {
            String rootUriString = SafUtils.getTreeUriString(getContext(), getStorageRoot());
            if (TextUtils.isEmpty(rootUriString)) {
                throw new QuotaException("RootUri is empty");
            }
            rootUri = Uri.parse(rootUriString);
        }

        return rootUri;
    }

    /**
     * Works like getDuration, but needs a video track and formats width and height. It writes the
     * imageSize field, so whichever of getImageSize and getVideoSize runs first sets the value
     * both return.
     */
    public String getVideoSize() {
        if (imageSize == null) {
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();

                mmr.setDataSource(getAbsolutePath());

                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                    imageSize = "";
                } else {
                    imageSize = Integer.parseInt(mmr
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) + " x "
                            + Integer.parseInt(mmr
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                imageSize = "";
            } finally {
                if (mmr != null) {
                    try {
                        mmr.release();
                    } catch (RuntimeException | java.io.IOException e) {
                        // nothing
                    }
                }
            }
        }
        return imageSize;
    }

    /**
     * True when java.io now reports length 0 while the cached size is not 0, e.g. a cached 2048
     * but length 0. MAINSTORAGE files always give false. A null size is first filled by getSize,
     * which starts from file.length, so a fresh load can give true only through the document or
     * SYSTEM fallbacks.
     */
    public boolean isEmptyFile() {
        if (getLocation() == StorageLocation.MAINSTORAGE) {
            return false;
        }
        
        if (size == null) {
            getSize();
        }
        return file.length() == 0 && size.longValue() != 0;
    }

    /**
     * The UUID of the volume the file lives on, or null.
     */
    public String getUuid() {
        return getStorageRoot().getUuid();
    }

    public boolean isHiddenChild() {
        return hasHiddenChild;
    }

    /**
     * Directories need the three flags loaded. Non-directory files in IMAGE need the image size,
     * in VIDEO or AUDIO the duration, and all others the three flags. The isDirectory call above
     * already fills the directory flag.
     */
    public boolean isInfoLoaded() {
        StorageLocation location = getLocation();

        if (isDirectory()) {
            return isDirectory != null &&
                    canRead != null &&
                    canWrite != null;
        } else if (location == StorageLocation.IMAGE) {
            return imageSize != null;
        } else if (location == StorageLocation.VIDEO || location == StorageLocation.AUDIO) {
            return duration != null;
        } else {
            return isDirectory != null &&
                    canRead != null &&
                    canWrite != null;
        }
    }

    @Override
    public String getName() {
        return file.getName();
    }

    /**
     * For a directory, a child count of -1 means not counted yet; -2, a failed count, still counts
     * as loaded.
     */
    public boolean isSizeLoaded() {
        if (isDirectory()) {
            return getChildCount() != -1;
        } else {
            return size != null;
        }
    }

    public boolean isOnSdcard() {
        return baseLocation.getLocation() == StorageLocation.SDCARD;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Counts children once, only while the count is -1. The filter marks hasHiddenChild for any
     * dot name; with skipRecycle it drops recycle bin names but keeps hidden ones, and otherwise
     * it drops hidden names. When java.io cannot list, the SYSTEM fallback or a document listing
     * is tried. Any failure, including running out of memory, stores -2, so the count is not tried
     * again.
     */
    public void loadChildCount(final boolean skipRecycle) {

        if (getChildCount() == -1) {

            try {
                String[] children = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename != null) {
                            boolean isHidden = filename.startsWith(".");

                            if (isHidden) {
                                hasHiddenChild = true;
                            }

                            if (skipRecycle) {
                                if (RecycleBinFileSystem.isRecycleBinName(filename)) {
                                    return false;
                                }
                            } else {
                                if (isHidden) {
                                    return false;
                                }
                            }
                        }

                        return true;
                    }
                });

                if (children == null) {
                    if (getLocation() == StorageLocation.SYSTEM
                            && LocalManager.getInstance().isFeatureEnabled()) {
                        int count = SystemFileFallback.countChildrenFallback(this.getAbsolutePath(),
                                skipRecycle);
                        // Any negative fallback count is stored as -2.
                        if (count < 0) {
                            setChildCount(-2);
                        } else {
                            setChildCount(count);
                        }
                    } else if (LocalFileHelper.canListWithDocuments(this)) {
                        try {
                            List<FileObject> list = SafUtils.listChildren(fileManager, this);
                            if (list != null) {
                                setChildCount(list.size());
                            } else {
                                setChildCount(-2);
                            }
                        } catch (FileSystemException e) {
                            setChildCount(-2);
                        }
                       
                    } else {
                        setChildCount(-2);
                    }

                } else {
                    setChildCount(children.length);
                }
            } catch (OutOfMemoryError oe) {
                setChildCount(-2);
            }
        }
    }

    /**
     * The path "/" is a directory without a java.io call. For SYSTEM with the feature on, a path
     * java.io cannot see at all is checked through the fallback.
     */
    @Override
    public boolean isDirectory() {
        if (isDirectory == null) {
            if (isRoot()) {
                isDirectory = true;
            } else {
                isDirectory = file.isDirectory();
                if (!isDirectory && this.getLocation() == StorageLocation.SYSTEM
                        && !file.exists() && LocalManager.getInstance().isFeatureEnabled()) {
                    isDirectory = SystemFileFallback.isDirectoryFallback(this.getAbsolutePath());
                }
            }
        }

        return isDirectory;
    }

    /**
     * Overrides the lazy java.io hidden check: any value other than VISIBLE marks the file hidden.
     */
    public void setVisibility(Visibility visibility) {
        hidden = visibility != Visibility.VISIBLE;
        this.visibility = visibility;
    }

    @Override
    public boolean isHidden() {
        if (hidden == null) {
            hidden = file.isHidden();
        }
        return hidden;
    }

    /**
     * check if the path is accessible
     */
    public void checkAccessible() {
        // Re-evaluates existence, unlike exists, which reuses the cached result.
        accessible = resolveExists();
    }

    /**
     * A false java.io answer is checked again through the document provider when it applies;
     * loadDocumentInfo then overwrites canRead, and also canWrite, size and the other fields it
     * sets. A QuotaException is ignored; other failures are reported, and in both cases the
     * java.io answer is kept.
     */
    @Override
    public boolean canRead() {
        if (canRead == null) {
            canRead = file.canRead();
            if (!canRead && LocalFileHelper.canListWithDocuments(this)) {
                try {
                    loadDocumentInfo();
                } catch (QuotaException e) {
                    // ignored
                } catch (Exception e) {
                    ErrorReport err = CrashReporter.newReport();
                    err.setNonFatal().setMessage("DOCUMENT FILE CANREAD").setException(e)
                            .setDetails(getLocation().getKey()).send();
                }
            }
        }
        return canRead;
    }

    /**
     * Same steps as canRead, for write access.
     */
    @Override
    public boolean canWrite() {
        if (canWrite == null) {
            canWrite = file.canWrite();
            if (!canWrite && LocalFileHelper.canListWithDocuments(this)) {
                try {
                    loadDocumentInfo();
                } catch (QuotaException e) {
                    // ignored
                } catch (Exception e) {
                    ErrorReport err = CrashReporter.newReport();
                    err.setNonFatal().setMessage("DOCUMENT FILE CANWRITE").setException(e)
                            .setDetails("loc:" + getLocation().toString()).send();
                }
            }
        }
        return canWrite;
    }

    /**
     * Runs resolveExists once and caches its result; call checkAccessible to recompute it.
     */
    @Override
    public boolean exists() {
        if (accessible == null) {
            accessible = resolveExists();
        }

        return accessible;
    }

    /**
     * An IOException from the link check counts as not a link, and that answer is cached.
     */
    @Override
    public boolean isSymbolicLink() {
        if (symbolicLink == null) {
            try {
                symbolicLink = FileUtils.isSymlink(file);
            } catch (IOException e) {
                symbolicLink = Boolean.FALSE;
            }
        }
        return symbolicLink;
    }

    /**
     * Directories take the java.io length as it is. For a file with length 0, the document
     * provider may supply the size; if the size is still 0 for a SYSTEM path that java.io cannot
     * see, the fallback is asked. A document query with no row also sets the size to 0.
     */
    @Override
    public long getSize() {
        if (size == null) {
            if (isDirectory()) {
                size = file.length();
            } else {
                size = file.length();
                if (size == 0) {
                    // java.io reports 0; read the size from the document instead
                    if (AppSettings.isDocumentTreeSupported()
                            && LocalFileHelper.canListWithDocuments(this)) {
                        try {
                            loadDocumentInfo();
                        } catch (Exception e) {
                            // keep the java.io size
                        }
                    }

                    // SYSTEM 일경우 사이즈는 0인데... 확인해본다.
                    if (size == 0 && this.getLocation() == StorageLocation.SYSTEM
                            && !this.getFileObject().exists()
                            && LocalManager.getInstance().isFeatureEnabled()) {
                        size = SystemFileFallback.sizeFallback(this.getAbsolutePath());
                    }
                }
            }
        }
        return size;
    }

    /**
     * java.io gives 0 for a missing file, so a 0 for a SYSTEM path that is not visible, with the
     * feature on, is asked of the fallback.
     */
    @Override
    public long getLastModified() {
        if (lastModified == null) {
            lastModified = file.lastModified();
            if (lastModified == 0 && this.getLocation() == StorageLocation.SYSTEM
                    && !this.getFileObject().exists()
                    && LocalManager.getInstance().isFeatureEnabled()) {
                lastModified = SystemFileFallback.lastModifiedFallback(this.getAbsolutePath());
            }
        }
        return lastModified;
    }

    /**
     * Fills the child count only if it is not set, so the skipRecycle of the first call decides
     * the count that later calls return.
     */
    @Override
    public int countChildren(boolean skipRecycle) {
        loadChildCount(skipRecycle);
        return getChildCount();
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            resolveMimeType();
        }
        return mimeType;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

}
