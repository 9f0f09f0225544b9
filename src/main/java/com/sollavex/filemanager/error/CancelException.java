/*
 * Message-only FileSystemException subtype with no constructor for attaching a cause.
 */
package com.sollavex.filemanager.error;

public class CancelException extends FileSystemException {

	public CancelException(String message) {
		super(message);
	}
}
