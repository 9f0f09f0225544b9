package com.sollavex.filemanager.intents;

import android.net.Uri;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.Permission;

public class CloudFileInfo extends FileObject {
	private String path;
	private Item cloudItem;

	
	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean canWrite() {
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
	public CloudFileInfo(CloudContext context,  Item item) {
		super(context);
		
		this.cloudItem = item;
		
		// With no parent reference, an item whose name is "root" becomes "/". Any other such item is
		// placed directly under the root.
		if ((cloudItem.parentReference == null || cloudItem.parentReference.path == null) && cloudItem.name.equals("root")) {
			path = "/";
		}
		else if(cloudItem.parentReference == null || cloudItem.parentReference.path == null) {
			path = "/" + cloudItem.name;
		}
		else if (cloudItem.parentReference != null && cloudItem.parentReference.path != null
				&& cloudItem.parentReference.path.startsWith("/drive/root:")) {
			
			// The "/drive/root:" prefix is dropped and the rest is URL-decoded. For example,
			// "/drive/root:/My%20Docs" with name "a.txt" gives "/My Docs/a.txt".
			path = Uri.decode(cloudItem.parentReference.path.substring("/drive/root:".length())) + "/" + cloudItem.name;
		} else if (cloudItem.parentReference != null && cloudItem.parentReference.path != null
				&& cloudItem.parentReference.path.startsWith("/drives")) {
			// The part before the first ':' names a drive and is resolved by the context. The part
			// after it is appended unchanged.
			int location = cloudItem.parentReference.path.indexOf(":");
			String tmp = context.resolveDrivePath(cloudItem.parentReference.path.substring(0, location)) + cloudItem.parentReference.path.substring(location + 1);
			path = tmp + "/" + cloudItem.name;
		} else {
			// Here the parent path is known to be non-null, since the null cases were handled above. The
			// report is silent and the item falls back to the root.
			ErrorReport report = CrashReporter.newReport();
			report.setSilent();
			report.setMessage("OneDrive Invalid parent path");
			report.setDetail(cloudItem.parentReference.path);
			report.send();
			path = "/" + cloudItem.name;
		}
	}
	
	private boolean hasSharedLink() {
		return cloudItem != null && cloudItem.permissions != null
				&& cloudItem.permissions.getCurrentPage() != null && !cloudItem.permissions.getCurrentPage().isEmpty() && ((Permission) cloudItem.permissions.getCurrentPage().get(0)).link != null
				&& ((Permission) cloudItem.permissions.getCurrentPage().get(0)).link.webUrl != null;
	}

	public String getSharedLinkUrl() {
		if (hasSharedLink()) {
			return ((Permission) cloudItem.permissions.getCurrentPage().get(0)).link.webUrl;
		} else {
			return null;
		}
	}

	@Override
	public String getParentPath() {
		// Returns the parent folder, not the item's own path.
		return PathUtils.getParentPath(path);
	}

	@Override
	public int compareTo(FileObject filename) {
		try {
			CloudFileInfo lfilename = (CloudFileInfo) filename;
			// Ordered by id, the same value getId returns (the path for a path-only entry). Any
			// non-cloud object sorts before this one.
			return getId().compareTo(lfilename.getId());
		} catch (ClassCastException e) {
			return -1;
		}
	}

	public Item getCloudItem() {
		return cloudItem;
	}


	@Override
	public String getName() {
		if (cloudItem != null) {
			return cloudItem.name;
		} else {
			return PathUtils.getFileName(path);
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isDirectory() {
		if (cloudItem == null) {
			return false;
		}
		// A folder or package facet marks a folder even when a file facet is also set, so this check must come before the file
		// check.
		if (cloudItem.folder != null || cloudItem.packageFacet != null) {
			return true;
		}
		if (cloudItem.file != null) {
			return false;
		}
		if (cloudItem.remoteItem != null && (cloudItem.remoteItem.folder != null || cloudItem.remoteItem.packageFacet != null)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSymbolicLink() {
		return cloudItem != null && cloudItem.remoteItem != null;
	}

	@Override
	public long getSize() {
		if (cloudItem == null) {
			return 0;
		}
		
		if (cloudItem.size == null) {
			// A missing size is reported, not silently, and counted as 0.
			ErrorReport report = CrashReporter.newReport();
			report.setMessage("OneDriveFileInfo size == null");
			String isRaw = "";
			if (cloudItem.getRawObject() != null) {
				isRaw = cloudItem.getRawObject().toString();
			}
			report.setDetail("DIR:"+ isDirectory() + ":EXIST:" + exists() + ":RAW:" + isRaw);
			report.send();
			return 0;
		}

		return cloudItem.size.longValue();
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
		if (cloudItem != null && cloudItem.lastModifiedDateTime != null) {
			return cloudItem.lastModifiedDateTime.getTime().getTime();
		} else {
			return -1;
		}
	}

	@Override
	public int countChildren(boolean checkParent) {
		if (cloudItem == null) {
			// -2 means no permission information is available.
			return -2;
		}
		else if (cloudItem.folder != null){
			return cloudItem.folder.childCount;
		}
		else if (cloudItem.remoteItem != null && cloudItem.remoteItem.folder != null) {
			return cloudItem.remoteItem.folder.childCount;
		}
		return -2;
	}

	@Override
	public String getMimeType() {
		// Stays empty when there is no file facet. resolveMime is used only when the file facet exists but its MIME type is
		// null.
		String owner = "";
		
		if (cloudItem != null && cloudItem.file != null) {
			owner = cloudItem.file.mimeType;
		}

		if (owner == null) {
			return FileUtils.resolveMime(this, "");
		} else {
			return owner;
		}
	}

	@Override
	public boolean canRead() {
		return cloudItem != null;
	}

	@Override
	public boolean exists() {
		return cloudItem != null && cloudItem.deleted == null;
	}


	@Override
	public String getId() {
		if (cloudItem != null) {
			return cloudItem.id;
		}
		else {
			return path;
		}
	}

}
