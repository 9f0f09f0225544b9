/*
 * Serves input streams from one ParcelFileDescriptor that is reused across opens. The first open
 * reads from the descriptor's current position. Each later open checks the descriptor for a
 * reported error, rewinds it to 0, then skips to the requested offset. All streams read the same
 * descriptor, so a new open moves the position under any earlier stream. release closes the
 * descriptor, which ends every stream made from it.
 */
package com.sollavex.filemanager.intents;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.compat.ParcelSeeker;
import com.sollavex.filemanager.error.FileSystemException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParcelFileStreamSource extends ReleasableStreamSource {
	
	private ParcelFileDescriptor descriptor;
	/**
	 * True until the first open, which skips the rewind.
	 */
	private boolean firstOpen;
	
	public ParcelFileStreamSource(ParcelFileDescriptor descriptor) {
		this.descriptor = descriptor;
		this.firstOpen = true;
	}
	
	@Override
	public boolean isRandomAccess() {
		return true;
	}

	@Override
	public InputStream openStreamAt(long offset) throws FileSystemException {
		try {
			FileInputStream in;
			if (firstOpen) {
				firstOpen = false;
			} else {
				// Already opened once.
				
				// required if not the first open()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// checkError throws an IOException if the other end of the descriptor reported
					// an error.
					if (descriptor.canDetectErrors()) {
						descriptor.checkError();
					}
				}
				
				// need to reset the position
				if (AppSettings.isSeekSupported()) {
					Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
				} else {
					ParcelSeeker.seek(descriptor, 0);
				}
			}
			in = new DescriptorInputStream(descriptor);
			if (offset > 0) {
				// The offset is reached by skipping forward from the position just set.
				in.skip(offset);
			}
			return in;
		} catch (IOException e) {
			e.printStackTrace();
			// Every failure, checked or not, reaches the caller as FileSystemException.
			throw new FileSystemException(e);
		} catch (Exception e) { 
			e.printStackTrace();
			throw new FileSystemException(e);
		}
	}
	
	@Override
	public void release() {
		// Close errors are swallowed.
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException ignore) {
			}
		}
	}
	
	/**
	 * FileInputStream over the shared descriptor that turns an error reported by the other end
	 * into an IOException once end of stream is reached.
	 */
	private static class DescriptorInputStream extends FileInputStream {
		private final ParcelFileDescriptor descriptor;
		DescriptorInputStream(ParcelFileDescriptor fd) {
			super(fd.getFileDescriptor());
			this.descriptor = fd;
		}

		/* At end of stream, check the descriptor for a reported error.
		 */
		@Override
		public int read() throws IOException {
			// Only a -1 result triggers the check, so errors surface at end of stream, not
			// mid-read.
			int res = super.read();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (res == -1 && descriptor.canDetectErrors()) {
					// let exception be thrown if any
					descriptor.checkError();
				}
			}
			return res;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int res = super.read(buffer);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (res == -1 && descriptor.canDetectErrors()) {
					// let exception be thrown if any
					descriptor.checkError();
				}	
			}
			return res;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int res = super.read(buffer, offset, length);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (res == -1 && descriptor.canDetectErrors()) {
					// let exception be thrown if any
					descriptor.checkError();
				}	
			}
			return res;
		}
	}
	
}
