/*
 * ExceptionMapper uses the message-and-cause form, passing the path, when an error mentions
 * ENOSPC; the other two constructors take a message or a cause alone.
 */
package com.sollavex.filemanager.error;

public class NoSpaceException extends FileSystemException {

    public NoSpaceException(String msg) {
        super(msg);
    }
    
    public NoSpaceException(Throwable wrapped) {
    	super(wrapped);
    }

	public NoSpaceException(String message, Throwable e) {
		super(message, e);
	}
}
