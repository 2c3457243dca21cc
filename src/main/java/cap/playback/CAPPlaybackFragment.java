/*
 * Shows media files from a PlaybackPreviewController in a grid. The view is built once in
 * onCreateView, and the adapter is rebuilt from a fresh listing in each onResume. A tap hands the
 * tapped File to the controller's preview. setPreviewController must run before the view is
 * created and resumed, because both paths call the controller without a null check.
 */
package cap.playback;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.dy.capture.google.R;

import java.io.File;
import java.util.List;

import app.util.ImageLoader;

/**
 * The gallery: a grid of the photos and videos its controller lists. A tap previews one. Outside
 * the home screen (not embedded) it has a back button that closes its activity.
 */
public class CAPPlaybackFragment extends Fragment {
    /**
     * Read only in onCreateView, so setEmbedded must run before the view is created; a later
     * change leaves the back button as it was.
     */
    public boolean embedded;
    public PlaybackPreviewController previewController;
    public GridView gridView;
    public View emptyView;

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setPreviewController(PlaybackPreviewController previewController) {
        this.previewController = previewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        gridView = view.findViewById(R.id.grid_view);
        emptyView = view.findViewById(R.id.tv_empty);
        View backView = view.findViewById(R.id.iv_back);
        backView.setVisibility(embedded ? View.GONE : View.VISIBLE);
        backView.setOnClickListener(v -> requireActivity().finish());
        // The adapter holds File items, so getItemAtPosition yields the File drawn in that cell.
        gridView.setOnItemClickListener((parent, item, position, id) ->
                previewController.preview((File) parent.getItemAtPosition(position)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listed again on every return, so media saved by the camera in the meantime shows up.
        List<File> media = previewController.listMedia();
        // With nothing listed, the empty view shows, and the grid still gets an adapter with no
        // items.
        emptyView.setVisibility(media.isEmpty() ? View.VISIBLE : View.GONE);
        gridView.setAdapter(new ArrayAdapter<File>(requireContext(), R.layout.item_playback, media) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_playback, parent, false);
                File file = getItem(position);
                ImageLoader.loadImage(getContext(), Uri.fromFile(file), row.findViewById(R.id.iv_thumb));
                // The video badge is set on every bind, so a recycled cell that showed a video
                // does not keep its badge for a photo.
                row.findViewById(R.id.iv_video).setVisibility(PlaybackPreviewController.isVideo(file) ? View.VISIBLE : View.GONE);
                return row;
            }
        });
    }
}
