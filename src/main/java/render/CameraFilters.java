package render;

import android.content.Context;

import app.scene.Scene;

import filter.FairyTaleFilter;
import filter.SmoothFilter;

import render.filter.SceneFilter;

import scene.SceneManager;

/**
 * Builds the preview scene for a filter type: 1 smoothing, 2 fairy tale, 100 face beautify,
 * HITCHCOCK the Hitchcock zoom; any other type draws the camera image unchanged.
 */
public final class CameraFilters {

    public static final int HITCHCOCK = 200;

    /**
     * Non-zero sends photos and recordings through the GL preview instead of the camera backend.
     */
    public static int PREVIEW_CAPTURE = 0;

    /** The face beautify filter last built; CameraParams.setExposureLevel sets its strength. */
    public static SceneFilter faceFilter;

    private static final CameraFilters INSTANCE = new CameraFilters();

    private CameraFilters() {
    }

    public static CameraFilters getInstance() {
        return INSTANCE;
    }

    public static Scene createFilter(int type, Context context) {
        switch (type) {
            case 1:
                return new Scene(new SmoothFilter());
            case 2:
                return new Scene(new FairyTaleFilter());
            case 100:
                faceFilter = new SceneFilter();
                return new Scene(faceFilter);
            case HITCHCOCK:
                return SceneManager.getScene();
            default:
                return new Scene();
        }
    }

    /**
     * Sets the Hitchcock zoom, 0 to ExternalScene.MAX_POSITION.
     */
    public void setStrength(float strength) {
        SceneManager.getScene().setPosition(strength);
    }
}
