/*
 * Defines the abstract camera backend that CameraView drives: subclasses supply preview, capture,
 * recording, exposure, focus, zoom and format control through the abstract methods. This base
 * class holds public capability flags plus zoom, paused and recording state, which CameraView
 * reads directly. Events go back through the ControllerCallback given at construction, and the
 * CameraListener preview is kept alongside it for the backend's use. Static fields hold manual
 * exposure values, orientation, zoom level and time-lapse support, and every instance sees them.
 */
package com.dy.capture.camera;

import android.net.Uri;

import app.display.AspectRatio;
import app.display.Size2;
import display.VideoQuality;

import render.CameraListener;

import java.util.Set;

public abstract class CameraController {
    /**
     * CameraView's isXxxSupported getters read these flags directly; they answer false until a
     * subclass sets them, since boolean fields start false.
     */
    public boolean uhdSupported;
    public boolean fullHd60Supported;
    public boolean highSpeedSupported;
    public boolean uhd60Supported;
    public boolean hd60Supported;
    public boolean stabilizationSupported;
    public float zoom;
    public final CameraListener preview;
    public final ControllerCallback callback;
    public boolean paused;
    /**
     * CameraView.isRecording ORs this with the preview's own recording state, so CameraView.stop
     * stops recording when either one is set.
     */
    public boolean recording;
    /**
     * Static state is shared by every backend and survives a controller swap. CameraView.release
     * resets the manual ISO and shutter and the orientation.
     */
    public static String sManualIso;
    public static String sManualShutter;
    public static int sOrientation = 1;
    public static float sZoomLevel;
    public static boolean sTimeLapseUhdSupported;
    public static boolean sTimeLapseFullHdSupported;


    /**
     * Both references are final, so a controller keeps one preview and one callback for its life;
     * CameraView changes backend by building a new controller with the same pair.
     */
    public CameraController(ControllerCallback callback, CameraListener preview) {
        this.callback = callback;
        this.preview = preview;
    }

    /**
     * CameraView.CallbackDispatcher implements this and forwards each event to every registered
     * CameraView.Callback.
     */
    public interface ControllerCallback {
        void onCameraClosed();

        void onCameraOpened();

        void onPictureTaken(byte[] data);

        void onCameraSwitched();

        void onVideoRecorded(Uri videoUri);

        void onExposureInfo(String shutterSpeed, String iso, String ev);

    }

    /**
     * CameraView.start calls this only when not already started, and ignores the returned flag.
     */
    public abstract boolean startPreview();

    public abstract void resetAutoExposure();

    public abstract boolean isFrontFacing();

    public abstract void cancelFocus();

    public abstract void stopRecording();

    public abstract boolean setAspectRatio(AspectRatio ratio);

    public abstract AspectRatio getAspectRatio();

    public abstract void setPictureSize(Size2 size);

    public abstract Size2 getPictureSize();

    public abstract void stepExposure(boolean up);

    public abstract void setExposure(double deltaExposure);

    public abstract void setFlash(int flash);

    public abstract void setFlashMode(int flashMode);

    public abstract Size2 getPreviewSize();

    public abstract boolean isOpened();

    public abstract void capturePhoto();

    public abstract void setWhiteBalance(int wbMode);

    public abstract void stopPreview();

    public abstract void captureBurst();

    public abstract float getLensDistance();

    public abstract float getZoom();

    public abstract float getMaxZoom();

    public abstract float getMinZoom();

    public abstract Float getMinLensDistance();

    public abstract boolean setLensDistance(float distance);

    public abstract Set<AspectRatio> getSupportedAspectRatios();

    public abstract int getFlashMode();

    public abstract void setZoomLevel(float level);

    public abstract void setCustomParameter(String key, String value);

    public abstract String[] getCameraIds();

    public abstract VideoQuality getVideoQuality();

    public abstract void setVideoQuality(VideoQuality quality);

    public abstract void setDisplayOrientation(int orientation);

    /**
     * @param x                      The x coordinate of the preview focal point
     * @param y                      The y coordinate of the preview focal point
     */
    public abstract void focusAt(float x, float y, boolean isSupportMeteringRegin);

    /**
     * CameraView.capture passes its amount, temporary and deferred arguments here in that order,
     * and returns this result as its own.
     */
    public abstract boolean startRecording(float time, boolean timeLapse, boolean flipped);

    /**
     * Called before a MODE_SLOW swap while the camera faces the front, and posted to the main
     * thread by CameraView.switchCamera.
     */
    public abstract void switchCamera();
}
