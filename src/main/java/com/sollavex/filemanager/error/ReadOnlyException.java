/*
 * ExceptionMapper creates it for messages containing EROFS or "Read-only file system".
 */
package com.sollavex.filemanager.error;

public class ReadOnlyException extends FileSystemException {
    
    public ReadOnlyException(String msg, Throwable e) {
        super(msg, e);
    }
}
