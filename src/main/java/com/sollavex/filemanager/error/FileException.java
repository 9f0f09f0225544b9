/*
 * Checked exception outside the FileSystemException hierarchy; both constructors require a
 * message, and one also takes a cause.
 */
package com.sollavex.filemanager.error;

public class FileException extends Exception {
	
	public FileException(String message) {
		super(message);
	}

	public FileException(String message, Throwable ex) {
		super(message, ex);
	}

}
