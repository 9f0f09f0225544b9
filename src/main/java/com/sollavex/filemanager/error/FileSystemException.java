/*
 * Every exception in this package except FileException, PlainException and ValidationException
 * extends it, and ExceptionMapper returns it as the fallback, with the path as the message.
 */
package com.sollavex.filemanager.error;

/**
 * Base of the file system exception hierarchy.
 */
public class FileSystemException extends Exception {

	public FileSystemException(Throwable wrapped) {
		super(wrapped);
	}

	public FileSystemException() {
		super();
	}

	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
