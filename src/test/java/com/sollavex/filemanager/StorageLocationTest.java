/*
 * Checks the look-ups that map stored strings back to StorageLocation and StorageRoot values. It
 * also checks that every location with a handler class opens through ViewerRegistry as one shared
 * FileStorage bound to that root.
 */
package com.sollavex.filemanager;

import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Look-ups that turn stored keys (bookmarks, uris, shortcuts, saved pages) back into locations. */
@RunWith(RobolectricTestRunner.class)
public class StorageLocationTest {

    @Test
    public void keysAndDirNamesFindTheirLocation() {
        for (StorageLocation location : StorageLocation.values()) {
            // LAST is left out; every other value must map back to itself through both the plain
            // and the synchronized look-up.
            if (location == StorageLocation.LAST) continue;
            assertSame(location, StorageLocation.findByKey(location.getKey()));
            assertSame(location, StorageLocation.findByKeySynchronized(location.getKey()));
        }
        assertSame(StorageLocation.FTP, StorageLocation.findByKey("FTP"));
        // Keys are case-sensitive, and a null key gives null rather than an exception.
        assertNull(StorageLocation.findByKey("ftp"));
        assertNull(StorageLocation.findByKey(null));

        assertSame(StorageLocation.SYSTEM, StorageLocation.findByDirName("local"));
        // Directory names are found both bare and with the "dir_" prefix.
        assertSame(StorageLocation.SYSTEM, StorageLocation.findByDirName("dir_local"));
        assertSame(StorageLocation.SFTP, StorageLocation.findByDirName("sftp"));
        assertSame(StorageLocation.SFTP, StorageLocation.findByDirName("dir_sftp"));
        assertNull(StorageLocation.findByDirName("nothing"));

        StorageRoot smb = StorageRoot.of(StorageLocation.SMB, 2);
        assertEquals("SMB#2", smb.getKey());
        // parse must hand back the very object that of created, so roots with the same location
        // and index are shared instances.
        assertSame(smb, StorageRoot.parse(smb.getKey()));
        assertNull(StorageRoot.parse("nothing#1"));
        // An unknown location name, or a key with no "#index", parses to null.
        assertNull(StorageRoot.parse("main"));
        // ARCHIVE_VIEWER maps any index to 0, while SMB keeps index 3.
        assertEquals(0, StorageLocation.getAdjustedIndex(StorageLocation.ARCHIVE_VIEWER, 3));
        assertEquals(3, StorageLocation.getAdjustedIndex(StorageLocation.SMB, 3));
    }

    @Test
    public void everyHandlerOpensThroughViewerRegistry() {
        for (StorageLocation location : StorageLocation.values()) {
            if (location.getHandlerClass() == null) continue;
            StorageRoot root = StorageRoot.of(location, 0);
            FileStorage storage = ViewerRegistry.getOrCreate(root);
            assertSame(location, storage.getLocation());
            assertSame(root, storage.getRoot());
            assertSame(location.getHandlerClass(), storage.getFileSystem().getClass());
            // A second request for the same root must return the cached storage, not a new one.
            assertSame(storage, ViewerRegistry.getOrCreate(root));
        }
    }
}
