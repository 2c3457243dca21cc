package render;

import android.view.Surface;
import android.view.View;

import java.io.File;

import app.render.FrameCallback;
import app.scene.Scene;

/**
 * The camera preview as CameraView and the camera backends see it: the view to show, the surface
 * the camera draws into and its size, and the preview's own filter, read-back and capture path.
 */
public interface CameraListener {

    View getView();

    void setFilter(Scene scene);

    void setFrameCallback(FrameCallback callback);

    /**
     * Records the preview into out, stopping after minutes when positive.
     */
    void capture(boolean frontFacing, File out, float minutes);

    void stopRecording();

    boolean isRecording();

    void toggleRecording();

    void takePicture();

    void release();

    void setPreviewEnabled(boolean enabled);

    /**
     * The backend's sink for size changes of the preview surface.
     */
    void setCallback(FrameSink sink);

    /**
     * Stores the preview surface size that getWidth/getHeight report.
     */
    void setSize(int width, int height);

    boolean isReady();

    /**
     * Size of the camera buffers drawn into getSurface.
     */
    void setBufferSize(int width, int height);

    Surface getSurface();

    int getWidth();

    int getHeight();

    /**
     * The class whose output sizes the camera offers for this preview.
     */
    Class getOutputClass();

    void setFlashMode(int flashMode);
}
