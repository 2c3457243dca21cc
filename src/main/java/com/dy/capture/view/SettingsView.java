/*
 * Container for three quick-settings panels (camera, gimbal, other), each inflated from its
 * ViewStub the first time a matching ViewAction asks for it and then only shown or hidden. Before
 * any panel is shown, hideSettingsViews makes the container visible and hides all panels. FOCUS
 * and FOCUS_LOCK events, and any CaptureMode change, hide the whole container. rotateViews turns
 * the container and repositions it for the new orientation. The camera panel receives the
 * controller only when it is inflated, so setCameraPresent must come before the first
 * SHOW_CAMERA_SETTINGS_VIEW.
 */
package com.dy.capture.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.camera.CameraController;
import app.camera.CameraController.CaptureMode;

import app.bravilin.ViewAction;

import app.res.DimenRes;
import app.res.ViewIds;

import org.greenrobot.eventbus.ThreadMode;

/** Quick settings container view **/

public class SettingsView extends FrameLayout {
    public CameraSettingsView cameraSettingsView;
    public GimbalSettingsView gimbalSettingsView;
    public OtherSettingsView otherSettingsView;

    /**
     * A ViewStub can inflate only once. The null checks on the panel fields make each stub inflate
     * at most one time.
     */
    public ViewStub cameraStub;
    public ViewStub gimbalStub;
    public ViewStub otherStub;

    public CameraController camera;

    public SettingsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public final void initViews(Context context) {
    }

    public final void bindViews() {
        cameraStub = findViewById(ViewIds.camera_settings_stub);
        gimbalStub = findViewById(ViewIds.gimbal_settings_stub);
        otherStub = findViewById(ViewIds.other_settings_stub);
    }

    public void onAttachSetup() {
    }

    /**
     * The container animates to the target angle. At 0 or -180 it is pinned top-start with the
     * start margin; any other angle centres it with no margins. The cast assumes the parent is a
     * FrameLayout.
     */
    public void rotateViews(int rotation) {
        ObjectAnimator.ofFloat(this, "rotation", getRotation(), rotation).start();
        FrameLayout.LayoutParams params = (LayoutParams) this.getLayoutParams();
        if (rotation == -180 | rotation == 0) {
            params.gravity = Gravity.START | Gravity.TOP;
            params.setMargins((int) getResources().getDimension(DimenRes.settings_margin_start), 0, 0, 0);
        } else {
            params.gravity = Gravity.CENTER;
            params.setMargins(0, 0, 0, 0);
        }
        if (gimbalSettingsView != null) {
            gimbalSettingsView.applyRotation(rotation);
        }
        if (cameraSettingsView != null) {
            cameraSettingsView.setScreenRotation(rotation);
        }
        if (otherSettingsView != null) {
            otherSettingsView.applyRotation(rotation);
        }
    }

    public void refreshCameraSettings() {
        if (cameraSettingsView != null) {
            cameraSettingsView.updateShootMode();
        }
    }

    /**
     * Despite the name, this makes the container visible and hides only the panels, ready for the
     * caller to show one.
     */
    public final void hideSettingsViews() {
        setVisibility(VISIBLE);
        if (cameraSettingsView != null) {
            cameraSettingsView.setVisibility(View.GONE);
        }
        if (gimbalSettingsView != null) {
            gimbalSettingsView.setVisibility(View.GONE);
        }
        if (otherSettingsView != null) {
            otherSettingsView.setVisibility(View.GONE);
        }
    }

    public final void onDetachSetup() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregistering on detach, so only attached instances get
        // events.
        EventBus.getDefault().register(this);
        onAttachSetup();
        onDetachSetup();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction action) {
        switch (action) {
            case SHOW_CAMERA_SETTINGS_VIEW:
                hideSettingsViews();
                if (cameraSettingsView == null) {
                    cameraSettingsView = (CameraSettingsView) cameraStub.inflate();
                    // The controller is handed over only at first inflation; later
                    // setCameraPresent calls do not reach an existing panel.
                    cameraSettingsView.setCameraPresent(camera);
                } else {
                    cameraSettingsView.setVisibility(VISIBLE);
                }
                break;
            case SHOW_GIMBAL_SETTINGS_VIEW:
                hideSettingsViews();
                if (gimbalSettingsView == null) {
                    gimbalSettingsView = (GimbalSettingsView) gimbalStub.inflate();
                } else {
                    gimbalSettingsView.setVisibility(VISIBLE);
                }
                break;
            case SHOW_OTHER_SETTINGS_VIEW:
                hideSettingsViews();
                if (otherSettingsView == null) {
                    otherSettingsView = (OtherSettingsView) otherStub.inflate();
                } else {
                    otherSettingsView.setVisibility(VISIBLE);
                }
                break;
            case FOCUS:
            case FOCUS_LOCK:
                setVisibility(View.GONE);
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CaptureMode mode) {
        // Any mode change hides the container and refreshes the spinner hints of whichever panels
        // have been inflated.
        setVisibility(View.GONE);
        if (cameraSettingsView != null) {
            cameraSettingsView.refreshSpinnerTips();
        }
        if (gimbalSettingsView != null) {
            gimbalSettingsView.refreshSpinnerTips();
        }
        if (otherSettingsView != null) {
            otherSettingsView.refreshSpinners();
        }
    }

    public void setCameraPresent(CameraController camera) {
        this.camera = camera;
    }
}
