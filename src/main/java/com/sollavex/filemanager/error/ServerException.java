/*
 * Message-only FileSystemException subtype; no cause can be attached.
 */
package com.sollavex.filemanager.error;

public class ServerException extends FileSystemException {

	public ServerException(String message) {
		super(message);
	}
}
