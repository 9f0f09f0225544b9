/*
 * Checked exception outside FileSystemException that needs a message and takes no cause.
 */
package com.sollavex.filemanager.error;

public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}

}
