/*
 * A subclass of DocumentTreeFileSystem that adds nothing and inherits all its behaviour.
 */
package com.sollavex.filemanager.intents;

public class ExtraFileItem extends DocumentTreeFileSystem {
}
