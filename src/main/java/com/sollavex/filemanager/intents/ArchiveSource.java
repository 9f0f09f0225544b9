/*
 * Lists and deletes local files, with a special listing at a storage root. At the root it builds
 * the listing from the entries of an Analysis result instead of the directory, keeping only
 * entries whose file still exists; below the root it defers to LocalFileHelper. Deletion also goes
 * to LocalFileHelper first. If the root's analysis is loaded, the matching entry is then dropped
 * and the analysis size adjusted.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.Analysis.AnalysisEntry;
import com.sollavex.filemanager.error.FileSystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveSource extends LocalFileHelper {
	
	@Override
	public List<FileObject> listFiles(FileObject file) throws FileSystemException {
		// At a root the analysis is loaded on demand, so the first listing may pay the cost of
		// loading it.
		if (PathUtils.isRootFile(file)) {
			Analysis analysis = Analysis.forFile(file);
			if (!analysis.isLoaded()) {
				analysis.load();
			}
			
			// Iterates over a copy, so a removal from the list returned by getEntries, such as the
			// one in deleteFile, does not disturb this loop.
			List<AnalysisEntry> entries = new ArrayList<AnalysisEntry>(analysis.getEntries());
			
			List<FileObject> files = new ArrayList<FileObject>();

			StorageRoot storageRoot = analysis.getRoot();

			for (AnalysisEntry e: entries) {
				String absolutePath = analysis.resolvePath(e.getPath());

				FileObject info = new LocalFileInfo(this, new File(absolutePath), storageRoot);
				// Entries whose file has since disappeared are dropped, so the result can be
				// shorter than the entry list.
				if (info.exists()) {
					files.add(info);
				}
			}

			return files;
		} else {
			// listing native files
			return super.listFiles(file);
		}
	}
	
	@Override
	public String getCacheKey(FileObject file) {
		if (file == null) {
			return null;
		} else {
			return FileUtils.toStoragePath(file);
		}
	}
	
	@Override
	public void deleteFile(FileObject file) throws FileSystemException {
		// Size is read before deletion, while the file is still there to report it.
		long size = file.getSize();
		
		// let super handles it
		super.deleteFile(file);
		
		// delete from analysis
		Analysis analysis = Analysis.getInstance(getRoot());
		if (analysis.isLoaded()) {
			List<AnalysisEntry> entries = analysis.getEntries();

			// Linear scan comparing resolved paths; only the first match is removed, then the
			// method returns.
			for (int i=0;i<entries.size();i++) {
				AnalysisEntry entry = entries.get(i);
				String path = analysis.resolvePath(entry.getPath());
				if (path.equals(file.getAbsolutePath())) {
					// found, delete
					entries.remove(i);
					
					analysis.adjustSize(size);
					
					return;
				}
			}
		}
	}

}
