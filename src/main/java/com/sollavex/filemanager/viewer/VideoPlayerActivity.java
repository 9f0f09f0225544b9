/*
 * Plays a video, or a playlist of videos with optional subtitles, in an ExoPlayer-backed activity.
 * onCreate builds the Uri lists from one of three sources, in this order: the one-time
 * PlaylistHolder hand-off, the saved state, or the intent's single Uri. From those lists it then
 * builds `mediaItems`, adding detected subtitles where asked. The player exists only between
 * onStart and onStop. Releasing it records the current item and position in `startIndex` and
 * `startPosition`, and the next initializePlayer resumes from them. reloadPlayer repeats that
 * cycle so that preferences such as the codec choice are read again.
 */
package com.sollavex.filemanager.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.dialog.PopupSettingsDialog2;
import com.sollavex.filemanager.user.VideoPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the VIEW intent's video with ExoPlayer. A playlist handed over in PlaylistHolder (video
 * Uri, subtitle Uri) is played from the intent's Uri on; with "detect_subtitle" a .srt or .vtt
 * file of the same name next to a local video is added as its subtitle.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Null when onCreate finished early, which is how onStart knows to build no player.
     */
    private List<MediaItem> mediaItems;
    private int startIndex;
    private long startPosition;
    /**
     * videoUris and subtitleUris are parallel lists of equal length; a null subtitle entry means
     * none was given.
     */
    private final ArrayList<Uri> videoUris = new ArrayList<>();
    private final ArrayList<Uri> subtitleUris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        playerView = findViewById(R.id.player_view);
        // The video settings (custom codec) open from a button shown with the controls.
        final View settings = findViewById(R.id.video_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupSettingsDialog2.create().show(getSupportFragmentManager(), "video_settings");
            }
        });
        // The settings button shows and hides together with the player's controls.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                settings.setVisibility(visibility);
            }
        });

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        boolean detectSubtitle = getIntent().getBooleanExtra("detect_subtitle", false);
        // The holder's playlist is taken only on a fresh start; after recreation the lists come
        // from the saved state.
        ArrayList<PlaylistHolder.Item> playlist = savedInstanceState == null
                ? PlaylistHolder.getInstance().take() : null;
        if (playlist != null) {
            for (PlaylistHolder.Item item : playlist) {
                // Entries without a video are skipped, so indices in videoUris can differ from the
                // holder's list. If the intent's Uri appears more than once, the last match
                // becomes the start item; if it never appears, playback starts at item 0.
                if (item.first == null) {
                    continue;
                }
                if (item.first.equals(uri)) {
                    startIndex = videoUris.size();
                }
                videoUris.add(item.first);
                subtitleUris.add(item.second);
            }
        } else if (savedInstanceState != null) {
            ArrayList<Uri> videos = savedInstanceState.getParcelableArrayList("playlist_videos");
            ArrayList<Uri> subtitles = savedInstanceState.getParcelableArrayList("playlist_subtitles");
            // Lists of unequal size are not restored, which leaves videoUris empty so the intent's
            // Uri is used alone.
            if (videos != null && subtitles != null && videos.size() == subtitles.size()) {
                videoUris.addAll(videos);
                subtitleUris.addAll(subtitles);
            }
            startIndex = savedInstanceState.getInt("start_index");
            startPosition = savedInstanceState.getLong("start_position");
        }
        if (videoUris.isEmpty()) {
            // With only the intent's Uri in the list, index 0 is the only valid start item.
            startIndex = 0;
            videoUris.add(uri);
            subtitleUris.add(null);
        }
        mediaItems = new ArrayList<>();
        for (int i = 0; i < videoUris.size(); i++) {
            mediaItems.add(buildMediaItem(videoUris.get(i), subtitleUris.get(i), detectSubtitle));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state can be saved while the player is still running, so the live item and position
        // are read from it rather than from the last release.
        if (player != null) {
            startIndex = player.getCurrentWindowIndex();
            startPosition = player.getCurrentPosition();
        }
        outState.putParcelableArrayList("playlist_videos", videoUris);
        outState.putParcelableArrayList("playlist_subtitles", subtitleUris);
        outState.putInt("start_index", startIndex);
        outState.putLong("start_position", startPosition);
    }

    private MediaItem buildMediaItem(Uri video, Uri subtitle, boolean detectSubtitle) {
        // Detection runs only when no subtitle was handed over with the video.
        if (subtitle == null && detectSubtitle) {
            subtitle = findSubtitle(video);
        }
        MediaItem.Builder builder = new MediaItem.Builder().setUri(video);
        if (subtitle != null) {
            // The type is chosen by suffix after lowercasing: "clip.VTT" is treated as WebVTT, and
            // any other suffix as SubRip.
            String mime = subtitle.toString().toLowerCase().endsWith(".vtt")
                    ? MimeTypes.TEXT_VTT : MimeTypes.APPLICATION_SUBRIP;
            builder.setSubtitles(Collections.singletonList(
                    new MediaItem.Subtitle(subtitle, mime, null)));
        }
        return builder.build();
    }

    /** A local video's sibling subtitle file with the same base name, or null. */
    private static Uri findSubtitle(Uri video) {
        // Only file: Uris have a path that can be checked on disk.
        if (!"file".equals(video.getScheme()) || video.getPath() == null) {
            return null;
        }
        File file = new File(video.getPath());
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For "movie.mkv" the base is "movie", and "a.b.mp4" gives "a.b". A name that starts with
        // its only dot, such as ".clip", is kept whole, giving ".clip.srt".
        String base = dot > 0 ? name.substring(0, dot) : name;
        // .srt is tried first, so it wins when both files exist.
        for (String ext : new String[]{".srt", ".vtt"}) {
            File sub = new File(file.getParentFile(), base + ext);
            if (sub.isFile()) {
                return Uri.fromFile(sub);
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After an early finish in onCreate, mediaItems is null and no player is built.
        if (mediaItems != null) {
            initializePlayer();
        }
    }

    @Override
    protected void onStop() {
        // Releasing here records the current item and position, so onStart resumes where playback
        // stopped.
        releasePlayer();
        super.onStop();
    }

    private void initializePlayer() {
        // Guards against building a second player while one is held.
        if (player != null) {
            return;
        }
        // The custom FFmpeg codec, when the user turned it on and it loads, is preferred over the
        // platform decoders.
        boolean customCodec = VideoPrefs.isUseCustomCodec(this) && CodecLoader.loadCustomCodec(this);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(customCodec
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        player = new SimpleExoPlayer.Builder(this, renderersFactory).build();
        playerView.setPlayer(player);
        // Repeat mode and speed come from the video settings; a repeat mode picked in the
        // controls is stored back.
        player.setRepeatMode(VideoPrefs.getRepeatMode(this));
        player.setPlaybackParameters(new PlaybackParameters(VideoPrefs.getPlaybackSpeed(this)));
        player.addListener(new Player.Listener() {
            @Override
            public void onRepeatModeChanged(int repeatMode) {
                VideoPrefs.setRepeatMode(VideoPlayerActivity.this, repeatMode);
            }
        });
        // startPosition is in milliseconds within the item at startIndex; both are 0 on a fresh
        // start.
        player.setMediaItems(mediaItems, startIndex, startPosition);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        startIndex = player.getCurrentWindowIndex();
        startPosition = player.getCurrentPosition();
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Rebuilds the player at the current item and position, so a codec change takes effect.
     */
    public void reloadPlayer() {
        // Release records the current position and initialize reads the preferences again, so the
        // new player continues at the same item and time.
        releasePlayer();
        if (mediaItems != null) {
            initializePlayer();
        }
    }
}
