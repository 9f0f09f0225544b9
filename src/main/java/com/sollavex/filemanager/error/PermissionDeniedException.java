/*
 * ExceptionMapper builds it from the path and the original error when a message mentions EACCES;
 * the other three constructors cover the cause-only, empty and message-only cases.
 */
package com.sollavex.filemanager.error;

public class PermissionDeniedException extends FileSystemException {

	public PermissionDeniedException(Throwable wrapped) {
		super(wrapped);
	}

	public PermissionDeniedException() {
		super();
	}

	public PermissionDeniedException(String message) {
		super(message);
	}

	public PermissionDeniedException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
