/*
 * A StreamSource that holds a resource; callers call release when done with it and its streams.
 */
package com.sollavex.filemanager.intents;

public abstract class ReleasableStreamSource extends StreamSource {
	public abstract void release();
}
