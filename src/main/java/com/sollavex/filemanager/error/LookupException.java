/*
 * Message-only FileSystemException subtype; it takes no cause.
 */
package com.sollavex.filemanager.error;

public class LookupException extends FileSystemException {

	public LookupException(String message) {
		super(message);
	}

}
