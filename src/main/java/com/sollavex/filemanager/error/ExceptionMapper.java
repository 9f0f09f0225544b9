/*
 * Translates arbitrary exceptions into FileSystemException subtypes, passing the path as the new
 * exception's message and the original as its cause. wrap first matches errno-style tokens in the
 * message and then defers to wrapNetwork. wrapNetwork classifies network and SMB timeout failures
 * and otherwise falls back to the base type.
 */
package com.sollavex.filemanager.error;

import jcifs.smb.SmbException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ExceptionMapper {
	
	public static FileSystemException wrap(String path, Exception e) {
		String msg = e.getMessage();
		// Checks run in order and the first match wins, so a message containing both EACCES and
		// ENOSPC becomes NoSpaceException; a null message skips straight to wrapNetwork.
		if (null != msg) {
			if (msg.contains("ENOSPC")) {
				return new NoSpaceException(path, e);
			}
			if (msg.contains("EACCES")) {
				return new PermissionDeniedException(path, e);
			}
			if (msg.contains("EINVAL")) {
				return new InvalidArgumentException(path, e);
			}
			if (msg.contains("EFBIG")) {
				return new FileTooLargeException(path, e);
			}
			if (msg.contains("EROFS")) {
				return new ReadOnlyException(path, e);
			}
			if (msg.contains("Read-only file system")) {
				return new ReadOnlyException(path, e);
			}
			// Only an UnsupportedZipFeatureException with the encryption text maps to
			// EncryptedFileException; other zip feature errors fall through.
			if (e instanceof org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException) {
				if (msg.contains("Unsupported feature encryption used")) {
					return new EncryptedFileException(path, e);
				}
			}
		}
		
		return wrapNetwork(path, e);
	}

	public static FileSystemException wrapNetwork(String path, Exception e) {
		if (isNetworkError(e)) {
			return new NetworkException(path, e);
		}
		if (e instanceof com.dropbox.core.NetworkIOException) {
			return new NetworkException(path, e);
		}
		
		// Gets root cause of an Exception - Find out if this is a Network Exception
		Throwable t = e.getCause();
		// The self-cause check ends the walk at a throwable that names itself as its cause; a
		// match anywhere in the chain wraps the outer exception, not the cause.
		while (null != t) {
			if (isNetworkError(t)) {
				return new NetworkException(path, e);
			}
			if (t != t.getCause()) {
				t = t.getCause();
			} else {
				t = null;
			}
		}
		
		// These timeout checks look only at the top exception or the SMB root cause, not at the
		// chain walked above.
		if (e instanceof com.hierynomus.protocol.transport.TransportException) {
			if (null != e.getMessage() && e.getMessage().contains("Timeout expired")) {
				return new NetworkException(path, e);
			}
		} else if (e instanceof SmbException) {
			SmbException fcpe = (SmbException)e;
			if (fcpe.getRootCause() instanceof jcifs.util.transport.TransportException) {
				Throwable f = fcpe.getRootCause();
				if (null != f.getMessage() && f.getMessage().contains("timedout waiting for response")) {
					return new NetworkException(path, e);
				}
			}
		} else if (e instanceof jcifs.util.transport.TransportException) {
			jcifs.util.transport.TransportException f = (jcifs.util.transport.TransportException) e;
			if (null != f.getMessage() && f.getMessage().contains("timedout waiting for response to")) {
				return new NetworkException(path, e);
			}
		}
		
		return new FileSystemException(path, e);
	}

	private static boolean isNetworkError(Throwable e) {
		if (e instanceof SocketException) return true;
		if (e instanceof SocketTimeoutException) return true;
		if (e instanceof UnknownHostException) return true;
		if (e instanceof SSLException) return true;
		return false;
	}
	
}
