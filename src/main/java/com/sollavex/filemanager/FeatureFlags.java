/*
 * Exposes one feature switch, hard-wired so isEnabled always returns false.
 */
package com.sollavex.filemanager;

public class FeatureFlags {

    public static boolean isEnabled() { return false; }
}
