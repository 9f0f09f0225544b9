/*
 * Carries a boolean flag fixed at construction, with no message or cause.
 */
package com.sollavex.filemanager.error;

public class FlaggedException extends FileSystemException {
	boolean flag;
	
	public FlaggedException(boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return flag;
	}
}
