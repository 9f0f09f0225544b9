/*
 * Holds one file's metadata (path, name, extension, type, parent, timestamps, owner, group, size
 * and permission flags) as plain fields with getters and setters and no validation.
 */
package com.sollavex.filemanager.cache;

public class FileDetails {
	/**
	 * Fields are package-private, so classes in this package can set them directly without the
	 * setters.
	 */
	String path;
	String label;
	String extension;
	String mimeType;
	String parentPath;
	/**
	 * Timestamps are held as already formatted strings, not numeric times.
	 */
	String created;
	String modified;
	String owner;
	String group;
	/**
	 * An int, so sizes above Integer.MAX_VALUE bytes (about 2 GiB) do not fit.
	 */
	int size;
	boolean hidden;
	boolean readable;
	boolean writable;
	boolean executable;

	public boolean isHidden() {
		return hidden;
	}
	public boolean isReadable() {
		return readable;
	}
	public boolean isWritable() {
		return writable;
	}
	public boolean isExecutable() {
		return executable;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getCreated() {
		return created;
	}
	public void setModified(String modified) {
		this.modified = modified;
	}
	public String getModified() {
		return modified;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getSize() {
		return size;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getOwner() {
		return owner;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getGroup() {
		return group;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getExtension() {
		return extension;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public void setReadable(boolean readable) {
		this.readable = readable;
	}
	public void setWritable(boolean writable) {
		this.writable = writable;
	}
	public void setExecutable(boolean executable) {
		this.executable = executable;
	}
	public String getParentPath() {
		return parentPath;
	}
	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
}
