/*
 * Stand-in for the UAMP-based music playback service the app ships in modified form (not served
 * by any registry): a media browser service whose session plays a queue of local audio files with
 * the platform MediaPlayer, shows a media notification that leads back to the app (open_ui), and
 * sends the position to keep (local.intent.action.LOCAL_PLAYBACK_SAVE, read by
 * PlaybackStateStore). Called members and the intents the app sends only.
 */
package com.example.android.uamp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.LaunchActivity;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.musicplayer.PlaybackStateStore;

import java.util.ArrayList;
import java.util.List;

/**
 * An ACTION_PLAY start command rebuilds the queue from the playlist extra, inserts the chosen
 * track at the front when the playlist lacks it, and plays from that track's index. A saved start
 * position is applied by seeking once the player is prepared, and playback begins when that seek
 * completes. Each state change publishes to the media session, broadcasts the "folder|track" media
 * id and position for PlaybackStateStore, and posts a notification that is foreground while
 * playing but left non-foreground when paused. Finishing the last track, a player error or a
 * failed data source stops playback, broadcasts a null media id to clear what was kept, and stops
 * the service, while onDestroy first saves the current position. Only this app's own package gets
 * a browse root, and browsing yields no children.
 */
public class MusicService extends MediaBrowserServiceCompat {
    /**
     * Plays EXTRA_MUSIC_ID (a location Uri) from EXTRA_POSITION ms, then the rest of
     * EXTRA_PLAYLIST (location Uris of the folder EXTRA_FOLDER_URI).
     */
    public static final String ACTION_PLAY = "com.example.android.uamp.PLAY";
    public static final String ACTION_PAUSE = "com.example.android.uamp.PAUSE";
    public static final String ACTION_RESUME = "com.example.android.uamp.RESUME";
    public static final String EXTRA_MUSIC_ID = "music_id";
    public static final String EXTRA_FOLDER_URI = "folder_uri";
    public static final String EXTRA_PLAYLIST = "playlist";
    public static final String EXTRA_POSITION = "current_position";

    private static final String CHANNEL_ID = "music_playback";
    private static final int NOTIFICATION_ID = 1013;
    private static volatile boolean running;

    private MediaSessionCompat session;
    private MediaMetadataCompat metadata;
    private PendingIntent openUi;
    private MediaPlayer player;
    private final ArrayList<String> queue = new ArrayList<>();
    private int index;
    private String folderUri;
    private int startPosition;

    /** True from the first song the service is asked to play until it stops. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The store's receiver keeps what this service sends.
        PlaybackStateStore.getInstance(this);
        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(new SessionCallback());
        Intent intent = new Intent(this, LaunchActivity.class).setAction("com.example.android.uamp.open_ui");
        openUi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session.setSessionActivity(openUi);
        setSessionToken(session.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String musicId = intent.getStringExtra(EXTRA_MUSIC_ID);
            List<String> playlist = intent.getStringArrayListExtra(EXTRA_PLAYLIST);
            queue.clear();
            if (playlist != null) {
                queue.addAll(playlist);
            }
            if (!queue.contains(musicId)) {
                queue.add(0, musicId);
            }
            folderUri = intent.getStringExtra(EXTRA_FOLDER_URI);
            startPosition = intent.getIntExtra(EXTRA_POSITION, 0);
            running = true;
            play(queue.indexOf(musicId));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_RESUME.equals(action)) {
            resume();
        } else if (player == null) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return getPackageName().equals(clientPackageName) ? new BrowserRoot("__ROOT__", null) : null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            save(mediaId(), player.getCurrentPosition());
            player.release();
            player = null;
        }
        running = false;
        session.release();
        super.onDestroy();
    }

    private String mediaId() {
        return folderUri + "|" + queue.get(index);
    }

    private void play(int i) {
        if (player != null) {
            player.release();
        }
        index = i;
        final String musicId = queue.get(index);
        session.setActive(true);
        metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        PathUtils.getFileName(Uri.parse(musicId).getPath()))
                .build();
        session.setMetadata(metadata);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (startPosition > 0) {
                    // playing starts where the seek (which runs on its own) ends
                    mp.seekTo(startPosition);
                    startPosition = 0;
                } else {
                    mp.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (!mp.isPlaying()) {
                    mp.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (index + 1 < queue.size()) {
                    play(index + 1);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                return true;
            }
        });
        try {
            player.setDataSource(ResourceUri.parse(Uri.parse(musicId)).getPath());
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            stop();
        }
    }

    private void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    private void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /** At the end of the queue (or on an error) nothing is left to resume. */
    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        save(null, 0);
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0f).build());
        session.setActive(false);
        running = false;
        stopForeground(true);
        stopSelf();
    }

    private void setState(int state) {
        long position = player.getCurrentPosition();
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
        save(mediaId(), position);
        Notification notification = buildNotification(state != PlaybackStateCompat.STATE_PAUSED);
        if (state == PlaybackStateCompat.STATE_PAUSED) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** A null media id clears what was kept. */
    private void save(String mediaId, long position) {
        Intent intent = new Intent("local.intent.action.LOCAL_PLAYBACK_SAVE");
        intent.putExtra("folder_uri", folderUri);
        intent.putExtra("media_id", mediaId);
        intent.putExtra("current_position", (int) position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification(boolean playing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.music_player), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Intent toggle = new Intent(this, MusicService.class).setAction(playing ? ACTION_PAUSE : ACTION_RESUME);
        PendingIntent toggleIntent = PendingIntent.getService(this, 0, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.uamp_ic_play_arrow_white_24dp)
                .setContentTitle(MediaServiceUtils.buildDescription(metadata).getTitle())
                .setContentText(getString(R.string.music_player))
                .setContentIntent(openUi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(playing ? R.drawable.uamp_ic_pause_white_24dp : R.drawable.uamp_ic_play_arrow_white_24dp,
                        getString(playing ? R.string.label_pause : R.string.label_play), toggleIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            resume();
        }

        @Override
        public void onPause() {
            pause();
        }
    }
}
