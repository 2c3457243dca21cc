/*
 * Camera preview overlay that turns touches and remote commands into focus, exposure and zoom
 * calls on a CameraController. Because onInterceptTouchEvent claims every event, onTouchEvent
 * feeds each one to a scale detector for pinch zoom and to a gesture detector: a tap focuses, a
 * long press locks focus, and a scroll over the shown panel sets exposure. A main-looper Handler
 * runs four timed messages: 1 hides the focus panel, 2 deactivates the zoom bar, and 3 and 4
 * repeat zoom in or out every 20 ms. onFinishInflate binds the children, onAttachedToWindow builds
 * detectors and animators, and setCameraPresent and setZoomView supply the controller and zoom
 * bar.
 */
package com.dy.capture.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.camera.CameraController;
import app.camera.CameraPrefs;
import app.capture.ui.BaseCameraActivity;
import app.command.CameraAction;
import app.command.CommandMessage;
import app.bravilin.ViewAction;
import app.util.BurstProgressEvent;

import cap.publics.widget.VerticalSeekBar;

import org.greenrobot.eventbus.ThreadMode;

import app.density.DensityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import res.StringIds;
import app.res.ViewIds;

public class PingTouchView extends FrameLayout {
    /**
     * Panel placed at the touch point by moveFocusView and shown until message 1 hides it, 5
     * seconds after the last tap or scroll.
     */
    public LinearLayout rotatePanel;
    public ImageView focusImage;
    public VerticalSeekBar seekBarPrimary;
    public VerticalSeekBar seekBarSecondary;

    public CameraController cameraController;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public AnimatorSet focusAnimator;
    public AnimatorSet lockAnimator;

    public ZoomSeekbar zoomSeekbar;

    public int rotationAngle;
    /**
     * Set by showFocus; message 1 reads it to decide whether the focus survives the panel hiding.
     */
    public boolean focusLocked;
    /**
     * Mirrors cameraController.isTemplateMode() after each CaptureMode event; while true,
     * rotateViews leaves the zoom bar at its -90 layout.
     */
    public boolean landscape;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Rate grows with the remote lever's distance from rest: zoomOffset 50 gives 0.075, so
            // each 20 ms step applies 1.075 (zoom in) or 0.925 (zoom out).
            float zoomRate = zoomOffset * 0.0015f;
            switch (msg.what) {
                case 1:
                    rotatePanel.setVisibility(View.GONE);
                    // A locked focus is kept when the panel hides; otherwise the tap focus is cancelled.
                    if (!focusLocked) {
                        cameraController.cancelFocus();
                    }
                    break;
                case 2:
                    zoomSeekbar.deactivate();
                    break;
                case 3:
                    applyZoom(1.0f + zoomRate);

                    // The loop reschedules itself until the controller reports max zoom, or until
                    // a centred remote command removes all messages.
                    if (cameraController.getZoom() < cameraController.getMaxZoom()) {
                        sendEmptyMessageDelayed(3, 20);
                    }
                    break;
                case 4:
                    applyZoom(1 - zoomRate);
                    if (cameraController.getZoom() > cameraController.getMinZoom()) {
                        sendEmptyMessageDelayed(4, 20);
                    }
                    break;
            }
        }
    };

    /**
     * Distance of the remote zoom lever from its resting value 150, written by the CommandMessage
     * handler and read by messages 3 and 4.
     */
    public int zoomOffset;

    public ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (cameraController.mode == CameraController.CaptureMode.MODE_PANO) {
                EventBus.getDefault().post(new BurstProgressEvent(rotatePanel.getContext().getString(StringIds.zoomUnsupportedInPano)));
                return false;
            } else {
                // The panel is hidden directly, so the pending message 1 is dropped and
                // cancelFocus is not called for this pinch.
                handler.removeMessages(1);
                rotatePanel.setVisibility(View.GONE);
                return super.onScaleBegin(detector);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The factor is relative to the previous scale event, so each call applies a small
            // step and the steps multiply over the pinch.
            float scale = detector.getScaleFactor();

            applyZoom(scale);

            return true;
        }

    };

    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        // Fraction left over from rounding, carried into the next scroll so slow drags of under
        // one step still add up.
        private float scrollRemainder;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            showFocus(e, false);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Message 1 is pending only while the focus panel is shown, so scrolling adjusts
            // exposure only then.
            if (handler.hasMessages(1)) {
                float dis;
                if (BaseCameraActivity.isUpright()) {
                    dis = distanceX / 8;
                } else {
                    dis = distanceY / 8;
                }

                // Example: progress 50, distanceX 12 upright gives dis 1.5 and target 51.5, which
                // rounds to 52 and leaves -0.5 for the next event.
                float target = seekBarPrimary.getProgress() + dis + scrollRemainder;
                int progress = Math.round(target);
                scrollRemainder = target - progress;
                // A move past 0 or 100 is dropped without touching the bars or exposure.
                if (progress < 0 || progress > 100) {
                    return false;
                }
                seekBarPrimary.setProgress(progress);
                seekBarSecondary.setProgress(progress);
                seekBarPrimary.setSecondaryProgress(100);
                seekBarSecondary.setSecondaryProgress(100);

                // Each accepted scroll restarts the 5-second hide timer, so the panel stays up
                // while the user drags.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000);

                // Maps progress to exposure from 1.0 at 0, through 0 at 50, to -1.0 at 100.
                cameraController.setExposure((50 - progress) / 50.0f);

            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            showFocus(e, true);
        }
    };

    public PingTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming every event keeps children from consuming touches, so all gestures reach
        // onTouchEvent.
        return true;
    }

    /**
     * Needs focusImage already bound, which onFinishInflate does before the view is attached.
     */
    public final void setupGesturesAndAnimations() {

        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);

        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // The first pair animates scaleX and scaleY together into a quick 200 ms pulse for a plain
        // focus.
        ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(focusImage, "scaleX", 1.1f, 0.8f, 1.0f);
        ObjectAnimator rotateAnima = ObjectAnimator.ofFloat(focusImage, "scaleY", 1.1f, 0.8f, 1.0f);
        focusAnimator = new AnimatorSet();
        focusAnimator.setDuration(200);
        focusAnimator.playTogether(alphaAnima, rotateAnima);

        // The second pair makes a longer 500 ms double pulse, started for a locked focus.
        alphaAnima = ObjectAnimator.ofFloat(focusImage, "scaleX", 1.0f, 1.5f, 0.8f, 1.5f, 1.0f);
        rotateAnima = ObjectAnimator.ofFloat(focusImage, "scaleY", 1.0f, 1.5f, 0.8f, 1.5f, 1.0f);
        lockAnimator = new AnimatorSet();
        lockAnimator.setDuration(500);
        lockAnimator.playTogether(alphaAnima, rotateAnima);
    }

    public final void bindViews() {
        rotatePanel = findViewById(ViewIds.rotatePanel);
        focusImage = findViewById(ViewIds.focusImage);
        seekBarPrimary = findViewById(ViewIds.seekBarPrimary);
        seekBarSecondary = findViewById(ViewIds.seekBarSecondary);
    }

    public void rotateViews(int angle) {
        ObjectAnimator.ofFloat(rotatePanel, "rotation", rotatePanel.getRotation(), angle).start();
        rotationAngle = angle;

        // In template mode the zoom bar keeps the -90 layout set by the CaptureMode handler, so
        // device rotation does not move it.
        if (!landscape) {
            updateZoomLayout(angle);
        }
    }

    public final void applyZoom(float factor) {
        if (cameraController.useLensZoom) {
            cameraController.applyZoom(false, factor);
        } else {
            if (cameraController.isHitchcockMode()) {
                EventBus.getDefault().post(new BurstProgressEvent(rotatePanel.getContext().getString(StringIds.zoomUnsupportedInHitchcock)));
            } else {
                // Halves the step and inverts it: factor 1.2 becomes 1 + 0.1 = 1.1, and 2 - 1.1
                // passes 0.9 to zoomBy.
                cameraController.zoomBy(false, 2.0f - (1 + (factor - 1) / 2));
            }
        }
    }

    public final void updateZoomLayout(int angle) {
        ObjectAnimator.ofFloat(zoomSeekbar, "rotation", zoomSeekbar.getRotation(), angle).start();

        // The bar is always 300 by 80 dp; angle 0 docks it bottom centre, -90 docks it at the end
        // edge, and other angles set neither gravity nor margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 300), DensityUtils.dpToPx(getContext(), 80));
        if (angle == 0) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, 0, 0, DensityUtils.dpToPx(getContext(), 40));
        } else if (angle == -90) {
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.setMargins(0, 0, DensityUtils.dpToPx(getContext(), 40), 0);
        }
        zoomSeekbar.setLayoutParams(params);
    }

    public final void moveFocusView(float eventX, float eventY) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotatePanel.getLayoutParams();
        // Margins from the top-left centre the panel on the touch point using its measured size.
        params.setMargins((int) (eventX - rotatePanel.getMeasuredWidth() / 2), (int) (eventY - rotatePanel.getMeasuredHeight() / 2), 0, 0);
        rotatePanel.setLayoutParams(params);

        boolean rightPart;
        // The half of the screen is judged along the axis that matches the device's orientation,
        // and the bar on the opposite side is shown.
        if (BaseCameraActivity.isUpright()) {
            rightPart = eventY > (getHeight() / 2);
        } else {
            rightPart = eventX < getWidth() / 2;
        }

        if (rightPart) {
            seekBarPrimary.setVisibility(View.INVISIBLE);
            seekBarSecondary.setVisibility(View.VISIBLE);
        } else {
            seekBarPrimary.setVisibility(View.VISIBLE);
            seekBarSecondary.setVisibility(View.INVISIBLE);
        }
    }

    public final void showFocus(MotionEvent event, boolean locked) {
        focusLocked = locked;
        rotatePanel.setVisibility(View.VISIBLE);
        // Both bars restart at 50, which maps to exposure 0 in onScroll.
        seekBarPrimary.setProgress(50);
        seekBarSecondary.setProgress(50);
        seekBarPrimary.setSecondaryProgress(0);
        seekBarSecondary.setSecondaryProgress(0);

        if (locked) {
            lockAnimator.start();
            EventBus.getDefault().post(ViewAction.FOCUS_LOCK);
        } else {
            focusAnimator.start();
            EventBus.getDefault().post(ViewAction.FOCUS);
        }

        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 5000);

        moveFocusView(event.getX(), event.getY());

        // Width is derived from the height by the preview's aspect ratio: a height of 1080 gives
        // 1440 at 4:3, so a tap at x 720 focuses at 0.5.
        int width = getHeight();
        int height = getHeight();

        if (CameraPrefs.isAspectRatioZero(getContext())) {
            width = width * 4 / 3;
        } else {
            width = width * 16 / 9;
        }

        cameraController.focusAt((event.getX() / width), (event.getY() / height), locked);
    }

    public void showZoomBar(String text, float zoomRatio, boolean gravity) {

        zoomSeekbar.setProgressAndLabel(zoomRatio, text, gravity);

        // When gravity is true the bar deactivates 2 seconds after the last call; when false it
        // stays active.
        if (gravity) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupGesturesAndAnimations();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering stops both @Subscribe handlers from firing after the view leaves the
        // window.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraController.CaptureMode mode) {
        // The zoom bar is moved only when template mode changes: entering forces -90, and leaving
        // restores the last device rotation.
        if (landscape && !cameraController.isTemplateMode()) {
            updateZoomLayout(rotationAngle);

        } else if (!landscape && cameraController.isTemplateMode()) {
            updateZoomLayout(-90);
        }
        landscape = cameraController.isTemplateMode();
    }

    public void setZoomView(ZoomSeekbar seekbar) {
        zoomSeekbar = seekbar;
        zoomSeekbar.setOnProgressChangeListener(new ZoomSeekbar.ProgressListener() {
            @Override
            public void onProgressChanged(float progress) {
                if (CameraController.useLensZoom) {
                    // Progress 0 maps to min zoom and 1 to max: with min 1 and max 5, progress 0.5
                    // gives 3.
                    float value = cameraController.getMinZoom() + progress * (cameraController.getMaxZoom() - cameraController.getMinZoom());
                    cameraController.applyZoom(true, value);
                } else {
                    // Without lens zoom the value runs down from getMinLensDistance() at progress
                    // 0 to zero at progress 1.
                    float zoom = cameraController.getMinLensDistance() - progress * cameraController.getMinLensDistance();
                    cameraController.zoomBy(true, zoom);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming even
        // though onDown returns false.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        return true;
    }

    public void setCameraPresent(CameraController camera) {
        cameraController = camera;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandMessage msg) {
        if (msg.action == CameraAction.ZOOM) {
            // Hitchcock mode ignores remote zoom silently, while pano mode shows a notice.
            if (cameraController.mode == CameraController.CaptureMode.MODE_HITCHCOCK) {
                return;
            }

            if (msg.payload == null) {
                return;
            }

            if (cameraController.mode == CameraController.CaptureMode.MODE_PANO) {
                EventBus.getDefault().post(new BurstProgressEvent(rotatePanel.getContext().getString(StringIds.zoomUnsupportedInPano)));
                return;
            }

            byte[] remote = (byte[]) msg.payload;
            // Byte 4 read unsigned gives the lever position 0 to 255.
            int zoomPos = (remote[4] & 0xFF);

            // 150 is the resting position; the distance from it sets the zoom speed
            zoomOffset = Math.abs(zoomPos - 150);

            if (zoomPos < 150) {
                // A loop already running in the same direction is left alone so steps don't
                // double; the opposite loop is stopped first.
                if (!handler.hasMessages(3)) {
                    handler.removeMessages(4);
                    handler.sendEmptyMessage(3);
                }
            } else if (zoomPos > 150) {
                if (!handler.hasMessages(4)) {
                    handler.removeMessages(3);
                    handler.sendEmptyMessage(4);
                }
            } else {
                // A centred lever stops both zoom loops, also drops any pending panel hide, and
                // deactivates the zoom bar 2 seconds later.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(2, 2000);
            }
        }

    }

}
