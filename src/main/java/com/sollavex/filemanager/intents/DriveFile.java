/*
 * Wraps a Google Drive File model as a FileObject for a GoogleDriveHandler, reading permissions,
 * trash state, size, times and MIME type from it, and falling back to the path when no file data
 * is attached. A DriveFile may hold its parent entry, which then supplies the parent path in place
 * of the path string. Without file data only "/" exists and is a folder, with id "root"; such
 * entries, root included, can be neither read nor written, and asking a non-root one for its id
 * sends a crash report. MIME type and modified time are cached after first use, and entries sort
 * by Drive id.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.google.api.services.drive.model.File;

public class DriveFile extends FileObject {
    private boolean isFolder;
    private String mimeType;
    private String path;
    private Long modifiedTime;
    /**
     * Drive metadata for this entry; null for entries made from a path alone.
     */
    private File driveFile;
    /**
     * Optional; when set, getParentPath uses its path.
     */
    private DriveFile parent;

    public DriveFile(GoogleDriveHandler fs, String path) {
        this(fs, null, null, path);
    }

    public DriveFile(GoogleDriveHandler fs, DriveFile parent, String path) {
        this(fs, parent, null, path);
    }

    public DriveFile(GoogleDriveHandler fs, DriveFile parent, File file,
            String path) {
        super(fs);
        this.parent = parent;
        this.driveFile = file;
        this.path = path;

        if ("/".equals(path)) {
            this.isFolder = true;
        } else {
            // The folder test compares the MIME type with the folder type, which getMimeType also
            // returns; without file data the entry is not a folder.
            this.isFolder = file == null ? false : file.getMimeType().equals(
                    "application/vnd.google-apps.folder");
        }
    }

    @Override
    public String getParentPath() {
        if (parent != null) {
            return parent.getPath();
        }
        return PathUtils.getParentPath(this.path);
    }

    @Override
    public boolean canRead() {
        // Readable unless the restricted label is set; with no file data the entry is unreadable,
        // the root included.
        return driveFile == null ? false : !driveFile.getLabels().getRestricted();
    }

    @Override
    public boolean canWrite() {
        // Uses the editable flag as given; with no file data the entry is not writable.
        return driveFile == null ? false : driveFile.getEditable().booleanValue();
    }

    @Override
    public int compareTo(FileObject another) {
        try {
            // getId may return null here, and null ids sort first; each such call also sends a
            // crash report.
            String id = this.getId();
            String otherId = another.getId();
            if (id == null || otherId == null) {
                return id == null ? (otherId == null ? 0 : -1) : 1;
            }
            return id.compareTo(otherId);
        } catch (Exception e) {
        }
        // Reached only when an exception is thrown, which yields -1 whatever the order.
        return -1;
    }

    /**
     * 파일 정보 가져오기
     */
    public File getDriveFile() {
        return driveFile;
    }

    public String getDescription() {
        if (driveFile == null) {
            return null;
        }

        return driveFile.getDescription();
    }

    public DriveFile getParentFile() {
        return parent;
    }

    public String getThumbnail() {
        if (this.driveFile == null) {
            return null;
        }
        return this.driveFile.getThumbnailLink();
    }

    public boolean isGoogleAppsType() {
        String type = getMimeType();
        // Google Apps documents share the application/vnd.google-apps. prefix, which the folder
        // type also carries.
        return type == null ? false : type.startsWith("application/vnd.google-apps.");
    }

    @Override
    public String getName() {
        // With file data the name comes from GoogleDriveHandler.extractName, otherwise from the
        // last path segment.
        return driveFile != null ? GoogleDriveHandler.extractName(driveFile) : PathUtils.getFileName(this.path);
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public boolean isDirectory() {
        return this.isFolder;
    }

    @Override
    public int hashCode() {
        // Entries with equal Drive models hash alike; path-only entries hash by their path.
        return driveFile != null ? driveFile.hashCode() : path.hashCode();
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean exists() {
        // Without file data only the root exists; with it, the trashed label decides.
        return driveFile == null ? "/".equals(this.path) : !driveFile.getLabels().getTrashed();
    }

    @Override
    public long getSize() {
        // A null size yields 0 rather than failing on unboxing.
        return driveFile == null ? 0 : driveFile.getFileSize() == null ? 0 : driveFile.getFileSize();
    }

    @Override
    public long getLastModified() {
        if (this.modifiedTime == null) {
            // getValue gives milliseconds since the epoch from the Drive DateTime; without file
            // data -1 is cached.
            this.modifiedTime = driveFile != null ? driveFile.getModifiedDate().getValue() : -1;
        }
        return this.modifiedTime;
    }

    @Override
    public int countChildren(boolean showHidden) {
        // isDirectory reflects the folder test made at construction.
        if (!isDirectory()) {
            // 폴더가 아님
            return -2;
        }
        return getDefaultChildCount();
    }

    @Override
    public String getMimeType() {
        if (this.mimeType == null) {

            // The type reported by Drive wins; only when it is absent is the type resolved through
            // FileUtils, with an empty string as the fallback.
            if (this.driveFile != null) {
                this.mimeType = this.driveFile.getMimeType();
            }

            if (this.mimeType == null) {
                this.mimeType = FileUtils.resolveMime(this, "");
            }
        }
        return this.mimeType;
    }

    @Override
    public String getId() {
        // The Drive id is preferred even for the root path; "root" is used only when no file data
        // is attached.
        if (this.driveFile != null) {
            return this.driveFile.getId();
        }

        if ("/".equals(this.path)) {
            return "root";
        }

        // Sends a report tagged GDID with the current stack trace before returning null, so each
        // id request on a path-only non-root entry is reported.
        ErrorReport report = CrashReporter.newReport();
        report.setTag("GDID");
        report.attachStackTrace();
        report.send();
        Logger2.debug("getFileId called but file is not exists.");
        return null;
    }

    @Override
    public String getPreviewUrl(boolean thumbnail) {
        // The folder check runs first because the folder MIME type also has the Google Apps prefix
        // and would otherwise get an empty URL.
        if (isFolder) {
            return super.getPreviewUrl(thumbnail);
        }

        // Google Apps documents get an empty preview URL; ordinary files use the default.
        if (isGoogleAppsType()) {
            return "";
        }

        return super.getPreviewUrl(thumbnail);
    }

    @Override
    public Drawable getIcon(Context context, boolean list) {
        /// 파일 형식에 따라서 아이콘을 별도로 지정하여 보여줌.
        Drawable drw = FileTypes.getMimeDrawable(context, getMimeType(), list);
        // Falls back to the default icon when FileTypes has no drawable for this MIME type.
        if (drw != null) {
            return drw;
        }
        return super.getIcon(context, list);
    }
}
