/*
 * ExceptionMapper produces it, with the path as message, for socket, host, SSL, Dropbox network
 * and SMB timeout errors.
 */
package com.sollavex.filemanager.error;

public class NetworkException extends FileSystemException {

	public NetworkException(Throwable wrapped) {
		super(wrapped);
	}

	public NetworkException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public NetworkException(String message) {
		super(message);
	}

}
