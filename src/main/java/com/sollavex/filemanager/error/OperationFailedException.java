/*
 * Failure with a required message and an optional cause; there is no cause-only constructor.
 */
package com.sollavex.filemanager.error;

public class OperationFailedException extends FileSystemException {

	public OperationFailedException(String message, Throwable throwable) {
		super(message, throwable);

	}

	public OperationFailedException(String message) {
		super(message);
	}

}
