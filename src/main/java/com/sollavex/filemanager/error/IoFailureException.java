/*
 * Cause-only subtype whose message is taken from the wrapped throwable's toString.
 */
package com.sollavex.filemanager.error;

public class IoFailureException extends FileSystemException {

	public IoFailureException(Throwable wrapped) {
		super(wrapped);
	}

}
