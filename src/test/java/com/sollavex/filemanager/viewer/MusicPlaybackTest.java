/*
 * Robolectric tests of song playback in MusicService. song() makes a file and tells
 * ShadowMediaPlayer how long it plays; tap() waits for a named entry in the current list and
 * clicks it; startedService() builds the service from the start request the app sent and runs two
 * seconds of looper time. The first test plays from the audio library, returns through the
 * notification, pauses and resumes after the service ends; the second starts a two-song folder
 * directly and checks that it advances, then clears what it kept.
 */
package com.sollavex.filemanager.viewer;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.AbsListView;

import com.example.android.uamp.MusicService;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.LaunchActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.LibraryFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.musicplayer.PlaybackStateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music: a song of the audio library plays in the app's music service; resume; back to the app. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A song on shared storage that the (shadow) media player plays for this long. */
    private static File song(String path, int millis) throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Only the size is set and no audio is written; the shadow player takes its behaviour
            // from the media info registered below.
            out.setLength(3000);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 10));
        return file;
    }

    private static AbsListView list(MainActivity main) {
        View page = main.getCurrentFragment().getView();
        // Null while the fragment has no view yet, which tap's polling treats as not listed.
        return page == null ? null : (AbsListView) page.findViewById(R.id.list);
    }

    private static void tap(MainActivity main, String name) throws InterruptedException {
        // The one-element array carries the found index out of the lambda, since captured locals
        // must be effectively final.
        int[] at = new int[1];
        assertTrue(name + " listed", TestScreens.idleUntil(() -> {
            AbsListView list = list(main);
            at[0] = -1;
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (name.equals(((FileObject) list.getItemAtPosition(i)).getName())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        }));
        AbsListView list = list(main);
        // getChildAt counts only the views on screen, so the position is shifted by the first
        // visible one: item 5, with item 3 first visible, is child 2.
        list.performItemClick(list.getChildAt(at[0] - list.getFirstVisiblePosition()), at[0], at[0]);
    }

    /** The music service as Android starts it for the intent the app sent. */
    private ServiceController<MusicService> startedService() throws InterruptedException {
        Intent[] sent = new Intent[1];
        assertTrue("music service started", TestScreens.idleUntil(
                () -> (sent[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(MusicService.ACTION_PLAY, sent[0].getAction());
        // Robolectric does not run a service for startService, so the test builds it from the sent
        // intent and delivers that intent as start id 1.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, sent[0]).create();
        service.startCommand(0, 1);
        // Two seconds let the 10 ms preparation finish and playback advance, which is why the kept
        // position is later expected to be at least 2000 ms.
        TestScreens.idle(Duration.ofMillis(2000));
        return service;
    }

    private static PlaybackStateCompat state(MusicService service) {
        return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState();
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void aSongOfTheAudioLibraryPlaysComesBackAndResumes() throws Exception {
        File song = song("Music/song.mp3", 60000);
        song("Music/next.mp3", 60000);
        ActivityController<MainActivity> controller = TestScreens.startMainController();
        MainActivity main = controller.get();
        TestScreens.clickText(main.getWindow().getDecorView(),
                StorageRoot.of(StorageLocation.AUDIO, 0).getLabel(main));
        tap(main, "Music");
        tap(main, "song.mp3");

        ServiceController<MusicService> service = startedService();
        assertTrue(MusicService.isRunning());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service.get()).getState());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("song.mp3", title(notification));

        // open_ui: the notification leads back to the audio library, which leaves the song playing
        main.onBackPressed();
        // Going back twice before following the notification means that reaching the audio library
        // below has to come from the notification's intent.
        main.onBackPressed();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // What LaunchActivity starts for the notification's saved intent is delivered as a new
        // intent to the existing MainActivity.
        controller.newIntent(shadowOf(launch).getNextStartedActivity());
        assertTrue("audio library", TestScreens.idleUntil(() -> main.getCurrentFragment() instanceof LibraryFragment
                && main.getCurrentFragment().getFileLocation() == StorageLocation.AUDIO));
        assertNull(shadowOf(app).getNextStartedService());

        // pause from the notification: the song and where it stopped are kept
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        TestScreens.idle(Duration.ofMillis(100));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service.get()).getState());
        PlaybackStateStore kept = PlaybackStateStore.getInstance(app);
        assertEquals("audio://0" + song.getPath(), kept.mediaUri);
        int position = kept.position;
        assertTrue(position >= 2000);

        // the paused service ends; back in the audio library the song plays on where it stopped
        service.destroy();
        // Pausing and resuming the activity must send a new play request, which startedService
        // checks and runs; playback then continues at or after the kept position.
        controller.pause().resume();
        ServiceController<MusicService> again = startedService();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(again.get()).getState());
        assertTrue(state(again.get()).getPosition() >= position);
        assertEquals("song.mp3", title(shadowOf(again.get()).getLastForegroundNotification()));
    }

    @Test
    public void theFolderPlaysOnAndItsEndLeavesNothingToResume() throws Exception {
        // Each song lasts 1000 ms plus 10 ms of preparation: after the first 1500 ms playback is
        // past a.mp3 and on b.mp3, and after 3000 ms in all b.mp3 has ended too.
        File first = song("Music/a.mp3", 1000);
        File second = song("Music/b.mp3", 1000);
        String folder = "audio://0" + first.getParent();
        // The service is started directly, without the UI; the playlist order a, b decides which
        // song follows.
        Intent play = new Intent(app, MusicService.class).setAction(MusicService.ACTION_PLAY)
                .putExtra(MusicService.EXTRA_MUSIC_ID, "audio://0" + first.getPath())
                .putExtra(MusicService.EXTRA_FOLDER_URI, folder)
                .putStringArrayListExtra(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(
                        "audio://0" + first.getPath(), "audio://0" + second.getPath())));
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, play)
                .create().startCommand(0, 1);
        TestScreens.idle(Duration.ofMillis(1500));
        assertEquals("b.mp3", title(shadowOf(service.get()).getLastForegroundNotification()));
        PlaybackStateStore kept = PlaybackStateStore.getInstance(app);
        assertEquals("audio://0" + second.getPath(), kept.mediaUri);
        assertEquals(folder, kept.folderUri);

        TestScreens.idle(Duration.ofMillis(1500));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service.get()).getState());
        assertFalse(MusicService.isRunning());
        assertFalse(kept.hasMedia());
        // The key in the "music_playlist" preferences must be gone too, not just the in-memory
        // state.
        assertFalse(app.getSharedPreferences("music_playlist", 0).contains("media_location_uri"));
    }
}
