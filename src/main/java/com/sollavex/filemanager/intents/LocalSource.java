/*
 * Lists and deletes local files, with a special listing at a storage root. At the root it lists
 * every entry of the loaded Analysis result without checking that the file still exists. A null
 * entry list there throws GeneralException. Below the root, and for the deletion itself, it defers
 * to LocalFileHelper. After a delete it removes the matching entry from a loaded analysis but
 * leaves the analysis size as it was.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.Analysis.AnalysisEntry;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.GeneralException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSource extends LocalFileHelper {
	
	@Override
	public List<FileObject> listFiles(FileObject request) throws FileSystemException {
		if (PathUtils.isRootFile(request)) {
			Analysis analysis = Analysis.forFile(request);
			if (!analysis.isLoaded()) {
				analysis.load();
			}
			// The live entry list is iterated directly, not a copy.
			List<AnalysisEntry> waitList = analysis.getEntries();
			if (waitList == null) {
				throw new GeneralException();
			}
			List<FileObject> files = new ArrayList<FileObject>();
			for (AnalysisEntry entry : waitList) {
				String path = analysis.resolvePath(entry.getPath());
				
				// Goes through getFile, so these entries carry a null storage root.
				files.add(getFile(path));
			}
			return files;
		} else {
			// listing native files
			return super.listFiles(request);
		}
	}
	
	@Override
	public String getCacheKey(FileObject key) {
		if (key == null) {
			return null;
		} else {
			return FileUtils.toStoragePath(key);
		}
	}
	
	@Override
	public FileObject getFile(String absolutePath) {
		return new LocalFileInfo(this, new File(absolutePath), null);
	}
	
	@Override
	public void deleteFile(FileObject file) throws FileSystemException {
		// let super handles it
		super.deleteFile(file);
		
		// delete from analysis
		Analysis analysis = Analysis.getInstance(getRoot());
		// If the analysis isn't loaded, nothing beyond the file deletion happens; otherwise only
		// the first entry with an equal resolved path is removed.
		if (analysis.isLoaded()) {
			List<AnalysisEntry> waitList = analysis.getEntries();
			for (int i=0;i<waitList.size();i++) {
				AnalysisEntry entry = waitList.get(i);
				String path = analysis.resolvePath(entry.getPath());
				if (path.equals(file.getAbsolutePath())) {
					// found, delete
					waitList.remove(i);
					return;
				}
			};
		}
	}
	
}
