/*
 * ExceptionMapper builds it with the path as message when an error mentions EFBIG; it can also
 * wrap a cause alone.
 */
package com.sollavex.filemanager.error;

public class FileTooLargeException extends FileSystemException {

    public FileTooLargeException(Throwable t) {
        super(t);
    }

	public FileTooLargeException(String message, Throwable e) {
		super(message, e);
	}
}
