/*
 * Plays a caller-given video, muted and looping, in a full-screen, non-cancelable dialog, and
 * reports the user's choice through two caller-supplied listeners. setVideo must be called before
 * the view is created, because onCreateView reads the URI. Both listeners must be non-null, since
 * the buttons call them without a check.
 */
package app.dialog;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;

public class VideoConfirmDialog extends BaseSettingsFragment {
    public Uri videoUri;
    public VideoView videoView;
    public View rootView;
    public View.OnClickListener negativeListener;
    public View.OnClickListener positiveListener;

    /**
     * Returns this so the call can be chained, for example straight into showing the dialog.
     */
    public VideoConfirmDialog setVideo(Uri uri, View.OnClickListener positive, View.OnClickListener negative) {
        videoUri = uri;
        negativeListener = negative;
        positiveListener = positive;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Size getDialogSize() {
        return new Size(-1, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_video_confirm, container, false);
        videoView = rootView.findViewById(ViewIds.video_view);
        videoView.setVideoURI(videoUri);

        // Volume and looping are set here because the MediaPlayer is only reachable once
        // preparation has finished.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setVolume(0, 0);
                mp.setLooping(true);
            }
        });
        // VideoView holds this start request until the clip is prepared, and the listener above
        // then starts the player as well.
        videoView.start();

        rootView.findViewById(ViewIds.video_confirm_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss() here, but after it for the negative
                // button.
                positiveListener.onClick(v);
                dismiss();
            }
        });

        rootView.findViewById(ViewIds.video_confirm_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                negativeListener.onClick(v);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // videoView comes from onCreateView; stopping it here ends playback when the fragment is
        // destroyed.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
