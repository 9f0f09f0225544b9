/*
 * Stream copying helpers. copy, copyWithProgress, copyToFile and readAll all go through copyLoop.
 * copyLoop reads into a buffer until end of stream and reports progress every 256 KiB. At the same
 * points it checks for cancellation, which it signals with PlainException. copyToFile deletes the
 * partial file when a copy is cancelled, and fromBytes wraps a byte array as a reopenable
 * StreamSource.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	
	public static void closeQuietly(Closeable closeable) {
		try {
	        if (closeable != null) {
	            closeable.close();
	        }
	    } catch (RuntimeException rethrown) {
	    	// RuntimeExceptions still propagate; only checked exceptions from close are swallowed.
	    	throw rethrown;
	    } catch (Exception ignored) { 
	    }
	}
	
	/**
	 *  InputStream to OutputStream
	 */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		try {
			// No cancel signal or listener; a PlainException would be turned into -1.
			return copyWithProgress(is, os, -1, null, null);
		} catch (PlainException e) {
			return -1;
		}
	}
	
	public static long copyWithProgress(
			InputStream is, OutputStream os, long max,
			CancelSignal cancelSignal, ProgressListener listener)
			throws PlainException, IOException {

		// 8 KiB buffer, counting bytes copied rather than the stream's own counter.
		return copyLoop(is, os, max, new byte[8 * 1024], false, cancelSignal,
				listener);
	}

	public static long copyLoop(InputStream is, OutputStream os, long max,
			byte[] buffer, boolean streamCount, CancelSignal cancelSignal,
			ProgressListener listener) throws PlainException, IOException {
		long bytesCopied = 0;
		// Byte count at the last progress report, used to space reports 256 KiB apart.
		long oldCount = bytesCopied;
		waitLoop: 
		while (true) {
			int length = is.read(buffer);

			if (length < 0) {
				// EOF 
				os.flush();
				break waitLoop;
			}
			// A zero-length read means no data yet: the loop sleeps 5 ms and retries until data or
			// end of stream arrives.
			if (length == 0) {
				// No data ready
				try {
					Thread.sleep(5);
				} catch (InterruptedException interrput) {
					// ignore
				}
				continue;
			}

			// Process buffer.  
			os.write(buffer, 0, length);
			bytesCopied += length;
			
			long deleta = bytesCopied - oldCount;
			// With 8 KiB reads this fires every 32 reads (262144 bytes). Cancellation is checked
			// only here, so a copy under 256 KiB runs to the end.
			if (deleta >= 1024 * 256) {
				// report progress
				if (listener != null) {
					// With streamCount set, the stream's own read count is reported, which also
					// includes bytes read before this call.
					if (streamCount && is instanceof org.apache.commons.compress.utils.CountingInputStream) {
						listener.onProgress(((org.apache.commons.compress.utils.CountingInputStream) is).getBytesRead(), max);
					} else {
						listener.onProgress(bytesCopied, max);
					}
				}

				if (cancelSignal != null && cancelSignal.isCancelled()) {
					throw new PlainException();
				}
				oldCount = bytesCopied;
			}
		}
		// A final report at end of stream covers the tail below the 256 KiB step.
		if (listener != null) {
			listener.onProgress(bytesCopied, max);
		}
		return bytesCopied;
	}
	
	public static StreamSource fromBytes(final byte[] bytes) {
		return new StreamSource() {

			@Override
			public boolean isRandomAccess() {
				return true;
			}

			@Override
			public InputStream openStreamAt(long offset)
					throws FileSystemException {
				try {
					InputStream is = new ByteArrayInputStream(bytes);
					// ByteArrayInputStream.skip stops at the end of the array, so an offset past
					// the end gives an empty stream.
					if (offset > 0) {
						is.skip(offset);
					}
					return is;
				} catch (IOException e) {
					throw new FileSystemException(e);
				}
			}
		};
	}
	
	public static void copyToFile(InputStream is, File destination, long maxSize, CancelSignal cancelSignal) throws IOException, PlainException {
    	OutputStream out = null;
    	try {
    		// Takes ownership of both streams: the finally block closes is as well. On cancel,
    		// output is closed before the partial file is deleted, then the cancellation is
    		// rethrown.
    		out = new FileOutputStream(destination);
    		copyWithProgress(is, out, maxSize, cancelSignal, null);
    	} catch (PlainException copyingException) {
			// cancelled, partial file 
    		try {
    			if (out != null) {
    				out.close();
    				out = null;
    			}
    		} catch (IOException ignore) {
    			// ignore
    		}
    		if (destination.exists()) {
    			destination.delete();
    		}
    		throw copyingException;
    	} finally {
    		// close stream
    		if (is != null) {
    			try {
    				is.close();
    				is = null;
    			} catch (IOException ignore) {
    				// ignore
    			}
    		}
    		if (out != null) {
    			try {
    				out.close();
    			} catch (IOException ignore) {
    				// ignore
    			}
    		}
    	}
	}
	
	/**
	 * length only sizes the initial buffer; the whole stream is read whatever its length.
	 */
	public static byte[] readAll(InputStream is, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		copy(is, out);
		return out.toByteArray();
	}
	
}
