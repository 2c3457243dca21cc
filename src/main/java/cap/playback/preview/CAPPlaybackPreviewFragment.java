package cap.playback.preview;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dy.capture.google.R;

import java.io.File;

import cap.playback.PlaybackPreviewController;

/**
 * Shows the file the controller picked last: a photo in full, a video played once.
 */
public class CAPPlaybackPreviewFragment extends Fragment {
    /**
     * Set by the controller that opens the preview, so each preview shows its own gallery's pick.
     */
    public static PlaybackPreviewController previewController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_preview, container, false);
        ImageView imageView = view.findViewById(R.id.iv_preview);
        VideoView videoView = view.findViewById(R.id.video_view);
        if (previewController == null || previewController.current == null) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            return view;
        }
        File file = previewController.current;
        if (PlaybackPreviewController.isVideo(file)) {
            imageView.setVisibility(View.GONE);
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            // Not ImageLoader.loadImage: its centerCrop would cut the photo's sides off.
            Glide.with(this).load(Uri.fromFile(file)).error(R.drawable.image_error).into(imageView);
        }
        return view;
    }
}
