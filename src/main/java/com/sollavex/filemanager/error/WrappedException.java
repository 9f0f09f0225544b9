/*
 * Wraps any throwable as a FileSystemException so it can be caught as one.
 */
package com.sollavex.filemanager.error;

public class WrappedException extends FileSystemException {

	public WrappedException(Throwable wrapped) {
		super(wrapped);
	}

}
