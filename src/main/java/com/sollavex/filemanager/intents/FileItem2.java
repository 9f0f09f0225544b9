package com.sollavex.filemanager.intents;

public class FileItem2 extends FileObject {
	private g.f.a1 remoteFile;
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
	 * Entries built from a listing always set isRoot, so exists() reports true for them. Their
	 * attributes come from the entry's attribute bits via applyAttributes.
	 */
	public FileItem2(SmbFileHelper helper, String path, d.i.d.e.m entry) {
		super(helper);
		this.path = path;
		url = helper.resolvePath(path);
		isRoot = true;
		canRead = true;
		applyAttributes(entry.d());
		if (entry.e() != null) {
			lastModified = entry.e().g();
		}
		size = entry.c();
	}

	public FileItem2(SmbFileHelper helper, String path, d.i.d.e.c_2 entry) throws d.i.k.e.c_2 {
		super(helper);
		d.i.d.e.e_2 fileInfo = entry.a();
		this.path = path;
		url = helper.resolvePath(path);
		isRoot = true;
		canRead = true;
		applyAttributes(fileInfo.c());
		if (fileInfo.e() != null) {
			lastModified = fileInfo.e().g();
		}
		size = entry.b().a();
	}
	
	/**
	 * Used for placeholder items. lastModified -1 and size 0 mark values that are not known.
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

	public FileItem2(SmbFileHelper helper, g.f.a1 file) throws g.f.z0 {
		super(helper);
		
		remoteFile = file;
		path = SmbPaths.pathOf(helper, file);
		url = file.getURL().toString();
		
		// When isRoot is false, nothing else is read from the remote file and fixed defaults are
		// used, so exists() reports false.
		isRoot = remoteFile.s();
		loadDisplayName();
		if (isRoot) {
			isDirectory = file.F();
			canRead = file.b();
			canWrite = file.c();
			isHidden = file.G();
			lastModified = file.J();
			size = file.K();
		} else {
			isDirectory = false;
			canRead = true;
			canWrite = true;
			isHidden = false;
			lastModified = -1;
			size = 0;
		}
	}
	
	private void loadDisplayName() {
		displayName = FileUtils.displayNameOr(this, "");
	}
	
	public static FileItem2 forPath(SmbFileHelper helper, String path) {
		return new FileItem2(helper, path, false, false, false);
	}
	
	public static FileItem2 forDirectory(SmbFileHelper helper, String path) {
		// By SMB convention a share name ending in "$" is hidden, so such directories are flagged
		// hidden.
		boolean isShared = path.endsWith("$");
		return new FileItem2(helper, path, true, true, isShared);
	}
	
	@Override
	public String getName() {
		return PathUtils.getFileName(path);
	}
	
	@Override
	public String getDisplayName() {
		// Only the remote-file constructor fills displayName eagerly; other items compute it on
		// first request.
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
	
	@Override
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
		// exists() simply mirrors isRoot.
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
			// Non-directories return -2 rather than a child count.
			return -2;
		}
		
		return childCount();
	}
	
	@Override
	public int compareTo(FileObject another) {
		// Orders items by path. Any object that is not a FileItem2 always compares as -1.
		try {
			return this.path.compareTo(((FileItem2)another).path);
		} catch(ClassCastException e) {
		}
		return -1;
	}
	
	void applyAttributes(long attrs) {
		isDirectory = (attrs & d.i.d.a.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
		// An item is writable unless the READONLY bit is set. The directory and hidden flags
		// follow their own bits.
		canWrite = (attrs & d.i.d.a.FILE_ATTRIBUTE_READONLY.getValue()) == 0;
		isHidden = (attrs & d.i.d.a.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0;
	}

	public g.f.a1 getRemoteFile() {
		return remoteFile;
	}

	public void setRemoteFile(g.f.a1 remoteFile) {
		this.remoteFile = remoteFile;
	}

}
