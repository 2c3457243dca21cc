package cap.playback.preview;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.dy.capture.google.R;

import java.io.File;

import app.util.ImageLoader;
import cap.playback.PlaybackPreviewController;

/**
 * Shows the file the controller picked last: a photo in full, a video played once.
 */
public class CAPPlaybackPreviewFragment extends Fragment {
    /**
     * Set by the screen that holds the gallery, which also clears it when it goes.
     */
    public static PlaybackPreviewController previewController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_preview, container, false);
        ImageView imageView = view.findViewById(R.id.iv_preview);
        VideoView videoView = view.findViewById(R.id.video_view);
        File file = previewController.current;
        if (PlaybackPreviewController.isVideo(file)) {
            imageView.setVisibility(View.GONE);
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            ImageLoader.loadImage(requireContext(), Uri.fromFile(file), imageView);
        }
        return view;
    }
}
