/*
 * Forwards every InputStream call to a replaceable source stream. Any RuntimeException the source
 * throws is rethrown as an IOException, except from mark and markSupported, which pass through
 * as-is. setSource lets a subclass swap the underlying stream, and later calls then go to the new
 * one.
 */
package com.sollavex.filemanager.intents;

import java.io.IOException;
import java.io.InputStream;

public class WrappedInputStream extends InputStream {
	
	InputStream source;
	public WrappedInputStream(InputStream source) {
		// Null is rejected at construction.
		if (source == null) {
			throw new IllegalArgumentException("InputStream is null");
		}
		this.source = source;
	}
	
	protected void setSource(InputStream source) {
		this.source = source;
	}
	
	@Override
	public int available() throws IOException {
		try {
			return source.available();
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
	@Override
	public void close() throws IOException {
		try {
			source.close();
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
	/**
	 * Not wrapped: these can't throw IOException, so runtime errors propagate unchanged.
	 */
	@Override
	public void mark(int readlimit) {
		source.mark(readlimit);
	}
	@Override
	public boolean markSupported() {
		return source.markSupported();
	}
	@Override
	public int read() throws IOException {
		try {
			return source.read();
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			return source.read(buffer);
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			return source.read(buffer, offset, length);
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public synchronized void reset() throws IOException {
		try {
			source.reset();
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
	@Override
	public long skip(long byteCount) throws IOException {
		try {
			return source.skip(byteCount);
		} catch(RuntimeException e) {
			throw new IOException(e);
		}
	}
}
