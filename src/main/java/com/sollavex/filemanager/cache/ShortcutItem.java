/*
 * Describes a shortcut with a type, key, title, subtitle, target component and enabled flag, and
 * converts it to and from one colon-separated line "type:key:title:subtitle:component:enabled".
 * parse is the inverse of serialize and throws IllegalArgumentException when the text does not
 * split into exactly six fields or when its first field names no known ShortcutType.
 */
package com.sollavex.filemanager.cache;

import android.content.ComponentName;

public class ShortcutItem {

	public ShortcutType type;
	public String key;
	public String title;
	public String subtitle;
	public ComponentName component;
	public boolean enabled;
	
	
	public static ShortcutItem create(ShortcutType type, String key, String title, String subtitle, 
			ComponentName comp, boolean enabled) {
		ShortcutItem item = new ShortcutItem();
		item.type = type;
		item.key = key;
		item.title = title;
		item.subtitle = subtitle;
		item.component = comp;
		item.enabled = enabled;
		return item;
	}
	
	
	public static ShortcutItem parse(String data) {
		String[] split = data.split(":");
		if (split.length != 6) {
			throw new IllegalArgumentException();
		}
		ShortcutItem item = new ShortcutItem();
		// The first field must equal a ShortcutType value string such as "general" or "playvideo";
		// anything else gives null and the exception below.
		item.type = ShortcutType.fromValue(split[0]);
		if (item.type == null) {
			throw new IllegalArgumentException();
		}
		item.key = split[1];
		item.title = split[2];
		item.subtitle = split[3];
		item.component = ComponentName.unflattenFromString(split[4]);
		// Boolean.valueOf yields true only for "true" in any letter case; any other text means
		// disabled.
		item.enabled = Boolean.valueOf(split[5]);
		return item;
	}
	
	public String serialize() {
		StringBuilder builder = new StringBuilder();
		builder.append(type.getValue()).append(":")
			.append(key).append(":")
			.append(title).append(":")
			.append(subtitle).append(":")
			.append(component.flattenToString()).append(":")
			.append(enabled);
		return builder.toString();
	}
	
	public static enum ShortcutType {
		
		GENERAL("general"),
		PLAY_VIDEO_IN_IMAGE_VIEWER("playvideo");
		
		private String value;
		
		ShortcutType(String value) {
			this.value = value;
		}
		
		/**
		 * Scans every constant and compares its stored value string; returns null rather than
		 * throwing when nothing matches.
		 */
		public static ShortcutType fromValue(String value) {
			for (ShortcutType item : ShortcutType.values()) {
				if (item.value.equals(value)) {
					return item;
				}
			}
			return null;
		}
		
		public String getValue() {
			return value;
		}
	}
}
