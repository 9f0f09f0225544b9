/*
 * Stand-in for the UAMP (Universal Android Music Player sample) media-id helper the app ships in
 * modified form (not served by any registry). Media ids have the form "<category path>|<music id>".
 * Called members only.
 */
package com.example.android.uamp.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class MediaIDHelper {
    private static final char LEAF_SEPARATOR = '|';

    /** How an item relates to what the session is playing. */
    public enum PlayState {
        PLAYING,
        PAUSED,
        NONE
    }

    /** The music id after the leaf separator, or null when the media id has none. */
    public static String extractMusicIDFromMediaID(String mediaID) {
        if (mediaID == null) {
            return null;
        }
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(pos + 1);
        }
        return null;
    }

    /**
     * PLAYING or PAUSED when the activity's media session has this music id loaded, else NONE.
     */
    public static PlayState getPlayState(Context context, String musicId) {
        if (!(context instanceof Activity) || musicId == null) {
            return PlayState.NONE;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController((Activity) context);
        if (controller == null || controller.getMetadata() == null) {
            return PlayState.NONE;
        }
        MediaMetadataCompat metadata = controller.getMetadata();
        String current = extractMusicIDFromMediaID(metadata.getDescription().getMediaId());
        if (!musicId.equals(current)) {
            return PlayState.NONE;
        }
        PlaybackStateCompat state = controller.getPlaybackState();
        if (state == null) {
            return PlayState.NONE;
        }
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                return PlayState.PLAYING;
            case PlaybackStateCompat.STATE_PAUSED:
                return PlayState.PAUSED;
            default:
                return PlayState.NONE;
        }
    }
}
