/*
 * Keeps the music player's last folder, track and position in memory and in the "music_playlist"
 * shared preferences. One lazily created instance registers a local broadcast receiver that stores
 * the state the player sends, or wipes it when the track id is missing or invalid. restore reloads
 * the saved values into memory. getMedia parses the stored track URI on demand and caches the
 * result until the URI changes.
 */
package com.sollavex.filemanager.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.uamp.utils.MediaIDHelper;
import com.sollavex.filemanager.cache.ResourceUri;

public class PlaybackStateStore {

    private static PlaybackStateStore instance;

    /**
     * Application context taken in the constructor, so the long-lived instance does not refer to a
     * caller's Activity.
     */
    private Context context;
    public String folderUri;

    public String mediaUri;
    /**
     * Parsed form of mediaUri, filled by getMedia and reset to null by setMediaUri whenever the
     * URI changes.
     */
    public ResourceUri media;

    public int position;

    private PlaybackStateStore(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter("local.intent.action.LOCAL_PLAYBACK_SAVE");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    // Saves the playback state sent by the player, or clears it if the media is no longer valid.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("folder_uri");
            int position = intent.getIntExtra("current_position", 0);
            boolean setPlayback = false;
            String mediaId = intent.getStringExtra("media_id");
            if (mediaId != null) {
                // The extracted music id, not the full media id, is what gets validated and stored
                // as mediaUri.
                mediaId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
                if ((mediaId != null) && ResourceUri.isValid(Uri.parse(mediaId))) {
                    setPlayback(uri, mediaId, position);
                    setPlayback = true;
                }
            }
            // A missing media id, one that extractMusicIDFromMediaID maps to null, or one failing isValid clears both
            // memory and stored prefs, so a stale track is never restored.
            if (!setPlayback) {
                clear2();
            }
        }
    };

    /**
     * Only the first caller's context is used; later calls ignore their argument.
     */
    public static PlaybackStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackStateStore(context);
        }
        return instance;
    }

    /**
     * apply commits the three keys together without blocking the caller.
     */
    private void save() {
        SharedPreferences prefs = context.getSharedPreferences("music_playlist",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("folder_location_uri", folderUri);
        editor.putString("media_location_uri", mediaUri);
        editor.putInt("media_position", position);
        editor.apply();
    }

    private void setMediaUri(String uri) {
        mediaUri = uri;
        media = null;
    }

    /**
     * Clears every key in the preferences file, not only the three written by save.
     */
    public void clear2() {
        setMediaUri(null);
        folderUri = null;
        position = 0;
        SharedPreferences prefs = context.getSharedPreferences("music_playlist",
                Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public ResourceUri getMedia() {
        if (media != null) {
            return media;
        }
        if (mediaUri == null) {
            return null;
        } else {
            // A parse failure returns null and leaves media null, so the next call tries parsing
            // again.
            try {
                media = ResourceUri.parse(Uri.parse(mediaUri));
            } catch (Exception e) {
                return null;
            }
            return media;
        }
    }

    /**
     * True whenever a URI string is set, even one that getMedia cannot parse.
     */
    public boolean hasMedia() {
        return mediaUri != null;
    }

    /**
     * Missing keys yield null and 0, which matches the cleared state.
     */
    public void restore() {
        SharedPreferences prefs = context.getSharedPreferences("music_playlist",
                Context.MODE_PRIVATE);
        setMediaUri(prefs.getString("media_location_uri", null));
        folderUri = prefs.getString("folder_location_uri", null);
        position = prefs.getInt("media_position", 0);
    }

    public void setPlayback(String folderUri, String mediaUri, int position) {
        // Fields are set before save because save reads them.
        setMediaUri(mediaUri);
        this.folderUri = folderUri;
        this.position = position;
        save();
    }
}
