/*
 * Cause-only FileSystemException subtype; its message comes from the wrapped throwable.
 */
package com.sollavex.filemanager.error;

public class ArchiveException extends FileSystemException {

	public ArchiveException(Throwable wrapped) {
		super(wrapped);
	}
}
