package com.sollavex.filemanager.intents;

/**
 * ByteRange represents a range of bytes.
 *
 * When not given, length is computed as start - end.
 */
public class ByteRange {
    public long start;
    public long end;
    public long length;
    public int flags;

    public ByteRange(long start, long end) {
        this(start, end, start - end, 0);
    }

    public ByteRange(long start, long end, int flags) {
        this(start, end, start - end, flags);
    }

    /**
     * The length is stored as given. Nothing checks it against start and end.
     */
    public ByteRange(long start, long end, long length, int flags) {
        this.start = start;
        this.end = end;
        this.length = length;
        this.flags = flags;
    }
}
