package com.sollavex.filemanager.intents;

/**
 * What a document provider tells about the root of a granted tree: its name and the space left.
 * availableBytes is -1 when the provider does not say.
 */
public class FileMetadata {
    public final String title;
    public final String rootId;
    public final long availableBytes;

    public FileMetadata(String title, String rootId, long availableBytes) {
        this.title = title;
        this.rootId = rootId;
        this.availableBytes = availableBytes;
    }
}
