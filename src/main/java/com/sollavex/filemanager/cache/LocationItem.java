/*
 * Holds one storage root with its path, display name and state text, for use as a location list
 * item.
 */
package com.sollavex.filemanager.cache;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.StorageRoot;

public class LocationItem {
	StorageRoot volume;
	String path;
	String label;
	String summary;

	public LocationItem(StorageLocation resolver,
			int volume, String name, String path, String state, long availableSpace) {
		// The root is built from the location and index through StorageRoot.of, and the state
		// string is kept as the summary.
		this.volume = StorageRoot.of(resolver, volume);
		this.path = path;
		this.label = name;
		this.summary = state;
	}

	public String getLabel() {
		return label;
	}

	public String getSummary() {
		return summary;
	}

	public StorageRoot getVolume() {
		return volume;
	}

	public String getPath() {
		return path;
	}
}
