package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.PermissionDeniedException;

import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * SMB1 side of SmbFileHelper, over jcifs. Items carry paths such as "/share/dir/file"; the URL is
 * the helper's "smb://host[:port]" address followed by that path, with a trailing "/" for folders
 * as jcifs expects.
 */
public class Smb1Operations {
    private static final Logger log = Logger.getLogger("FileManager.Smb1Operations");

    private final SmbFileHelper helper;
    private NtlmPasswordAuthentication auth;
    private String address;

    public Smb1Operations(SmbFileHelper helper) {
        this.helper = helper;
    }

    /**
     * Called by SmbFileHelper.setSession with the logon credentials and the session URL.
     */
    public void init(NtlmPasswordAuthentication auth, String address) {
        this.auth = auth;
        this.address = address;
    }

    private SmbFile toSmbFile(String path, boolean directory) throws MalformedURLException {
        String url = helper.resolvePath(path);
        if (directory && !url.endsWith("/")) {
            url = url + "/";
        }
        return new SmbFile(url, auth);
    }

    private SmbFile toSmbFile(FileObject item) throws MalformedURLException {
        return toSmbFile(item.getPath(), item.isDirectory());
    }

    /**
     * Not-found and access errors get their own types; everything else stays a plain
     * FileSystemException (SmbFileHelper.writeFile tells them apart by class) unless it is a
     * network error.
     */
    public static FileSystemException wrapSmb1Exception(String message, SmbException e) {
        int status = e.getNtStatus();
        if (status == NtStatus.NT_STATUS_NO_SUCH_FILE
                || status == NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND
                || status == NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND) {
            return new GeneralException(e);
        }
        if (status == NtStatus.NT_STATUS_ACCESS_DENIED
                || status == NtStatus.NT_STATUS_LOGON_FAILURE
                || status == NtStatus.NT_STATUS_NETWORK_ACCESS_DENIED) {
            return new PermissionDeniedException(message, e);
        }
        FileSystemException mapped = ExceptionMapper.wrapNetwork(message, e);
        if (mapped != null) {
            return mapped;
        }
        return new FileSystemException(message, e);
    }

    /**
     * "/" is the server itself and is answered without a request, as in the SMB2 client.
     */
    public FileItem2 getFileInfo(String path) throws FileSystemException {
        if ("/".equals(path)) {
            return FileItem2.forDirectory(helper, path);
        }
        try {
            return new FileItem2(helper, toSmbFile(path, false));
        } catch (SmbException e) {
            throw wrapSmb1Exception("smb1 getfileinfo", e);
        } catch (MalformedURLException e) {
            throw new FileSystemException("smb1 getfileinfo", e);
        }
    }

    /**
     * Listing "/" gives the server's disk shares; other folders give their entries.
     */
    public List<FileObject> listFiles(FileObject folder) throws FileSystemException {
        List<FileObject> result = new ArrayList<>();
        try {
            SmbFile dir = toSmbFile(folder.getPath(), true);
            boolean shareList = "/".equals(folder.getPath());
            SmbFile[] files = dir.listFiles();
            if (files == null) {
                return result;
            }
            for (SmbFile f : files) {
                if (shareList && f.getType() != SmbFile.TYPE_SHARE) {
                    continue;
                }
                String name = f.getName();
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                if (name.isEmpty() || PathUtils.isDotOrDotDot(name)) {
                    continue;
                }
                if (shareList) {
                    result.add(FileItem2.forDirectory(helper, "/" + name));
                } else {
                    result.add(new FileItem2(helper, f));
                }
            }
            return result;
        } catch (SmbException e) {
            throw wrapSmb1Exception("smb1 listfiles", e);
        } catch (MalformedURLException e) {
            throw new FileSystemException("smb1 listfiles", e);
        }
    }

    public void deleteFile(FileObject item) throws FileSystemException {
        if (PathUtils.isRootFile(item)) {
            throw new FileSystemException("SMB Share cannot be deleted");
        }
        try {
            toSmbFile(item).delete();
        } catch (SmbException e) {
            throw wrapSmb1Exception("smb1 delete", e);
        } catch (MalformedURLException e) {
            throw new FileSystemException("smb1 delete", e);
        }
    }

    /**
     * Makes the folder; false on any failure (the SMB2 counterpart behaves the same).
     */
    public boolean createDirectory(FileObject folder) {
        try {
            toSmbFile(folder.getPath(), true).mkdir();
            return true;
        } catch (IOException e) {
            log.warning("smb1 mkdir failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Creates an empty file; false on any failure.
     */
    public boolean createFile(FileObject file) {
        try {
            toSmbFile(file.getPath(), false).createNewFile();
            return true;
        } catch (IOException e) {
            log.warning("smb1 create failed: " + e.getMessage());
            return false;
        }
    }

    public void rename(FileObject oldFile, FileObject newFile) throws FileSystemException {
        try {
            SmbFile from = toSmbFile(oldFile);
            SmbFile to = toSmbFile(newFile.getPath(), oldFile.isDirectory());
            from.renameTo(to);
        } catch (SmbException e) {
            throw wrapSmb1Exception("smb1 rename", e);
        } catch (MalformedURLException e) {
            throw new FileSystemException("smb1 rename", e);
        }
    }

    /**
     * Opens the file and skips to offset.
     */
    public InputStream openStreamAt(FileObject file, long offset) throws FileSystemException {
        InputStream in = null;
        try {
            in = toSmbFile(file.getPath(), false).getInputStream();
            long remaining = offset;
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    break;
                }
                remaining -= skipped;
            }
            return in;
        } catch (SmbException e) {
            closeQuietly(in);
            throw wrapSmb1Exception("smb1 openstream", e);
        } catch (IOException e) {
            closeQuietly(in);
            throw ExceptionMapper.wrapNetwork("smb1 openstream", e);
        }
    }

    public OutputStream openOutputStream(FileObject file) throws FileSystemException {
        try {
            return toSmbFile(file.getPath(), false).getOutputStream();
        } catch (SmbException e) {
            throw wrapSmb1Exception("smb1 getoutputstream", e);
        } catch (IOException e) {
            throw ExceptionMapper.wrapNetwork("smb1 getoutputstream", e);
        }
    }

    public void setLastModified(FileObject file, long lastModified) throws FileSystemException {
        try {
            toSmbFile(file).setLastModified(lastModified);
        } catch (SmbException e) {
            throw wrapSmb1Exception("smb1 setLastModified", e);
        } catch (MalformedURLException e) {
            throw new FileSystemException("smb1 setLastModified", e);
        }
    }

    String getAddress() {
        return address;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
