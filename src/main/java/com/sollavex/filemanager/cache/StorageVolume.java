/*
 * Describes one storage volume by type, name, path, UUID, label and removability, with static
 * checks on a volume type.
 */
package com.sollavex.filemanager.cache;

public class StorageVolume {
	public String uuid;
	public String name;
	public String path;
	public String label;
	public StorageType type;
	public boolean removable;

	/**
	 * Parameter order differs from field order; uuid comes fourth, after path.
	 */
	public StorageVolume(StorageType type, String name, String path, String uuid, String label, boolean removable) {
		this.type = type;
		this.name = name;
        this.path = path;
        this.uuid = uuid;
        this.label = label;
        this.removable = removable;
	}
	public enum StorageType {
		PRIMARY,
		SDCARD,
		USB,
		SDCARD_DOCUMENT,
		ODD,
		CHROMEOS,
		IGNORE,
		UNKNOWN_STORAGE,
		UNKNOWN

	}

	/**
	 * Only SDCARD and UNKNOWN are rejected, so IGNORE, UNKNOWN_STORAGE and SDCARD_DOCUMENT all
	 * count as usable.
	 */
	public static boolean isUsable(StorageType type) {
		return type != StorageType.SDCARD && type != StorageType.UNKNOWN;
	}

	public static boolean isSdCard(StorageType type) {
		return type == StorageType.SDCARD;
	}

	public static boolean isUsb(StorageType type) {
		return type == StorageType.USB;
	}
}
