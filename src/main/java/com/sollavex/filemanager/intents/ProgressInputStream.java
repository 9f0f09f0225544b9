/*
 * Wraps a stream to report a running byte count and to stop reading once a cancel signal is set.
 * The count starts at the given offset, so a resumed transfer reports its position in the whole
 * file against totalSize. Each read or skip first checks the signal and throws an IOException
 * wrapping PlainException when cancelled. Otherwise it adds the amount consumed and calls
 * onProgress.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.listener.ProgressListener;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends WrappedInputStream {

	CancelSignal cancelSignal;
	ProgressListener listener;
	long bytesRead;
	long totalSize;
	InputStream inputStream;

	/**
	 * Example: offset 1000 followed by a 500-byte read reports onProgress(1500, totalSize).
	 */
	public ProgressInputStream(InputStream stream, long offset, long totalSize, CancelSignal cancel,
			ProgressListener listener) {
		super(stream);
		this.bytesRead = offset;
		this.listener = listener;
		this.totalSize = totalSize;
		this.cancelSignal = cancel;
	}

	@Override
	public int read() throws IOException {
		if (cancelSignal == null || !cancelSignal.isCancelled()) {
			int value = super.read();
			// At end of stream (-1) nothing is counted and no callback fires.
			if (value != -1) {
				++bytesRead;
				if (listener != null)
					listener.onProgress(bytesRead, totalSize);
			}

			return value;
		}

		throw new IOException(new PlainException());

	}

	@Override
	public long skip(long byteCount) throws IOException {

		if (cancelSignal == null || !cancelSignal.isCancelled()) {
			long value = super.skip(byteCount);
			// InputStream.skip returns the count skipped, possibly 0, so a zero-length skip still
			// triggers a callback.
			if (value != -1) {
				bytesRead += value;
				if (listener != null)
					listener.onProgress(bytesRead, totalSize);
			}

			return value;
		}
		throw new IOException(new PlainException());
	}

	@Override
	public int read(byte[] buffer) throws IOException {

		if (cancelSignal == null || !cancelSignal.isCancelled()) {
			int value = super.read(buffer);
			if (value != -1) {
				bytesRead += value;
				if (listener != null)
					listener.onProgress(bytesRead, totalSize);
			}
			return value;
		}
		throw new IOException(new PlainException());
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {

		if (cancelSignal == null || !cancelSignal.isCancelled()) {
			int value = super.read(buffer, offset, length);
			if (value != -1) {
				bytesRead += value;

				if (listener != null)
					listener.onProgress(bytesRead, totalSize);
			}
			return value;

		} else {
			throw new IOException(new PlainException());
		}
	}

	/**
	 * Reporting no mark support keeps callers from rewinding with reset, which would leave
	 * bytesRead ahead of the real position.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

}
