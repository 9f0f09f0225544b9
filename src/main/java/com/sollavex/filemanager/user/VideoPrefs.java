/*
 * Stores video player options in the private "video_player_prefs" file: expanded controls,
 * playback speed, repeat mode and custom codec use. Each option has a getter with its own default
 * and a setter that writes through apply. getPrefsName exposes the file name so other code can
 * open the same file.
 */
package com.sollavex.filemanager.user;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoPrefs {

    public static boolean isControlButtonsExpanded(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        // Controls start collapsed until setControlButtonsExpanded stores true.
        boolean expanded = pref.getBoolean("show_control_buttons_expanded", false);
        return expanded;
    }

    public static float getPlaybackSpeed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        // Speed defaults to 1f when unset; setPlaybackSpeed stores any float without a range
        // check.
        float speed = pref.getFloat("playback_speed", 1f);
        return speed;
    }

    public static int getRepeatMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        // Repeat mode is 0 when unset; setRepeatMode accepts any int.
        int mode = pref.getInt("repeat_mode", 0);
        return mode;
    }

    public static void setControlButtonsExpanded(Context context, boolean expanded) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        pref.edit()
                .putBoolean("show_control_buttons_expanded", expanded)
                .apply();
    }

    public static void setPlaybackSpeed(Context context, float speed) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        pref.edit()
                .putFloat("playback_speed", speed)
                .apply();
    }

    public static void setRepeatMode(Context context, int mode) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        pref.edit()
                .putInt("repeat_mode", mode)
                .apply();
    }

    public static void setUseCustomCodec(Context context, boolean useCustomCodec) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        pref.edit()
                .putBoolean("use_custom_codec", useCustomCodec)
                .apply();
    }

    public static boolean isUseCustomCodec(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                "video_player_prefs", Context.MODE_PRIVATE);
        // Custom codec use is off by default.
        boolean useCustomCodec = pref.getBoolean("use_custom_codec", false);
        return useCustomCodec;
    }

    public static String getPrefsName() {
        // This must match the literal used in every accessor here; if only some of them changed,
        // the options would be split across two files.
        return "video_player_prefs";
    }
}
