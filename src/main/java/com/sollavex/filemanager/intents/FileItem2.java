/*
 * Represents one SMB file or directory for the file manager. It can be built from an smbj
 * directory listing entry, from an smbj full-information query, from a jcifs SmbFile, or from
 * flags passed in directly. Each constructor fills a snapshot of attributes up front, and the
 * getters only return that snapshot. exists() returns the isRoot field. getMimeType returns
 * displayName, which is resolved through FileUtils.resolveMime, eagerly for SmbFile and lazily
 * otherwise.
 */
package com.sollavex.filemanager.intents;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.smbj.common.SMBRuntimeException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class FileItem2 extends FileObject {
	private SmbFile remoteFile;
	private String path;
	private String url;
	private boolean isRoot;
	private long size;
	private long lastModified;
	private boolean isDirectory;
	private boolean isHidden;
	private boolean canWrite;
	private boolean canRead;
	private String displayName;
	
	/**
	 * Directory, write and hidden flags come from the entry's attribute bits. lastModified stays 0
	 * when the entry has no write time.
	 */
	public FileItem2(SmbFileHelper helper, String path, FileIdBothDirectoryInformation entry) {
		super(helper);
		this.path = path;
		url = helper.resolvePath(path);
		isRoot = true;
		canRead = true;
		applyAttributes(entry.getFileAttributes());
		if (entry.getLastWriteTime() != null) {
			lastModified = entry.getLastWriteTime().toEpochMillis();
		}
		size = entry.getEndOfFile();
	}

	/**
	 * Same as the listing constructor, but the size comes from the standard-information part of
	 * the query result.
	 */
	public FileItem2(SmbFileHelper helper, String path, FileAllInformation entry) throws SMBRuntimeException {
		super(helper);
		FileBasicInformation fileInfo = entry.getBasicInformation();
		this.path = path;
		url = helper.resolvePath(path);
		isRoot = true;
		canRead = true;
		applyAttributes(fileInfo.getFileAttributes());
		if (fileInfo.getLastWriteTime() != null) {
			lastModified = fileInfo.getLastWriteTime().toEpochMillis();
		}
		size = entry.getStandardInformation().getEndOfFile();
	}
	
	/**
	 * Used by the factories for entries that aren't queried. lastModified is -1 and size is 0.
	 */
	public FileItem2(SmbFileHelper helper, String path, boolean isRoot, boolean isDirectory, boolean isHidden) {
		super(helper);
		this.path = path;
		url = helper.resolvePath(path);
		this.isRoot = isRoot;
		this.isDirectory = isDirectory;
		this.canRead = true;
		this.canWrite = true;
		this.isHidden = isHidden;
		this.lastModified = -1;
		size = 0;
	}

	public FileItem2(SmbFileHelper helper, SmbFile file) throws SmbException {
		super(helper);
		
		remoteFile = file;
		path = SmbPaths.pathOf(helper, file);
		url = file.getURL().toString();
		
		// Queries the server. A missing file keeps the same defaults as the flag constructor, and
		// an SmbException from these calls propagates to the caller.
		isRoot = remoteFile.exists();
		if (isRoot) {
			isDirectory = file.isDirectory();
			canRead = file.canRead();
			canWrite = file.canWrite();
			isHidden = file.isHidden();
			lastModified = file.lastModified();
			size = file.length();
		} else {
			isDirectory = false;
			canRead = true;
			canWrite = true;
			isHidden = false;
			lastModified = -1;
			size = 0;
		}
		// The MIME type depends on isDirectory, so it is worked out once the attributes are set.
		loadDisplayName();
	}
	
	private void loadDisplayName() {
		displayName = FileUtils.resolveMime(this, "");
	}
	
	public static FileItem2 forPath(SmbFileHelper helper, String path) {
		return new FileItem2(helper, path, false, false, false);
	}
	
	public static FileItem2 forDirectory(SmbFileHelper helper, String path) {
		// A path ending in "$", such as "C$", is marked hidden.
		boolean isShared = path.endsWith("$");
		return new FileItem2(helper, path, true, true, isShared);
	}
	
	@Override
	public String getName() {
		return PathUtils.getFileName(path);
	}
	
	@Override
	public String getMimeType() {
		// Only the SmbFile constructor sets displayName, so the other constructors resolve it here
		// on first use.
		if (displayName == null) {
			loadDisplayName();
		}
		
		return displayName;
	}
	
	@Override
	public String getParentPath() {
		return PathUtils.getParentPath(path);
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public boolean isDirectory() {
		return isDirectory;
	}
	
	@Override
	public boolean isHidden() {
		return isHidden;
	}
	
	@Override
	public boolean canRead() {
		return this.canRead;
	}
	
	@Override
	public boolean canWrite() {
		return this.canWrite;
	}
	
	@Override
	public boolean exists() {
		return isRoot;
	}
	
	@Override
	public boolean isSymbolicLink() {
		return false;
	}
	
	@Override
	public long getSize() {
		return size;
	}
	
	@Override
	public long getLastModified() {
		return lastModified;
	}
	
	@Override
	public int countChildren(boolean totalRequired) {
		if (!isDirectory()) {
			// Non-directories return -2. Directories return the default count without contacting
			// the server.
			return -2;
		}
		
		return getDefaultChildCount();
	}
	
	@Override
	public int compareTo(FileObject another) {
		try {
			// Orders by path string. Comparing against a FileObject of another class always
			// returns -1.
			return this.path.compareTo(((FileItem2)another).path);
		} catch(ClassCastException e) {
		}
		return -1;
	}
	
	void applyAttributes(long attrs) {
		// Each flag tests one bit of the SMB attribute mask. For example, a set read-only bit
		// makes canWrite false.
		isDirectory = (attrs & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
		canWrite = (attrs & FileAttributes.FILE_ATTRIBUTE_READONLY.getValue()) == 0;
		isHidden = (attrs & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0;
	}

	public SmbFile getRemoteFile() {
		return remoteFile;
	}

	/**
	 * Only the handle is replaced. The cached size, dates and flags are not refreshed.
	 */
	public void setRemoteFile(SmbFile remoteFile) {
		this.remoteFile = remoteFile;
	}

}
