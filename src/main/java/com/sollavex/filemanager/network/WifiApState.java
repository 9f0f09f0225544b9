/*
 * Hotspot states, picked by ordinal in WifiApManager, so declaration order matters.
 */
package com.sollavex.filemanager.network;

public enum WifiApState {

    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED;
}
