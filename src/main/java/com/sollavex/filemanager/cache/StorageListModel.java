/*
 * Tracks the storage roots and content categories shown in a storage list, holding each root's
 * enabled state, count, size, usage ratio and display texts. initialize seeds a state for every
 * built-in category plus any SD card, USB and document locations that LocalManager reports, then
 * copies the map's keys into orderedItems, which backs getItem, getItemCount, indexOfItem and
 * isEnabledAt. Whenever a root gains a new state, orderedItems is rebuilt from the map's keys, so
 * positions follow HashMap iteration order, not the order roots were added. getStorageRoots builds
 * a separate display list on each call, while refreshFlags and updateState adjust the stored
 * states.
 */
package com.sollavex.filemanager.cache;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageListModel {
	
	/**
	 * Snapshot of the keys of states; the position-based accessors index into this list, and it
	 * changes only when it is rebuilt.
	 */
	private List<StorageRoot> orderedItems;
	/** The key is the identifier of the storage root (i.e. category name + index)*/
	private Map<StorageRoot, StorageState> states;
	/**
	 * Per-category total and free byte counts recorded by putUsage.
	 */
	private Map<StorageLocation, UsageStats> usageByCategory;
	
	/**
	 * Read by refreshFlags to enable or disable the CAMERA and SYSTEM roots; getStorageRoots
	 * resets the camera flag to false.
	 */
	private boolean cameraFlag;
	private boolean systemFlag;

	
	public StorageListModel(Context context) {
		initialize();
	}
	
	private void addAdditionalStorage(List<StorageRoot> items) {
		List<StorageRoot> v = LocalManager.getInstance().getAvailableDocumentLocations();
		if (v != null) {
			items.addAll(v);
			addMissingStates(v);
		}
	}

	/**
	 * Only roots without a state get one, always enabled, and existing states keep their labels
	 * and counts. The ordering is rebuilt only when at least one state was added, so two already
	 * known SD cards cause no rebuild.
	 */
	private void addMissingStates(List<StorageRoot> items) {
		boolean refresh = false;
		for (StorageRoot root : items) {
			StorageState state = states.get(root);
			if (state == null) {
				refresh = true;
				putState(root.getLocation(), root.getIndex(), StorageState.STATE_ENABLED);
			}
		}
		if (refresh) {
			orderedItems = new ArrayList<StorageRoot>(states.keySet());
		}
	}
	
	private void putState(StorageLocation category, int index, int enabled) {
		StorageRoot root = StorageRoot.of(category, index);
		states.put(root, new StorageState(enabled));
	}
	
	/**
	 * Add this category to the items.
	 */
	private void addStorage(List<StorageRoot> items, StorageLocation category, int viewType) {
		// The third argument becomes the root's index, so every built-in category added here has
		// index 0.
		StorageRoot root = StorageRoot.of(category, viewType);
		items.add(root);
	}
	
	private boolean addSdCards(List<StorageRoot> items) {
		// With multiple SD cards turned off in settings nothing is added and false is returned,
		// which also skips the default-card handling in getStorageRoots.
		if (!AppSettings.isMultiSdCardEnabled()) {
			return false;
		}
		List<StorageRoot> items2 = LocalManager.getInstance().getAvailableSdCardLocations();
		if (items2 != null) {
			items.addAll(items2);
			addMissingStates(items2);
			return true;
		}
		return false;
	}
	
	private void addExtraStorage(List<StorageRoot> items) {
		List<StorageRoot> items2 = LocalManager.getInstance().getAvailableUsbLocations();
		if (items2 != null) {
			items.addAll(items2);
			addMissingStates(items2);
		}
	}
	
	/**
	 * Determine the enabled states of all the storage items
	 */
	public synchronized void refreshFlags() {
		for (StorageRoot root : states.keySet()) {
			StorageLocation category = root.getLocation();
			
			// Removable devices follow their current mount state, CAMERA and SYSTEM follow their
			// flags, and every other root keeps the state it had.
			if (StorageLocation.isRemovableDevice(category)) {
				StorageState state = states.get(root);
				if (StorageLocation.isMounted(root, false)) {
					state.state = StorageState.STATE_ENABLED;
				} else {
					state.state = StorageState.STATE_DISABLED;
				}
			} else if (category == StorageLocation.CAMERA) {
				StorageState state = states.get(root);
				if (cameraFlag) {
					state.state = StorageState.STATE_ENABLED;
				} else {
					state.state = StorageState.STATE_DISABLED;
				}
			} else if (category == StorageLocation.SYSTEM) {
				StorageState state = states.get(root);
				if (systemFlag) {
					state.state = StorageState.STATE_ENABLED;
				} else {
					state.state = StorageState.STATE_DISABLED;
				}
			}
		}
	}
	
	public List<StorageRoot> getStorageRoots() {
		// Built fresh on every call and apart from orderedItems, though any new SD card, USB or
		// document roots found along the way also get states and reorder orderedItems.
		List<StorageRoot> items = new ArrayList<StorageRoot>();
		
		// add internal storage
		addStorage(items, StorageLocation.MAINSTORAGE, 0);
		
		// add sdcard unless only the primary storage is used
		if (LocalManager.getInstance().isSdCardAvailable()) {
			addStorage(items, StorageLocation.SDCARD, 0);
		} else if (!LocalManager.getInstance().isPrimaryOnly()) {
			if (LocalManager.getInstance().canUseExternal()) {
				addStorage(items, StorageLocation.SDCARD, 0);
			} else {
				addStorage(items, StorageLocation.SDCARD, 0);
			}
		}
		
		// When extra SD cards were listed but no secondary storage is available, the default SD
		// card root is either dropped, per the setting, or kept with a debug log.
		if (addSdCards(items)) {
			if (!LocalManager.getInstance().isSdCardAvailable()) {
				if (AppSettings.hideDefaultSdCard()) {
					// List.remove(Object) drops only the first equal entry and does nothing if
					// there is none.
					items.remove(StorageRoot.sdCard);
				} else {
					Logger2.d("MULTI SDCARD USED WHEN SECONDARY STORAGE NOT AVAILABLE");
				}
			}
		}
		addExtraStorage(items);
		addAdditionalStorage(items);
		
		// add download
		addStorage(items, StorageLocation.DOWNLOAD, 0);
		
		// camera is not listed
		cameraFlag = false;
		
		// add categories
		addStorage(items, StorageLocation.IMAGE, 0);
		addStorage(items, StorageLocation.AUDIO, 0);
		addStorage(items, StorageLocation.VIDEO, 0);
		addStorage(items, StorageLocation.DOCUMENT, 0);
		
		// add apps
		addStorage(items, StorageLocation.APP, 0);
		
		addStorage(items, StorageLocation.NEW_FILES, 0);
		
		// cloud, remote and the FTP server
		addStorage(items, StorageLocation.CLOUD, 0);
		addStorage(items, StorageLocation.REMOTE, 0);
		addStorage(items, StorageLocation.SERVER, 0);
		
		if (AppSession.isAdminMode()) {
			addStorage(items, StorageLocation.DEBUG, 0);
		}
		
		return items;
	}
	
	public int indexOfItem(StorageRoot root) {
		// Returns -1 when the root has no state in the map.
		return orderedItems.indexOf(root);
	}
	
	public int getItemCount() {
		return orderedItems.size();
	}
	
	public StorageRoot getItem(int i) {
		return orderedItems.get(i);
	}
	
	public List<StorageRoot> getCategoryRoots() {
		List<StorageRoot> items = new ArrayList<StorageRoot>();
		
		addStorage(items, StorageLocation.MAINSTORAGE, 0);
		addStorage(items, StorageLocation.USBSTORAGE, 0);
		addStorage(items, StorageLocation.DOWNLOAD, 0);
		addStorage(items, StorageLocation.IMAGE, 0);
		addStorage(items, StorageLocation.AUDIO, 0);
		addStorage(items, StorageLocation.VIDEO, 0);
		addStorage(items, StorageLocation.DOCUMENT, 0);
		
		if (AppSession.isAdminMode()) {
			addStorage(items, StorageLocation.DEBUG, 0);
		}

		return items;
	}
	
	public float getUsageRatio(StorageRoot root) {
		// Falls back to 0 both for an unknown root and for one with no ratio set yet;
		// hasUsageRatio tells these apart from a real 0.
		StorageState state = states.get(root);
		if (state != null) {
			if (state.ratio != null) {
				return state.ratio;
			}
		}
		return 0f;
	}
	
	public boolean hasUsageRatio(StorageRoot root) {
		StorageState state = states.get(root);
		return (state != null && state.ratio != null);
	}
	
	/**
	 * Replaces both maps, so counts, labels and ratios set earlier by updateState are lost.
	 */
	public synchronized void initialize() {
		states = new HashMap<StorageRoot, StorageState>();
		usageByCategory = new HashMap<StorageLocation, UsageStats>();
		
		putState(StorageLocation.MAINSTORAGE, 0, StorageState.STATE_ENABLED);
		putState(StorageLocation.SDCARD, 0, StorageState.STATE_ENABLED);
		putState(StorageLocation.DOWNLOAD, 0, StorageState.STATE_ENABLED);
		putState(StorageLocation.SYSTEM, 0, StorageState.STATE_ENABLED);
		// Media categories, NEW_FILES and SERVER start disabled, and refreshFlags never changes
		// them; only onStorageAdded, which overwrites the state, enables them.
		putState(StorageLocation.IMAGE, 0, StorageState.STATE_DISABLED);
		putState(StorageLocation.AUDIO, 0, StorageState.STATE_DISABLED);
		putState(StorageLocation.VIDEO, 0, StorageState.STATE_DISABLED);
		putState(StorageLocation.DOCUMENT, 0, StorageState.STATE_DISABLED);
		putState(StorageLocation.APP, 0, StorageState.STATE_ENABLED);
		putState(StorageLocation.NEW_FILES, 0, StorageState.STATE_DISABLED);
		putState(StorageLocation.CLOUD, 0, StorageState.STATE_ENABLED);
		putState(StorageLocation.REMOTE, 0, StorageState.STATE_ENABLED);
		putState(StorageLocation.SERVER, 0, StorageState.STATE_DISABLED);
		if (AppSession.isAdminMode()) {
			putState(StorageLocation.DEBUG, 0, StorageState.STATE_DISABLED);
		}
		
		// get multiple sdcards
		List<StorageRoot> locations = LocalManager.getInstance().getAvailableSdCardLocations();
		if (locations != null) {
			addMissingStates(locations);
		}
		// get usb locations
		locations = LocalManager.getInstance().getAvailableUsbLocations();
		if (locations != null) {
			addMissingStates(locations);
		}
		// get document locations
		locations = LocalManager.getInstance().getAvailableDocumentLocations();
		if (locations != null) {
			addMissingStates(locations);
		}
		
		// add a special case for recycle bin
		putState(StorageLocation.RECYCLE_BIN_CARD, 0, StorageState.STATE_ENABLED);
		
		// Uses HashMap key order, so positions do not follow the order of the putState calls
		// above.
		this.orderedItems = new ArrayList<StorageRoot>(states.keySet());
	}
	
	public String getDisplayName(StorageRoot root, boolean getSummary) {
		StorageState state = states.get(root);
		String retVal = "";
		if (state != null) {
			if (getSummary) {
				if (state.summary != null) {
					retVal = state.summary;
				}
			} else {
				if (state.label != null) {
					retVal = state.label;
				}
			}
			
			if (state.count != null) {
				if (state.count > 0) {
					// A label "Images" with count 12 gives "Images (12)"; a zero or unset count
					// leaves the text as it is, and an unknown root gives "".
					retVal = String.format("%s (%d)", retVal, state.count);
				}
			}
		}
		return retVal;
	}
	
	public synchronized void onStorageAdded(StorageRoot root) {
		StorageLocation category = root.getLocation();
		// Overwrites any state this root already had with a new enabled one, dropping its count,
		// label and ratio; refreshFlags may then disable it again if it is a removable device that
		// is not mounted.
		putState(category, root.getIndex(), StorageState.STATE_ENABLED);
		orderedItems = new ArrayList<StorageRoot>(states.keySet());
		refreshFlags();
	}
	
	/**
	 * Updates the count, size, usage ratio and texts stored for this storage root
	 */
	public void updateState(StorageRoot root, int count, long size, float ratio, String label, String summary) {
		StorageState state = states.get(root);
		// Roots without a state are ignored, so this never creates entries; a new root needs
		// onStorageAdded or initialize first.
		if (state != null) {
			state.count = count;
			state.size = size;
			state.label = label;
			state.summary = summary;
			state.ratio = ratio;
		}
	}
	
	public void putUsage(StorageLocation category, long totalBytes, long freeBytes) {
		usageByCategory.put(category, new UsageStats(totalBytes, freeBytes));
	}
	
	public boolean isEnabledAt(int position) {
		StorageState state = states.get(getItem(position));
		// The position indexes orderedItems, so it must be below getItemCount.
		if (state.state == StorageState.STATE_ENABLED) {
			return true;
		}
		return false;
	}
	
	public static class UsageStats {
		
		UsageStats(long totalBytes, long freeBytes) {
		}
	}
	
	public static class StorageState {
		
		final static int STATE_DISABLED = 0;
		final static int STATE_ENABLED = 1;
		
		int state;
		/**
		 * These boxed fields stay null until updateState sets them, and getDisplayName and the
		 * ratio accessors treat null as not set.
		 */
		Long size;
		String label;
		String summary;
		Integer count;
		Float ratio;
		
		StorageState(int state) {
			this.state = state;
		}
	}
}
