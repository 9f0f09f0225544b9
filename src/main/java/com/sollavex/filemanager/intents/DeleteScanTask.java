/*
 * Runs in the background to count the directories, files and bytes under each delete target.
 * Running totals across all targets live in the fields, and a Stats per target is kept in results
 * under the target's key. The host is acquired in onPreExecute and released in onPostExecute or
 * onCancelled. Progress goes to the callback at most every 100 ms, and onDone receives the totals
 * and the per-target map. When some targets no longer exist, a crash report states roughly what
 * share were missing.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PlainException;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DeleteScanTask extends BackgroundTask<Void, Void, Void> {
	
	public interface ProgressCallback {
		void onProgress(int dirs, int files, long totalBytes);
		void onDone(int dirs, int files, long totalBytes, Map<String, Stats> dirStats);
	}
	
	public static class Stats {
		public int dirCount;
		public int fileCount;
		public long byteCount;
	}
	
	FileStorage host;
	/**
	 * Starts at 0, so the first reportProgress call always publishes.
	 */
	private long lastUpdate;
	private int dirCount;
	private int fileCount;
	private long byteCount;
	private ProgressCallback callback;
	private Map<String, Stats> results = new HashMap<String, Stats>();
	private boolean skipHidden;
	private List<FileObject> targets;
	
	public DeleteScanTask(FileStorage host, List<FileObject> targetList, boolean skipHidden, ProgressCallback callback) {
		super(TaskPriority.NORMAL);
		this.host = host;
		this.callback = callback;
		this.targets = targetList;
		this.skipHidden = skipHidden;
	}
	
	private void reportProgress() {
		long now = System.currentTimeMillis();
		// at most every 100ms
		if ((now - lastUpdate) > 100) {
			lastUpdate = now;
			publishProgress();
		}
	}
	
	/**
	 * Depth-first walk with an explicit stack, so deep trees don't grow the call stack.
	 * Cancellation is checked for every popped item and surfaces as PlainException, which
	 * doInBackground catches.
	 */
	private void scanTree(FileObject root, Stats stats) throws PlainException {
		Stack<FileObject> stack = new Stack<FileObject>();
		stack.push(root);
		
		while(!stack.isEmpty()) {
			FileObject f = stack.pop();
			if (isCancelled()) {
				throw new PlainException();
			}
			if (f.isDirectory()) {
				dirCount++;
				stats.dirCount ++;
				reportProgress();
				List<FileObject> children;
				try {
					// A directory that can't be listed is still counted, but its contents are
					// skipped.
					children = host.listFiles(f);
				} catch (FileSystemException e) {
					e.printStackTrace();
					continue;
				}
				for (FileObject child: children) {
					// With skipHidden, recycle-bin entries and everything beneath them are left
					// out of the counts.
					if (skipHidden && RecycleBinFileSystem.isRecycleBinEntry(child)) {
						// skip
						continue;
					}
					stack.push(child);
				}
			} else {
				long length = f.getSize();
				fileCount++;
				stats.fileCount++;
				byteCount += length;
				stats.byteCount += length;
				reportProgress();
			}
		}
		
	}
	
	@Override
	protected void onPreExecute() {
		host.acquire();
	}
	
	@Override
	protected void onCancelled() {
		host.release();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			int killedTarget = 0;
			FileObject target;
			for (Iterator<FileObject> ix = targets.iterator(); ix.hasNext();) {
				target = ix.next();
				// A missing target is still scanned; it is only tallied for the report below.
				if (!target.exists()) {
					killedTarget++;
				}
				Stats s = new Stats();
				scanTree(target, s);
				// Two targets with the same key leave only the later Stats in the map.
				results.put(target.getKey(), s);
			}
			// Unthrottled final publish so the last totals reach onProgress.
			publishProgress();
			if (killedTarget > 0) {
				String rootName = host.getRoot().getKey();
				String targetDesc;
				// Example with 10 targets: 6 missing gives 6 > 5, so "over 50%"; 3 missing gives 3
				// > 2, so "over 20%"; 2 missing gives "under 20%".
				if (killedTarget == targets.size()) {
					targetDesc = rootName + ",100%";
				} else if (killedTarget > targets.size()/2) {
					targetDesc = rootName + ",over 50%";
				} else if (killedTarget > targets.size()/5) {
					targetDesc = rootName + ",over 20%";
				} else {
					targetDesc = rootName + ",under 20%";
				}
				
				ErrorReport reporter = CrashReporter.getInstance();
				reporter.reset();
				reporter.setCategory("DELETE SOURCE NOT EXIST?");
				reporter.setMessage(targetDesc);
				reporter.send();
			}
		} catch (PlainException e) {
			// canceled 
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// The host is released before the callback sees the final numbers.
		host.release();
		// done
		callback.onDone(dirCount, fileCount, byteCount, results);
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		callback.onProgress(dirCount, fileCount, byteCount);
	}
	
}
