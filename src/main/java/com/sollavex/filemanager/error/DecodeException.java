/*
 * Cause-only FileSystemException subtype; its message derives from the wrapped throwable.
 */
package com.sollavex.filemanager.error;

public class DecodeException extends FileSystemException {

	public DecodeException(Throwable wrapped) {
		super(wrapped);
	}

}
