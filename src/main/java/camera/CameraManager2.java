package camera;

import android.hardware.Camera;

import com.pelroria.camera.CaptureApplication;

import app.camera.CameraPrefs;

/**
 * The phone's cameras by numeric id: which one is in use (the facing CameraPrefs stores, which
 * the camera backend writes when switching) and how each is mounted.
 */
public class CameraManager2 {
    public static final CameraManager2 instance = new CameraManager2();

    public static CameraManager2 getInstance() {
        return instance;
    }

    public int getCameraId() {
        return Integer.parseInt(CameraPrefs.getFacing(CaptureApplication.instance));
    }

    public boolean isFrontCamera() {
        return getCameraId() == getFrontCameraId();
    }

    /**
     * Id of the first front camera, or -1 when there is none.
     */
    public int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera.CameraInfo getFrontCameraInfo() {
        return getInfo(getFrontCameraId());
    }

    public Camera.CameraInfo getBackCameraInfo() {
        return getInfo(findCamera(Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    public int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Facing and sensor orientation of camera id; an empty info (orientation 0) for -1.
     */
    public Camera.CameraInfo getInfo(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (id >= 0) {
            Camera.getCameraInfo(id, info);
        }
        return info;
    }
}
