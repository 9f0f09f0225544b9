/*
 * Follows a media scan from a file change to the scanner. The main storage from ViewerRegistry is
 * acquired, one file is written and another deleted, and the storage is released. At that point
 * ScanService has been started with a PendingScan array that flags each path as deleted or not.
 * The test then starts that service with the same intent and polls until Robolectric's media
 * scanner holds the written file's path.
 */
package com.sollavex.filemanager.background;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;

import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.StreamUtils;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.service.PendingScan;
import com.sollavex.filemanager.service.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changes made through the local storage queue media scans; when the storage is let go the batch
 * goes to ScanService, which drops deleted entries from the media library and hands the files to
 * the media scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    @Test
    public void scanBatchOfWrittenAndDeletedFilesReachesTheScanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // old.mp3 must exist on disk, with one byte, before the storage deletes it.
        File old = new File(music, "old.mp3");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(1);
        }
        File fresh = new File(music, "new.mp3");

        // acquire and release bracket the changes; the scan batch is looked for as a started
        // service right after release.
        FileStorage storage = ViewerRegistry.getOrCreate(StorageRoot.mainStorage);
        storage.acquire();
        FileObject created = storage.getFile(fresh.getPath());
        // Writes three bytes with an audio MIME type to new.mp3, which does not exist yet.
        storage.writeFile(created, StreamUtils.fromBytes(new byte[]{1, 2, 3}), "audio/mpeg", 3, null,
                false, null, null);
        storage.delete(storage.getFile(old.getPath()));
        storage.release();

        Intent batch = shadowOf(app).getNextStartedService();
        assertNotNull(batch);
        assertEquals(ScanService.class.getName(), batch.getComponent().getClassName());
        // Maps each queued path to its deleted flag; a path that was not queued reads as null and
        // fails its check below.
        Map<String, Boolean> deleted = new HashMap<>();
        for (Parcelable p : batch.getParcelableArrayExtra(ScanService.EXTRA_PENDING_SCAN_ARRAY)) {
            deleted.put(((PendingScan) p).filePath, ((PendingScan) p).deleted);
        }
        assertEquals(Boolean.FALSE, deleted.get(fresh.getPath()));
        assertEquals(Boolean.TRUE, deleted.get(old.getPath()));

        // startCommand(0, 1) hands the batch intent to the service with flags 0 and start id 1.
        ScanService service = Robolectric.buildService(ScanService.class, batch).create().startCommand(0, 1).get();
        // Robolectric's scanner keeps the paths and never calls back, so the service stays up
        for (int i = 0; i < 250 && !ShadowMediaScannerConnection.getSavedPaths().contains(fresh.getPath()); i++) {
            // Each pass runs posted main-thread work and then sleeps 20 ms, for at most 250 passes
            // or about 5 s.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(fresh.getPath()));
    }
}
