/*
 * ExceptionMapper creates it, with the path as message, for encrypted zip entries.
 */
package com.sollavex.filemanager.error;

public class EncryptedFileException extends FileSystemException {

	public EncryptedFileException(String message, Throwable wrapped) {
		super(message, wrapped);
	}
}
