package com.sollavex.filemanager.intents;

import android.net.Uri;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import d.j.a.d.l3;
import d.j.a.d.u;

public class CloudFileInfo extends FileObject {
	private String path;
	private u cloudItem;

	
	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	/**
	 * Path-only entry with no item. exists() returns false here, and id and hash fall back to the
	 * path.
	 */
	public CloudFileInfo(CloudContext context, String path) {
		super(context);
		this.cloudItem = null;
		this.path = path;
	}

	/**
	 * The item must not be null. Its fields are read at once to derive the full path.
	 */
	public CloudFileInfo(CloudContext context,  u item) {
		super(context);
		
		this.cloudItem = item;
		
		// With no parent reference, an item whose d is "root" becomes "/". Any other such item is
		// placed directly under the root.
		if ((cloudItem.e == null || cloudItem.e.c == null) && cloudItem.d.equals("root")) {
			path = "/";
		}
		else if(cloudItem.e == null || cloudItem.e.c == null) {
			path = "/" + cloudItem.d;
		}
		else if (cloudItem.e != null && cloudItem.e.c != null
				&& cloudItem.e.c.startsWith("/drive/root:")) {
			
			// The "/drive/root:" prefix is dropped and the rest is URL-decoded. For example,
			// "/drive/root:/My%20Docs" with d "a.txt" gives "/My Docs/a.txt".
			path = Uri.decode(cloudItem.e.c.substring("/drive/root:".length())) + "/" + cloudItem.d;
		} else if (cloudItem.e != null && cloudItem.e.c != null
				&& cloudItem.e.c.startsWith("/drives")) {
			// The part before the first ':' names a drive and is resolved by the context. The part
			// after it is appended unchanged.
			int location = cloudItem.e.c.indexOf(":");
			String tmp = context.resolveDrivePath(cloudItem.e.c.substring(0, location)) + cloudItem.e.c.substring(location + 1);
			path = tmp + "/" + cloudItem.d;
		} else {
			// Here e.c is known to be non-null, since the null cases were handled above. The
			// report is silent and the item falls back to the root.
			ErrorReport report = CrashReporter.newReport();
			report.setSilent();
			report.setMessage("OneDrive Invalid parent path");
			report.setDetail(cloudItem.e.c);
			report.send();
			path = "/" + cloudItem.d;
		}
	}
	
	private boolean hasSharedLink() {
		return cloudItem != null && cloudItem.l != null
				&& cloudItem.l.c() != null && !cloudItem.l.c().isEmpty() && ((l3) cloudItem.l.c().get(0)).c != null
				&& ((l3) cloudItem.l.c().get(0)).c.a != null;
	}

	public String getSharedLinkUrl() {
		if (hasSharedLink()) {
			return ((l3) cloudItem.l.c().get(0)).c.a;
		} else {
			return null;
		}
	}

	@Override
	public String getDisplayPath() {
		// Returns the parent folder, not the item's own path.
		return PathUtils.getParentPath(path);
	}

	@Override
	public int compareTo(FileObject filename) {
		try {
			CloudFileInfo lfilename = (CloudFileInfo) filename;
			// Ordered by b, the same value getId returns. Any non-cloud object sorts before this
			// one.
			return cloudItem.b.compareTo(lfilename.cloudItem.b);
		} catch (ClassCastException e) {
			return -1;
		}
	}

	public u getCloudItem() {
		return cloudItem;
	}


	@Override
	public String getName() {
		if (cloudItem != null) {
			return cloudItem.d;
		} else {
			return PathUtils.getFileName(path);
		}
	}

	@Override
	public String getFullPath() {
		return path;
	}

	@Override
	public boolean isDirectory() {
		if (cloudItem == null) {
			return false;
		}
		// h or k marks a folder even when g is also set, so this check must come before the g
		// check.
		if (cloudItem.h != null || cloudItem.k != null) {
			return true;
		}
		if (cloudItem.g != null) {
			return false;
		}
		if (cloudItem.i != null && (cloudItem.i.a != null || cloudItem.i.d != null)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasDetails() {
		return cloudItem.i != null;
	}

	@Override
	public long getSize() {
		if (cloudItem == null) {
			return 0;
		}
		
		if (cloudItem.j == null) {
			// A missing size is reported, not silently, and counted as 0.
			ErrorReport report = CrashReporter.newReport();
			report.setMessage("OneDriveFileInfo size == null");
			String isRaw = "";
			if (cloudItem.e() != null) {
				isRaw = cloudItem.e().toString();
			}
			report.setDetail("DIR:"+ isDirectory() + ":EXIST:" + isReadable() + ":RAW:" + isRaw);
			report.send();
			return 0;
		}

		return cloudItem.j.longValue();
	}


	@Override
	public int hashCode() {
		if (cloudItem == null) {
			return path.hashCode();
		}
		else {
			return cloudItem.hashCode();
		}
	}
	
	

	@Override
	public long getLastModified() {
		if (cloudItem != null && cloudItem.c != null) {
			return cloudItem.c.getTime().getTime();
		} else {
			return -1;
		}
	}

	@Override
	public int getPermission(boolean checkParent) {
		if (cloudItem == null) {
			// -2 means no permission information is available.
			return -2;
		}
		else if (cloudItem.h != null){
			return cloudItem.h.b;
		}
		else if (cloudItem.i != null && cloudItem.i.a != null) {
			return cloudItem.i.a.b;
		}
		return -2;
	}

	@Override
	public String getOwner() {
		// Stays empty when there is no g. resolveOwner is used only when g exists but its a is
		// null.
		String owner = "";
		
		if (cloudItem != null && cloudItem.g != null) {
			owner = cloudItem.g.a;
		}

		if (owner == null) {
			return FileUtils.resolveOwner(this, "");
		} else {
			return owner;
		}
	}

	@Override
	public boolean exists() {
		return cloudItem != null;
	}

	@Override
	public boolean isReadable() {
		return cloudItem != null && cloudItem.f == null;
	}


	@Override
	public String getId() {
		if (cloudItem != null) {
			return cloudItem.b;
		}
		else {
			return path;
		}
	}

}
