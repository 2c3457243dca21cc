/*
 * Shows a full-screen, cancelable guide with two looping videos and two checkboxes that act as a
 * single choice for the CameraController filter setting. onCreateView builds both players; each
 * loads when its TextureView surface becomes available and is released when that surface is
 * destroyed. Checking a box starts its player, unchecks the partner box, which pauses the other
 * player, and calls setFilterEnabled. onResume tilts the layouts, title and close button, and
 * onDismiss forwards to dismissListener2.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.CameraController;
import app.capture.ui.BaseCameraActivity;
import app.config.CaptureSettings;
import app.density.DensityUtils;
import app.res.LabelRes;
import app.res.RawRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;

import java.io.IOException;

public class VideoGuideFragment extends BaseSettingsFragment {
    public View rootView;
    public TextView titleView;
    public LinearLayout firstLayout;
    public LinearLayout secondLayout;
    /**
     * Must be set before onCreateView runs; onCreateView and the surface callbacks both read it.
     */
    public CameraController settings;
    public View closeButton;
    /**
     * Called from onDismiss with a null view, so it must not rely on its argument.
     */
    public View.OnClickListener dismissListener2;

    @Override
    public void onResume() {
        super.onResume();
        // Rotates views that onCreateView looked up, so this must run after onCreateView.
        rotateViews(BaseCameraActivity.screenRotation - 90);
    }

    /**
     * Uses views set by onCreateView, so calling it earlier throws; each of the four views
     * animates from its current angle to degrees.
     */
    public void rotateViews(int degrees) {
        ObjectAnimator.ofFloat(firstLayout, "rotation", firstLayout.getRotation(), degrees).start();
        ObjectAnimator.ofFloat(secondLayout, "rotation", secondLayout.getRotation(), degrees).start();
        ObjectAnimator.ofFloat(titleView, "rotation", titleView.getRotation(), degrees).start();
        ObjectAnimator.ofFloat(closeButton, "rotation", closeButton.getRotation(), degrees).start();
        // New title params on each call: for 0 the title sits top-centre 20dp down, for -90
        // centre-start 30dp in, and any other value leaves no gravity set.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (degrees == 0) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams.setMargins(0, DensityUtils.dpToPx(getContext(), 20), 0, 0);
        } else if (degrees == -90) {
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            layoutParams.setMargins(DensityUtils.dpToPx(getContext(), 30), 0, 0, 0);
        }
        titleView.setLayoutParams(layoutParams);
        // The close button's current params are reused and edited, so for angles other than 0 and
        // -90 it keeps its last placement.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        if (degrees == 0) {
            params.gravity = Gravity.BOTTOM | Gravity.END;
            params.setMargins(0, 0, DensityUtils.dpToPx(getContext(), 130), DensityUtils.dpToPx(getContext(), 30));
        } else if (degrees == -90) {
            params.gravity = Gravity.TOP | Gravity.END;
            // Example: from onResume, screenRotation 0 gives -90 and moves the close button to the
            // top end, 50dp down and 130dp in.
            params.setMargins(0, DensityUtils.dpToPx(getContext(), 50), DensityUtils.dpToPx(getContext(), 130), 0);
        }
        closeButton.setLayoutParams(params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener2 != null) {
            // Runs after super.onDismiss and passes null as the view.
            dismissListener2.onClick(null);
        }
    }

    @Override
    public Size getDialogSize() {
        return new Size(-1, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling, for example with back, also ends in onDismiss and so notifies
        // dismissListener2.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view looked up here is kept in a field that rotateViews reads later.
        rootView = inflater.inflate(LabelRes.dialog_video_guide, container, false);
        titleView = rootView.findViewById(ViewIds.video_guide_title);
        firstLayout = rootView.findViewById(ViewIds.video_guide_first_layout);
        secondLayout = rootView.findViewById(ViewIds.video_guide_second_layout);
        final TextureView textureView = rootView.findViewById(ViewIds.video_guide_first_texture);
        final MediaPlayer firstPlayer = new MediaPlayer();
        firstPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // On completion the same player starts again, so the video loops.
        firstPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                firstPlayer.start();
            }
        });
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            private Surface playerSurface;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface exists only from this point, so the video is loaded here rather than
                // in onCreateView.
                playerSurface = new Surface(surface);
                firstPlayer.setSurface(playerSurface);
                int raw = CaptureSettings.isSimpleMode() ? RawRes.guide_video_first_alt : RawRes.guide_video_first;
                final String path = "android.resource://" + getContext().getPackageName() + "/" + (raw);
                try {
                    firstPlayer.reset();
                    firstPlayer.setDataSource(getActivity(), Uri.parse(path));
                    // prepare blocks until the player is ready; on IOException the trace is
                    // printed and start is never reached.
                    firstPlayer.prepare();
                    firstPlayer.start();

                    // After setup the first video keeps playing only when wheelEnabled is true,
                    // matching the first checkbox being checked below.
                    if (!settings.wheelEnabled)
                        firstPlayer.pause();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Releases the player and the surface; returning true lets the TextureView release
                // its SurfaceTexture, and the player cannot be used afterwards.
                firstPlayer.release();
                if (playerSurface != null) playerSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        final TextureView texture2View = rootView.findViewById(ViewIds.video_guide_second_texture);
        final MediaPlayer secondPlayer = new MediaPlayer();
        secondPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        secondPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                secondPlayer.start();
            }
        });
        texture2View.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            private Surface playerSurface;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                playerSurface = new Surface(surface);
                secondPlayer.setSurface(playerSurface);
                int raw2 = CaptureSettings.isSimpleMode() ? RawRes.guide_video_second_alt : RawRes.guide_video_second;
                final String path2 = "android.resource://" + getContext().getPackageName() + "/" + (raw2);
                try {
                    secondPlayer.reset();
                    secondPlayer.setDataSource(getActivity(), Uri.parse(path2));
                    secondPlayer.prepare();
                    secondPlayer.start();

                    // The opposite of the first player: the second video keeps playing only when
                    // wheelEnabled is false.
                    if (settings.wheelEnabled)
                        secondPlayer.pause();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                secondPlayer.release();
                if (playerSurface != null) playerSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        final CheckBox firstCheck = rootView.findViewById(ViewIds.video_guide_first_check);
        final CheckBox secondCheck = rootView.findViewById(ViewIds.video_guide_second_check);
        // Set before the listeners are attached, so this initial check neither starts a player nor
        // calls setFilterEnabled.
        if (settings.wheelEnabled)
            firstCheck.setChecked(true);
        else secondCheck.setChecked(true);

        firstCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the first box unchecks the second, whose listener then pauses the
                // second player, before the filter is enabled. Unchecking a box directly only
                // pauses its player, which leaves both boxes unchecked and the setting unchanged.
                if (isChecked) {
                    firstPlayer.start();
                    secondCheck.setChecked(false);
                    settings.setFilterEnabled(true);
                } else {
                    firstPlayer.pause();
                }
            }
        });
        secondCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecks the first box before anything else, which pauses the first player
                    // through its listener, then starts this video and disables the filter.
                    firstCheck.setChecked(false);
                    secondPlayer.start();
                    settings.setFilterEnabled(false);
                } else {
                    secondPlayer.pause();
                }
            }
        });

        closeButton = rootView.findViewById(ViewIds.video_guide_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss ends in onDismiss, which calls dismissListener2 if it is set.
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Must be called before onCreateView.
     */
    public void setSettings(CameraController settings) {
        this.settings = settings;
    }

    public void setDismissListener2(View.OnClickListener dismissListener2) {
        this.dismissListener2 = dismissListener2;
    }
}
