/*
 * FileSystemException subtype offering cause-only, empty and message-only constructors, but no
 * form that takes both a message and a cause.
 */
package com.sollavex.filemanager.error;

public class GeneralException extends FileSystemException {

	public GeneralException(Throwable throwable) {
		super(throwable);
	}

	public GeneralException() {
		super();
	}

	public GeneralException(String message) {
		super(message);
	}

}
