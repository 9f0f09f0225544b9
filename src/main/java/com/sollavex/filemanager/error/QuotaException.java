/*
 * Message-only FileSystemException subtype with no way to attach a cause.
 */
package com.sollavex.filemanager.error;

public class QuotaException extends FileSystemException {

	public QuotaException(String message) {
		super(message);
	}

}
