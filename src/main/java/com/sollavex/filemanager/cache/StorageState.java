/*
 * Three availability states for a storage device.
 */
package com.sollavex.filemanager.cache;

public enum StorageState {
	NO_DEVICE,
	AVAILABLE,
	NOT_AVAILABLE
}
