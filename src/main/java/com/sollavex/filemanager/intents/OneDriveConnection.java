/*
 * Declares a OneDrive connection type that adds nothing to DocumentTreeFileSystem and inherits all
 * of its behavior.
 */
package com.sollavex.filemanager.intents;

public class OneDriveConnection extends DocumentTreeFileSystem {

}
