/*
 * Subclass of DocumentTreeFileSystem that adds nothing, so it behaves the same under a different
 * type name.
 */
package com.sollavex.filemanager.intents;

public class SimpleItem extends DocumentTreeFileSystem {
}
