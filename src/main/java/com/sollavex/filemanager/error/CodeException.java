/*
 * Carries an int code set at construction, with no message or cause.
 */
package com.sollavex.filemanager.error;

public class CodeException extends FileSystemException {
	int code;
	
	public CodeException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
