/*
 * ExceptionMapper creates it, with the path as message, for errors mentioning EINVAL.
 */
package com.sollavex.filemanager.error;

public class InvalidArgumentException extends FileSystemException {

	public InvalidArgumentException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
