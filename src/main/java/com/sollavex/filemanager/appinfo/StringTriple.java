/*
 * Holds three public, mutable strings and has no behaviour of its own.
 */
package com.sollavex.filemanager.appinfo;

public class StringTriple {
	public String first;
	public String second;
	public String third;
}
