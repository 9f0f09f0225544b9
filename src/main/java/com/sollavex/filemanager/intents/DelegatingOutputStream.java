/*
 * Passes every write, flush and close straight to the wrapped stream, so subclasses can override
 * just the calls they need to change.
 */
package com.sollavex.filemanager.intents;

import java.io.IOException;
import java.io.OutputStream;

public class DelegatingOutputStream extends OutputStream {
	OutputStream out;
	public DelegatingOutputStream(OutputStream out) {
		this.out = out;
	}
	@Override
	public void close() throws IOException {
		out.close();
	}
	@Override
	public void flush() throws IOException {
		out.flush();
	}
	/**
	 * Forwarding the array forms keeps them from falling back to OutputStream's one-byte-at-a-time
	 * default.
	 */
	public void write(byte[] buffer) throws IOException {
		out.write(buffer);
	}
	public void write(byte[] buffer, int offset, int count) throws IOException {
		out.write(buffer, offset, count);
	}
	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
	}
}
