package render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.View;

import java.io.File;

import app.render.FrameCallback;
import app.render3.CaptureRenderer;
import app.scene.Scene;

/**
 * CameraView's preview: a GLSurfaceView that CaptureRenderer draws the camera texture into,
 * through the chosen filter scene. The camera writes into getSurface, a Surface over the
 * renderer's SurfaceTexture. The renderer reports its surface size here, and it is passed on to
 * the camera backend's sink, which then builds its capture session.
 */
public class CameraPreview implements CameraListener, FrameSink {
    public final GLSurfaceView view;
    public final CaptureRenderer renderer;
    public FrameSink callback;
    public FrameCallback frameCallback;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public int width;
    public int height;

    public CameraPreview(Context context) {
        view = new GLSurfaceView(context);
        renderer = new CaptureRenderer(view);
        renderer.setFrameSink(this);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setFilter(Scene scene) {
        renderer.switchScene(scene);
    }

    @Override
    public void setFrameCallback(FrameCallback callback) {
        frameCallback = callback;
        renderer.setFrameCallback(callback);
    }

    /**
     * The preview has no video encoder; recordings go through the camera backend
     * (CameraFilters.PREVIEW_CAPTURE is 0), so a request here is reported as an error.
     */
    @Override
    public void capture(boolean frontFacing, File out, float minutes) {
        if (frameCallback != null) {
            frameCallback.onError(new IllegalStateException("The preview cannot record " + out));
        }
    }

    @Override
    public void stopRecording() {
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    /**
     * The preview's counterpart of the backend's 15-shot burst: 15 frames read back as pictures.
     */
    @Override
    public void toggleRecording() {
        renderer.captureBurst();
    }

    @Override
    public void takePicture() {
        renderer.captureOnce();
    }

    @Override
    public void release() {
        renderer.releaseSurfaceTexture();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Turns the read-back of preview frames to the FrameCallback (tracking) on or off.
     */
    @Override
    public void setPreviewEnabled(boolean enabled) {
        renderer.setReadbackEnabled(enabled);
    }

    @Override
    public void setCallback(FrameSink sink) {
        callback = sink;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isReady() {
        return renderer.getSurfaceTexture() != null;
    }

    @Override
    public void setBufferSize(int width, int height) {
        renderer.getSurfaceTexture().getTexture().setDefaultBufferSize(width, height);
        renderer.updateProjection(width, height, true);
    }

    /**
     * A Surface over the renderer's current SurfaceTexture, made again when the GL context and
     * with it the texture were recreated.
     */
    @Override
    public Surface getSurface() {
        SurfaceTexture texture = renderer.getSurfaceTexture().getTexture();
        if (surface == null || surfaceTexture != texture) {
            if (surface != null) {
                surface.release();
            }
            surfaceTexture = texture;
            surface = new Surface(texture);
        }
        return surface;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Class getOutputClass() {
        return SurfaceTexture.class;
    }

    /**
     * The flash is driven by the backend's capture requests; the preview draws nothing for it.
     */
    @Override
    public void setFlashMode(int flashMode) {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        if (callback != null) {
            callback.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        if (callback != null) {
            callback.onSurfaceDestroyed();
        }
    }
}
