package com.dy.capture.view.timelapse;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.camera.CameraController;

/**
 * Time-lapse overlay of the camera screen: shows the last frame taken while a time-lapse runs.
 * interval is the time between two frames in seconds (played back at 30 fps).
 */
public class TimeLapseView extends ImageView {
    public static float interval = 1.0f;
    public CameraController cameraPresent;
    public int frameCount;

    public TimeLapseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraPresent(CameraController cameraPresent) {
        this.cameraPresent = cameraPresent;
    }

    public void setUiRotation(int rotation) {
        ObjectAnimator.ofFloat(this, "rotation", getRotation(), rotation).start();
    }

    public boolean isConfigured() {
        return interval > 0;
    }

    public void addFrame(Bitmap frame) {
        frameCount++;
        setImageBitmap(frame);
        setVisibility(VISIBLE);
    }

    public void onRecordFinished() {
        frameCount = 0;
        setImageDrawable(null);
        setVisibility(GONE);
    }
}
