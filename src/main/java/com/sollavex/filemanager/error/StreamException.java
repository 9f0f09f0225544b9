/*
 * Cause-only FileSystemException subtype; its message is derived from the wrapped throwable.
 */
package com.sollavex.filemanager.error;

public class StreamException extends FileSystemException {

	public StreamException(Throwable wrapped) {
		super(wrapped);
	}
}
