/*
 * Wraps a cause only; the message comes from the cause's toString.
 */
package com.sollavex.filemanager.error;

public class EncodingException extends FileSystemException {

	public EncodingException(Throwable wrapped) {
		super(wrapped);
	}

}
