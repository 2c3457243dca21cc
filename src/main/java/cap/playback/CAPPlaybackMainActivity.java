/*
 * Hosts the gallery fragment full screen and gives it a controller over the DCIM capture folder.
 * That controller is shared through the preview fragment's static field until onDestroy clears it.
 */
package cap.playback;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dy.capture.google.R;

import app.util.FileUtils;
import cap.playback.preview.CAPPlaybackPreviewFragment;

/**
 * The gallery as a screen of its own, opened from the camera screen.
 */
public class CAPPlaybackMainActivity extends FragmentActivity {
    public static PlaybackInfo playbackInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        CAPPlaybackFragment playbackFragment = new CAPPlaybackFragment();
        // Created before the fragment is attached, since the fragment's onCreateView and onResume
        // call the controller.
        CAPPlaybackPreviewFragment.previewController = new PlaybackPreviewController(playbackFragment, FileUtils.dcimCaptureDir);
        playbackFragment.setPreviewController(CAPPlaybackPreviewFragment.previewController);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, playbackFragment).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static field stops it from keeping the controller and its fragment
        // reachable after this screen is gone.
        CAPPlaybackPreviewFragment.previewController = null;
    }
}
