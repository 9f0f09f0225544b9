/*
 * Shows the video player settings, which are stored in the VideoPrefs file, and acts on the custom
 * codec switch while the screen is resumed. Turning the switch on starts CodecLoadTask to install
 * the codec in the background and then load it. Turning it off resets the decoder state and
 * removes an installed codec. When the host is VideoPlayerActivity, its player is reloaded so the
 * change applies at once.
 */
package com.sollavex.filemanager.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.device.DeviceFeatures;
import com.sollavex.filemanager.user.VideoPrefs;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.LogHelper;
import com.sollavex.filemanager.viewer.CodecLoader;
import com.sollavex.filemanager.viewer.VideoPlayerActivity;

import java.util.logging.Logger;

public class VideoPlayerSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger LOG = Logger.getLogger("FileManager.SettingsVideoPlayerFragment");

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name must be set before the preferences are inflated, so that they read and
        // write the VideoPrefs file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(VideoPrefs.getPrefsName());
        setPreferencesFromResource(R.xml.settings_video_player, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = getContext();
        if (context == null) return;
        if ("use_custom_codec".equals(key)) {
            if (VideoPrefs.isUseCustomCodec(context)) {
                if (DeviceFeatures.needsCodecWorkaround()) {
                    DeviceFeatures.applyCodecWorkaround(28);
                }
                // Installation runs off the main thread, and onPostExecute handles the outcome.
                new CodecLoadTask(context).execute();
            } else {
                CodecLoader.resetFfmpeg();
                if (CodecLoader.isCustomCodecPresent(context)) {
                    CodecLoader.uninstallCustomCodec(context);
                }
                if (getActivity() instanceof VideoPlayerActivity) {
                    VideoPlayerActivity vp = (VideoPlayerActivity) getActivity();
                    vp.reloadPlayer();
                } else {
                    // Outside the player there is no player to reload, so only the log is flushed.
                    LogHelper.flush();
                }
            }
        }
    }

    /**
     * Keeps the context passed in, so the result can still be reported and stored when the
     * fragment no longer has an activity.
     */
    class CodecLoadTask extends BackgroundTask<Void, Integer, Boolean> {
        private Context context;

        CodecLoadTask(Context context) {
            super(BackgroundTask.TaskPriority.HIGH);
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return CodecLoader.installCustomCodec(this.context, CodecLoader.getCodecZipPath());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed install counts as a failure only when no codec is present afterwards. A
            // failed install over an existing codec still goes on to load that codec.
            if (!result && !CodecLoader.isCustomCodecPresent(context)) {
                if (getActivity() != null) {
                    // While attached, unchecking the checkbox also writes false to the preference;
                    // otherwise the preference is written directly.
                    CheckBoxPreference pref = (CheckBoxPreference) findPreference("use_custom_codec");
                    pref.setChecked(false);
                } else {
                    VideoPrefs.setUseCustomCodec(context, false);
                }
                Toast.makeText(context, R.string.error_file_load,
                        Toast.LENGTH_LONG).show();
            } else {
                CodecLoader.loadCustomCodec(context);
                if (getActivity() instanceof VideoPlayerActivity) {
                    VideoPlayerActivity vp = (VideoPlayerActivity) getActivity();
                    vp.reloadPlayer();
                }
            }
        }

    }

}
