package com.sollavex.filemanager.compat;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Moves the read position of a descriptor without Os.lseek, through its file channel. The channel
 * is left open, since closing it would close the descriptor.
 */
public class ParcelSeeker {

    private ParcelSeeker() {
    }

    public static void seek(ParcelFileDescriptor descriptor, long position) throws IOException {
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        in.getChannel().position(position);
    }
}
