/*
 * Source of input streams that can be reopened at a byte offset; openStream is openStreamAt(0).
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;

import java.io.InputStream;

public abstract class StreamSource {
	
	public abstract boolean isRandomAccess();
	
	/**
	 * Each call returns a new stream positioned at offset bytes from the start.
	 */
	public abstract InputStream openStreamAt(long offset) throws FileSystemException;
    
    public InputStream openStream() throws FileSystemException {
    	return openStreamAt(0);
    }
}
