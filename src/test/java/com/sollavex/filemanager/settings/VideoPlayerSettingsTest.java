/*
 * Creates an empty clip.mp4 on external storage and opens VideoPlayerActivity on it with an
 * explicit ACTION_VIEW intent. It then opens the settings popup from the player and turns on the
 * custom codec. With no codec archive available, it expects an error_file_load toast and the
 * stored flag back at false.
 */
package com.sollavex.filemanager.settings;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.user.VideoPrefs;
import com.sollavex.filemanager.viewer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The video player's settings popup: the custom codec needs its archive, else it goes back off. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerSettingsTest {

    @Test
    public void customCodecWithoutArchiveIsTurnedBackOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // createNewFile must return true, which means the file did not exist yet; a zero-byte file
        // gives the intent an existing path.
        assertTrue(video.createNewFile());
        // The intent carries both the view action with the file URI and an explicit component, so
        // it reaches the player directly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video), app, VideoPlayerActivity.class);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(100));

        player.findViewById(R.id.video_settings).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        TestScreens.clickText(popup.getWindow().getDecorView(), app.getString(R.string.setting_use_custom_codec));
        // The toast arrives after asynchronous work, so the test waits for any toast and then
        // checks its text.
        assertTrue(TestScreens.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
        // The flag reads false after the failed load, even though the switch was clicked on.
        assertFalse(VideoPrefs.isUseCustomCodec(app));
    }
}
