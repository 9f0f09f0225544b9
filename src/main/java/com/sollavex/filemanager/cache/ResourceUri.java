/*
 * Parses and builds location URIs in which the scheme selects a StorageLocation by its key, the
 * host is the integer volume index and the path is the file path within that root.
 */
package com.sollavex.filemanager.cache;

import android.net.Uri;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageRoot;

public class ResourceUri {
	StorageRoot volume;
	String path;

	public ResourceUri(StorageRoot volume, String path) {
		this.volume = volume;
		this.path = path;
	}

	/**
	 * Throws IllegalArgumentException when the scheme matches no StorageLocation or the host is
	 * not an integer; a missing host also fails, since Integer.parseInt(null) throws
	 * NumberFormatException.
	 */
	public static ResourceUri parse(Uri uri) {
		StorageLocation resolver = StorageLocation.findByKey(uri.getScheme());
		if (resolver == null) {
			throw new IllegalArgumentException("Not valid uri : " + uri);
		}
		try {
			int volume = Integer.parseInt(uri.getHost());
			String path = uri.getPath();
			return new ResourceUri(StorageRoot.of(resolver, volume), path);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not valid uri : " + uri);
		}
	}

    /**
     * Runs the same checks as parse but returns false instead of throwing, so a caller can test a
     * URI before parsing it.
     */
    public static boolean isValid(Uri uri) {
    	StorageLocation resolver = StorageLocation.findByKey(uri.getScheme());
    	if (resolver == null) {
    		return false;
    	}
    	try {
			Integer.parseInt(uri.getHost());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
    }

    public static boolean matchesResolver(Uri uri, StorageLocation resolver) {
    	return matchesScheme(uri.getScheme(), resolver);
    }

    /**
     * resolver must be non-null; a null scheme gives false.
     */
    public static boolean matchesScheme(String scheme, StorageLocation resolver) {
    	return resolver.getKey().equals(scheme);
    }

	public StorageLocation getResolver() {
		return volume.getLocation();
	}

	public int getIndex() {
		return volume.getIndex();
	}

	public StorageRoot getVolume() {
		return volume;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// Builds the URI string back from the root and path through FileUtils.toLocationUri.
		return FileUtils.toLocationUri(volume, path);
	}

}
