/*
 * Mutable holder pairing a name with a size; both fields are public and unchecked.
 */
package com.sollavex.filemanager.intents;

public class NamedSize {
	public String name;
	public long size;
	
	public NamedSize(String name, long size) {
		this.name = name;
		this.size = size;
	}
}
