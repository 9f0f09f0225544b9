/*
 * Robolectric tests of VideoPlayerActivity that read the ExoPlayer Player from its PlayerView. The
 * files hold only short text, so the tests check media items, subtitles and settings, not
 * decoding. One test opens a single video with a sidecar subtitle and saved repeat and speed
 * settings, and another opens a playlist of PlaylistHolder items. The last two write a codec zip
 * where CodecLoader looks, create the glue libraries and toggle the extra codec from the settings
 * popup: a complete zip is installed and removed again, and an incomplete one is refused.
 */
package com.sollavex.filemanager.viewer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.intents.FileIntents;
import com.sollavex.filemanager.user.VideoPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The video player: the video from its intent, its subtitle, playlist, settings and codec. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Player player(VideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static Uri uri(MediaItem item) {
        return item.playbackProperties.uri;
    }

    @Test
    public void playsTheVideoWithItsSubtitleAndSettings() throws Exception {
        File video = ViewerFiles.write("Movies/clip.mp4", "video");
        // The subtitle has the video's base name and sits in the same folder; the player is
        // expected to attach it as SubRip.
        File subtitle = ViewerFiles.write("Movies/clip.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
        // Stored before the activity starts, so the player it builds is expected to use them.
        VideoPrefs.setRepeatMode(app, Player.REPEAT_MODE_ALL);
        VideoPrefs.setPlaybackSpeed(app, 1.5f);

        Intent intent = FileIntents.videoPlayerIntent(app, ViewerFiles.entry(video));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().visible().get();
        Player player = player(activity);
        assertEquals(1, player.getMediaItemCount());
        MediaItem item = player.getCurrentMediaItem();
        assertEquals(Uri.fromFile(video), uri(item));
        assertEquals(Uri.fromFile(subtitle), item.playbackProperties.subtitles.get(0).uri);
        assertEquals(MimeTypes.APPLICATION_SUBRIP, item.playbackProperties.subtitles.get(0).mimeType);
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        // the repeat button of the controls: the choice is kept for the next video
        activity.findViewById(R.id.exo_repeat_toggle).performClick();
        assertEquals(Player.REPEAT_MODE_OFF, VideoPrefs.getRepeatMode(app));

        // reloadPlayer builds a new Player for the same video, which takes the repeat mode from
        // the prefs just written rather than from the old player.
        activity.reloadPlayer();
        assertNotSame(player, player(activity));
        assertEquals(Uri.fromFile(video), uri(player(activity).getCurrentMediaItem()));
        assertEquals(Player.REPEAT_MODE_OFF, player(activity).getRepeatMode());
    }

    @Test
    public void aPlaylistPlaysOnFromTheChosenVideo() throws Exception {
        Uri a = Uri.fromFile(ViewerFiles.write("Movies/a.mp4", "a"));
        Uri b = Uri.fromFile(ViewerFiles.write("Movies/b.mp4", "b"));
        Uri bSubtitle = Uri.fromFile(ViewerFiles.write("Movies/b.en.vtt", "WEBVTT"));
        Uri c = Uri.fromFile(ViewerFiles.write("Movies/c.mp4", "c"));
        ArrayList<PlaylistHolder.Item> list = new ArrayList<>();
        list.add(new PlaylistHolder.Item(a, null));
        list.add(new PlaylistHolder.Item(b, bSubtitle));
        list.add(new PlaylistHolder.Item(c, null));

        Player player = player(Robolectric.buildActivity(VideoPlayerActivity.class,
                FileIntents.videoPlaylistIntent(app, b, list, false)).setup().get());
        assertEquals(3, player.getMediaItemCount());
        assertEquals(1, player.getCurrentWindowIndex());
        assertEquals(bSubtitle, player.getCurrentMediaItem().playbackProperties.subtitles.get(0).uri);
        // The subtitle was given explicitly; its .vtt name is expected to yield the WebVTT type.
        assertEquals(MimeTypes.TEXT_VTT, player.getCurrentMediaItem().playbackProperties.subtitles.get(0).mimeType);
        assertEquals(c, uri(player.getMediaItemAt(2)));

        // a video that is not in the list plays alone, and no list is left for the next start
        Uri other = Uri.fromFile(ViewerFiles.write("Movies/other.mp4", "o"));
        Player alone = player(Robolectric.buildActivity(VideoPlayerActivity.class,
                FileIntents.videoPlaylistIntent(app, other, list, false)).setup().get());
        assertEquals(1, alone.getMediaItemCount());
        assertEquals(other, uri(alone.getCurrentMediaItem()));
        // take() returns null, so nothing is left in PlaylistHolder for a later start.
        assertNull(PlaylistHolder.getInstance().take());
    }

    /** The codec set the user downloads: each library for every ABI, or leaving some out. */
    private static void codecZip(boolean complete) throws Exception {
        // Written where CodecLoader looks for the downloaded set.
        File zip = new File(CodecLoader.getCodecZipPath());
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String abi : new String[]{"arm64-v8a", "armeabi-v7a", "x86", "x86_64"}) {
                for (String lib : new String[]{"libavcodec.so", "libavresample.so", "libavutil.so"}) {
                    // A complete set is 4 ABIs by 3 libraries, 12 entries named abi/library; an
                    // incomplete one drops libavcodec.so for every ABI, leaving 8. Each entry
                    // holds only the library's name as bytes.
                    if (complete || !lib.equals("libavcodec.so")) {
                        out.putNextEntry(new ZipEntry(abi + "/" + lib));
                        out.write(lib.getBytes());
                        out.closeEntry();
                    }
                }
            }
        }
    }

    /** The player's settings popup, from the button shown with the controls. */
    private static View openSettings(VideoPlayerActivity activity) throws Exception {
        ((PlayerView) activity.findViewById(R.id.player_view)).showController();
        View button = activity.findViewById(R.id.video_settings);
        assertTrue(button.isShown());
        button.performClick();
        // The popup is expected as a Dialog, so the looper runs until one exists.
        assertTrue(TestScreens.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private VideoPlayerActivity startPlayer() throws Exception {
        // the FFmpeg glue the app bundles (the stand-in extension has none)
        File glue = new File(app.getFilesDir(), "libs/" + CodecLoader.getSupportedAbi());
        glue.mkdirs();
        // createNewFile returns false when the file already exists, so these assertions also
        // require the libs folder to start empty in each test.
        assertTrue(new File(glue, "libfm.ffmpeg.exo.so").createNewFile());
        assertTrue(new File(glue, "libex.ffmpeg.exo.so").createNewFile());
        File video = ViewerFiles.write("Movies/clip.mkv", "video");
        return Robolectric.buildActivity(VideoPlayerActivity.class,
                FileIntents.videoPlayerIntent(app, ViewerFiles.entry(video))).setup().visible().get();
    }

    @Test
    public void codecInstalledFromTheVideoSettings() throws Exception {
        codecZip(true);
        VideoPlayerActivity activity = startPlayer();
        Player first = player(activity);
        View settings = openSettings(activity);

        TestScreens.clickText(settings, "Use the extra video codec");
        // Installing runs asynchronously; a new Player instance, compared by identity, marks that
        // it finished and the player was rebuilt.
        assertTrue("installed, player reloaded", TestScreens.idleUntil(() -> player(activity) != first));
        assertTrue(VideoPrefs.isUseCustomCodec(app));
        assertTrue(CodecLoader.isCustomCodecPresent(app));

        Player second = player(activity);
        // The same popup stays open; a second click turns the codec off and leaves no codec
        // present.
        TestScreens.clickText(settings, "Use the extra video codec");
        assertTrue("player reloaded", TestScreens.idleUntil(() -> player(activity) != second));
        assertFalse(VideoPrefs.isUseCustomCodec(app));
        assertFalse(CodecLoader.isCustomCodecPresent(app));
    }

    @Test
    public void anIncompleteCodecSetIsRefused() throws Exception {
        codecZip(false);
        VideoPlayerActivity activity = startPlayer();
        TestScreens.clickText(openSettings(activity), "Use the extra video codec");
        assertTrue(TestScreens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // The refusal is reported with the load-error toast, and neither the setting nor the codec
        // is changed.
        assertEquals(app.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
        assertFalse(VideoPrefs.isUseCustomCodec(app));
        assertFalse(CodecLoader.isCustomCodecPresent(app));
    }
}
