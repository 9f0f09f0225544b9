/*
 * Creates a LibraryFile for a local File, passing null as its third argument.
 */
package com.sollavex.filemanager.intents;

import java.io.File;

public class LocalFile extends LibraryFile {

	public LocalFile (LibraryFileHelper f, File file, StorageRoot root) {
		super(f, file, null, root);
	}
}
