package com.sollavex.filemanager.intents;

import android.content.Context;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OneDrive handler. Stand-in: this build has no OneDrive SDK, network access or Microsoft sign-in
 * (see OfflineCloudFileSystem). Accounts are kept in "OneDrivePrefs".
 */
public class CloudContext extends OfflineCloudFileSystem {
    static AccountStore instance;

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Path under which items of another drive ("/drives/&lt;id&gt;", from an item's parent
     * reference) are shown: the drive reference itself, so each drive keeps its own subtree.
     */
    public String resolveDrivePath(String drivePrefix) {
        return drivePrefix;
    }

    /**
     * Body of one upload chunk: at most chunkSize bytes of stream, written out with progress
     * reports and stopped when cancelled.
     */
    public static class ChunkBody {
        private final InputStream stream;
        private final int chunkSize;
        private final CancelSignal cancelSignal;
        private final IProgressCallback progress;

        public ChunkBody(InputStream stream, int chunkSize, CancelSignal cancelSignal, IProgressCallback progress) {
            this.stream = stream;
            this.chunkSize = chunkSize;
            this.cancelSignal = cancelSignal;
            this.progress = progress;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        /** Writes the chunk; returns the byte count written. */
        public long writeTo(OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            long written = 0;
            while (written < chunkSize) {
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    throw new IOException("upload cancelled");
                }
                int n = stream.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - written));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                written += n;
                if (progress != null) {
                    progress.progress(written, chunkSize);
                }
            }
            return written;
        }
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.ONEDRIVE, "OneDrivePrefs", "https://graph.microsoft.com");
        }
    }
}
