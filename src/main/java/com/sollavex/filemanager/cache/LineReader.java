/*
 * Wraps a BufferedReader so the same line can be read again and again: readLine returns the cached
 * line until clearCache is called, and then reads the next one.
 */
package com.sollavex.filemanager.cache;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {
	BufferedReader reader;
	String cachedLine;

	public LineReader(BufferedReader reader) {
		this.reader = reader;
	}

	public void clearCache() {
		cachedLine = null;
	}

	public String readLine() throws IOException {
		// A null reader behaves like an empty stream.
		if (reader == null)
			return null;
		if (cachedLine != null) {
			return cachedLine;
		}
		cachedLine = reader.readLine();
		return cachedLine;
	}
}
