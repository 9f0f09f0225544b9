/*
 * Pairs a volume identifier string with its StorageVolumeInfo state in public mutable fields.
 */
package com.sollavex.filemanager.cache;

import com.sollavex.filemanager.storage.StorageVolumeInfo;

public class StorageEntry {
    public String name;
    public StorageVolumeInfo state;

    public StorageEntry(String volumeUuid, StorageVolumeInfo state) {
        // The UUID argument is stored in name.
        this.name = volumeUuid;
        this.state = state;
    }
}
