/*
 * Wraps a cause only; the message comes from cause.toString, as Throwable defines it.
 */
package com.sollavex.filemanager.error;

public class IoWrapperException extends FileSystemException {

	public IoWrapperException(Throwable wrapped) {
		super(wrapped);
	}

}
