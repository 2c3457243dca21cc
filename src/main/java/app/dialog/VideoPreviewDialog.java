/*
 * Plays a video full-screen on a TextureView through its own looping MediaPlayer, and turns the
 * video and the close button to follow the screen rotation. loadVideoSize has to run before the
 * surface appears. It sets the URI the player opens and reads the size and rotation that
 * rotateViews uses, together with the window height from onCreate. The player starts when the
 * surface becomes available and is released when the surface is destroyed.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import java.io.IOException;

import app.capture.ui.BaseCameraActivity;
import app.density.DensityUtils;
import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;
import app.util.MediaStoreHelper;

public class VideoPreviewDialog extends BaseSettingsFragment {

    public View rootView;
    public View closeButton;

    public Uri videoUri;
    public TextureView textureView;
    /**
     * Read only when playback starts, so it must be set before the surface appears; it only zeroes
     * the volume.
     */
    public boolean muted;

    public int viewWidth;
    public int viewHeight;
    /**
     * Stay 0 when loadVideoSize fails to read them, which makes rotateViews fill the window.
     */
    public int videoWidth;
    public int videoHeight;
    public int videoRotation;

    @Override
    public void onResume() {
        super.onResume();
        // A screen rotation of 90 becomes 0 and a rotation of 0 becomes -90, the two angles
        // rotateViews lays out.
        rotateViews(BaseCameraActivity.screenRotation - 90);
    }

    public void rotateViews(int rotation) {
        ObjectAnimator.ofFloat(textureView, "rotation", textureView.getRotation(), rotation).start();
        ObjectAnimator.ofFloat(closeButton, "rotation", closeButton.getRotation(), rotation).start();

        // At both handled angles, one side is viewHeight and the other is scaled by the video's
        // aspect ratio with integer division. For example, with viewHeight 2400, a 1920 by 1080
        // clip, videoRotation 0 and rotation 0, the result is 2400 * 1920 / 1080 = 4266 wide and
        // 2400 high. A nonzero videoRotation inverts the ratio, and other angles keep the previous
        // size.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        if (videoHeight == 0 || videoWidth == 0) {
            // 未知视频尺寸，回到默认铺满窗口
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            if (rotation == 0) {
                if (videoRotation == 0) {
                    lp.width = viewHeight * videoWidth / videoHeight;
                    lp.height = viewHeight;
                } else {
                    lp.width = viewHeight * videoHeight / videoWidth;
                    lp.height = viewHeight;
                }
            } else if (rotation == -90) {
                if (videoRotation == 0) {
                    lp.width = viewHeight;
                    lp.height = viewHeight * videoHeight / videoWidth;
                } else {
                    lp.width = viewHeight;
                    lp.height = viewHeight * videoWidth / videoHeight;
                }
            }
        }
        textureView.setLayoutParams(lp);

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        // The button goes to the top-end corner at 0 and the top-start corner at -90, 10 dp from
        // both of those edges.
        if (rotation == 0) {
            flp.gravity = Gravity.TOP | Gravity.END;
            flp.setMargins(0, DensityUtils.dpToPx(getContext(), 10.0F), DensityUtils.dpToPx(getContext(), 10.0F), 0);
        } else if (rotation == -90) {
            flp.gravity = Gravity.TOP | Gravity.START;
            flp.setMargins(DensityUtils.dpToPx(getContext(), 10.0F), DensityUtils.dpToPx(getContext(), 10.0F), 0, 0);
        }
        closeButton.setLayoutParams(flp);
    }

    public void loadVideoSize(final Context context, Uri uri) {
        videoUri = uri;
        // The path comes from MediaStoreHelper. A failure while opening it is not caught, so it
        // reaches the caller after finally has released the retriever.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(MediaStoreHelper.getPathFromUri(videoUri, context.getContentResolver()));

            // Values are parsed in order, so a missing or non-numeric entry keeps the ones before
            // it: if only the height fails, videoWidth is set and videoHeight keeps its old value.
            try {
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception ignore) {

            }
        } finally {
            try {
                // An exception thrown from finally would replace one already leaving the try
                // block, so release is guarded separately.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 30 the current window's bounds are used; older versions read the real display
        // metrics instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics display = getActivity().getWindowManager()
                    .getCurrentWindowMetrics();
            viewWidth = display.getBounds().width();
            viewHeight = display.getBounds().height();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            viewWidth = metrics.widthPixels;
            viewHeight = metrics.heightPixels;
        }
    }

    @Override
    public Size getDialogSize() {
        return new Size(-1, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_video_preview, container, false);
        textureView = rootView.findViewById(ViewIds.texture_view);

        // The completion listener restarts this player, so the clip loops.
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            private Surface surface;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
                try {
                    // reset returns the player to its idle state so a data source can be set. An
                    // IOException while opening or preparing is only printed, and nothing plays.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(getActivity(), videoUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    if (muted) {
                        mediaPlayer.setVolume(0, 0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture itself; the
                // player and its Surface are freed here rather than in a fragment callback.
                mediaPlayer.release();
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });

        closeButton = rootView.findViewById(ViewIds.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
