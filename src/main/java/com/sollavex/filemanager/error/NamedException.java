/*
 * Stores the desired name it is given as the exception message.
 */
package com.sollavex.filemanager.error;

public class NamedException extends FileSystemException {

	public NamedException(String desiredName) {
		super(desiredName);
	}

}
