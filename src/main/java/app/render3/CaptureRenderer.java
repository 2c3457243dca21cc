/*
 * Draws the camera preview from an external OES texture and can read the pixels back or capture
 * bitmaps. It runs in when-dirty mode: onFrameAvailable counts new camera frames and requests a
 * render, and drawFrame latches one texture update per counted frame. drawFrame then draws the
 * camera quad through a model-view-projection matrix, with an optional second scene (scene2) and
 * overlay on top. Readback of the RGBA pixels goes to a FrameCallback, or a rotated and mirrored
 * Bitmap is built when a capture is pending. Scene switches, overlay attachment and texture
 * release are queued to run on the GL thread.
 */
package app.render3;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;

import app.util.BurstProgressEvent;

import app.capture.ui.BaseCameraActivity;

import com.dy.capture.camera.CameraParams;

import app.render.FrameCallback;
import render.FrameSink;
import app.display.Size2;

import app.overlay.Overlay;

import app.scene.ExternalScene;
import app.scene.Scene;

import org.greenrobot.eventbus.EventBus;

public class CaptureRenderer extends BaseRenderer implements SurfaceTexture.OnFrameAvailableListener {

    public Scene scene2;

    public final GLSurfaceView surfaceView;

    /**
     * These are static and set by onResize, so every instance shares the last surface size and the
     * downscale factor.
     */
    public static int downscaleFactor;
    public static int frameWidth;
    public static int frameHeight;

    public boolean sceneChanged;

    public OesTexture surfaceTexture;
    public int textureId;
    public SceneDrawer sceneDrawer;

    public ByteBuffer pixelBuffer;

    public boolean readbackEnabled = false;
    public int captureCountdown = 0;
    public int frameCounter = 0;

    public float[] mvpMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public float[] modelMatrix = new float[16];
    public float[] rotate90Matrix = new float[16];
    public float[] rotateMinus90Matrix = new float[16];
    public float[] rotate180Matrix = new float[16];
    public float[] viewMatrix = new float[16];
    public float[] textureMatrix = new float[16];
    public Size2 previewSize;
    public FrameSink frameSink;
    public FrameCallback frameCallback;

    public int rotation = 0;

    public float aspectScale = 1.0f;
    public float aspectRatio = 1.0f;
    public float scale = 1.0f;
    public float targetScale = 1.0f;

    public ViewFrame viewFrame;
    public Overlay overlay;

    public int frameAvailableCount = 0;
    public int frameDrawnCount = 0;

    public CaptureRenderer(GLSurfaceView view) {
        surfaceView = view;

        // Requests an ES 2 config with 8-bit RGB and no depth buffer, matching the ES 2 context
        // factory.
        view.setEGLConfigChooser(new DepthConfigChooser(false));
        view.setEGLContextFactory(new Gles2ContextFactory());
        view.setRenderer(this);
        // In when-dirty mode a frame is drawn only when requestRender is called, which
        // onFrameAvailable and switchScene do.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // reset matrix
        android.opengl.Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void drawFrame(ViewFrame frame) {
        // The old zoom is undone before the new one is applied. From scale 2 to target 3, the
        // matrix is scaled by 0.5 and then by 3, so the net zoom is 3 and does not build up to 6.
        if (scale != targetScale) {
            android.opengl.Matrix.scaleM(modelMatrix, 0, 1 / scale, 1 / scale, 1);
            scale = targetScale;
            android.opengl.Matrix.scaleM(modelMatrix, 0, scale, scale, 1);
        }

        // The lock is shared with onFrameAvailable. One updateTexImage call per counted frame
        // keeps the SurfaceTexture's queue drained, and the transform matrix is taken from the
        // latest frame.
        synchronized (this) {
            if (frameDrawnCount != frameAvailableCount) {
                while (frameDrawnCount != frameAvailableCount) {
                    surfaceTexture.updateTexture();
                    surfaceTexture.copyTransformMatrix(textureMatrix);
                    frameDrawnCount++;
                }
            }
        }

        // A new scene2 is initialized here because init needs the GL context, and switchScene or
        // onConfigCreated only set the flag.
        if (sceneChanged) {
            if (scene2 != null) {
                scene2.init();
                scene2.setSize(frame.getWidth(), frame.getHeight());
            }
            sceneChanged = false;
        }

        // When scene2 is present, the camera is drawn into the intermediate viewFrame, and scene2
        // later draws that texture into frame.
        if (scene2 != null) {
            viewFrame.bind();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The result is mvp = projection × view × model, so the model transform is applied first.
        android.opengl.Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        android.opengl.Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        sceneDrawer.draw(textureId, mvpMatrix, textureMatrix, aspectScale);

        // For scenes that are not an ExternalScene, the pixels read are the plain camera image in
        // the bound framebuffer, before scene2 draws.
        if (readbackEnabled && !(scene2 instanceof ExternalScene)) {
            readPixelsToCallback();
        }
        if (scene2 != null) {
            frame.bind();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            scene2.draw(viewFrame.getTextureId(), frame, null);
        }

        // For an ExternalScene, the readback happens after scene2 has drawn, so the callback gets
        // the processed output.
        if (readbackEnabled && scene2 instanceof ExternalScene) {
            readPixelsToCallback();
        }

        // While a capture is pending, every second frame is read back into a rotated, mirrored bitmap
        if (captureCountdown > 0) {
            // The countdown drops only on even frame counts. A burst of 15 therefore yields 15
            // bitmaps spread over about 30 frames.
            if (++frameCounter % 2 == 0) {
                captureCountdown--;
                // Progress is posted for every capture except the last. After the first capture of
                // a burst the countdown is 14, so the event carries "2". A single capture posts
                // nothing.
                if (captureCountdown > 0) {
                    EventBus.getDefault().post(new BurstProgressEvent(String.valueOf(16 - captureCountdown)));
                }
                pixelBuffer.order(ByteOrder.nativeOrder());
                pixelBuffer.position(0);
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
                // The read covers the full static frameWidth by frameHeight into pixelBuffer,
                // which onResize sized at 4 bytes per pixel.
                GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

                Bitmap img = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                img.copyPixelsFromBuffer(pixelBuffer);
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // Each handled raw rotation is turned 90 degrees further: 0 becomes 90, 90 becomes
                // 180 and 180 becomes 270. Any other value leaves the matrix unrotated.
                switch (BaseCameraActivity.rawRotation) {
                    case 0:
                        matrix.setRotate(90);
                        break;
                    case 90:
                        matrix.setRotate(180);
                        break;
                    case 180:
                        matrix.setRotate(270);
                        break;
                }
                // The horizontal flip is applied after the rotation, so every captured bitmap is
                // mirrored.
                matrix.postScale(-1, 1);
                Bitmap rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                // The unrotated bitmap is recycled right away, and only the rotated copy is handed
                // to onPictureTaken.
                img.recycle();
                if (frameCallback != null)
                    frameCallback.onPictureTaken(rotated);
            }
        }

        // This lock pairs with attachOverlay, so the overlay is never swapped while it is being
        // drawn.
        synchronized (this) {
            if (overlay != null) {
                switch (overlay.rotation) {
                    // Each case rebuilds mvp with a rotation matrix in place of modelMatrix. Any
                    // rotation value not listed here skips the overlay draw.
                    case -90:
                        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, rotateMinus90Matrix, 0);
                        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
                        overlay.draw(textureId, textureMatrix, mvpMatrix, aspectScale);
                        break;
                    case 0:
                        // For rotation 0 this uses rotate90Matrix, which updateProjection resets
                        // to identity.
                        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, rotate90Matrix, 0);
                        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
                        overlay.draw(textureId, textureMatrix, mvpMatrix, aspectScale);
                        break;
                    case 90:
                        // For rotation 90 the overlay reuses the mvp left over from the camera
                        // draw, which includes modelMatrix and the zoom.
                        overlay.draw(textureId, textureMatrix, mvpMatrix, aspectScale);
                        break;
                    case 180:
                        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, rotate180Matrix, 0);
                        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
                        overlay.draw(textureId, textureMatrix, mvpMatrix, aspectScale);
                        break;
                }
            }
        }
    }

    @Override
    public void onResize(int width, int height) {
        frameWidth = width;
        frameHeight = height;

        // Example: a 640x480 surface uses factor 2, giving 320x240. A 720x1280 surface uses factor
        // 4, giving 180x320.
        if (height < 1080)
            downscaleFactor = 2;
        else
            downscaleFactor = 4;

        CameraParams.downscaledWidth = width / downscaleFactor;
        CameraParams.downscaledHeight = frameHeight / downscaleFactor;

        // The buffer is sized for RGBA at 4 bytes per pixel, e.g. 1280×720×4 = 3,686,400 bytes. It
        // is reallocated on every resize.
        pixelBuffer = ByteBuffer.allocate(frameWidth * frameHeight * 4);

        viewFrame.setSize(width, height);
        sceneDrawer.setSize(width, height);
        if (scene2 != null)
            scene2.setSize(width, height);

        aspectRatio = (float) width / height;
        // The eye is placed at z=5 in onConfigCreated, so the z=0 quad lies on the near plane. Its
        // y range −1..1 fills the height, and x is divided by the aspect ratio.
        android.opengl.Matrix.frustumM(projectionMatrix, 0, -aspectRatio, aspectRatio, -1, 1, 5, 7);

        // frameSink is called without a null check, so setFrameSink must run before the surface is
        // sized or created.
        frameSink.onSurfaceChanged(width, height);
    }

    @Override
    public void onConfigCreated(EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Initialize the texture.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // The camera writes into the SurfaceTexture wrapped around this texture name, and this
        // renderer is notified on each new frame.
        surfaceTexture = new OesTexture(textureId);
        surfaceTexture.setListener(this);

        // The filters are set on the external OES target, the same target SceneDrawer samples
        // from.
        GLES20.glBindTexture(surfaceTexture.getTextureTarget(), textureId);
        CameraBase.setTextureFilter(surfaceTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        viewFrame = new ViewFrame();

        sceneDrawer = new SceneDrawer(surfaceTexture.getTextureTarget());
        sceneDrawer.init();

        android.opengl.Matrix.setLookAtM(viewMatrix, 0, 0, 0, 5, 0, 0, 0, 0f, 1f, 0f);

        // A scene set before the surface existed is flagged here, so that the first drawFrame
        // initializes it.
        if (scene2 != null)
            sceneChanged = true;

        int[] num = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, num, 0);
        frameSink.onSurfaceCreated();
    }

    public final void readPixelsToCallback() {
        // The buffer is rewound before each read so the pixels always land from index 0.
        pixelBuffer.order(ByteOrder.nativeOrder());
        pixelBuffer.position(0);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        if (frameCallback != null)
            frameCallback.onFrame(pixelBuffer.array());
    }

    public void updateProjection(float cameraWidth, float cameraHeight, boolean fullScreen) {
        Matrix.setIdentityM(modelMatrix, 0);
        // The base model transform is a 90-degree turn about z, which rotates the camera image
        // into the view.
        android.opengl.Matrix.rotateM(modelMatrix, 0, 90, 0, 0, 1);
        // modelMatrix no longer carries the zoom; drawFrame reapplies targetScale.
        scale = 1.0f;

        // The overlay matrices are reset here so repeated calls do not build up rotations or
        // scales.
        Matrix.setIdentityM(rotate90Matrix, 0);
        Matrix.setIdentityM(rotateMinus90Matrix, 0);
        android.opengl.Matrix.rotateM(rotateMinus90Matrix, 0, -90, 0, 0, 1);
        Matrix.setIdentityM(rotate180Matrix, 0);
        android.opengl.Matrix.rotateM(rotate180Matrix, 0, 180, 0, 0, 1);

        if (fullScreen) {
            if (surfaceView.getMeasuredWidth() == surfaceView.getMeasuredHeight()) {
                float vscale;
                // For a square view the larger camera ratio is used, e.g. 1920x1080 gives vscale ≈
                // 1.78, so the image covers the square.
                vscale = Math.max(cameraWidth / cameraHeight, cameraHeight / cameraWidth);
                Matrix.scaleM(modelMatrix, 0, vscale * 1.0f, vscale * 1.0f, 1.0f);
                Matrix.scaleM(rotateMinus90Matrix, 0, vscale * 1.0f, vscale * 1.0f, 1.0f);
            } else {
                float vscale;

                // Camera width is compared with view height because of the 90-degree turn. A
                // 1080x2340 view with a 1920x1080 camera gives max(1.219, 1.0) = 1.219.
                vscale = Math.max(
                    surfaceView.getMeasuredHeight() / cameraWidth,
                    surfaceView.getMeasuredWidth() / cameraHeight);
                Matrix.scaleM(modelMatrix, 0, vscale * 1.0f, vscale * 1.0f, 1.0f);
                Matrix.scaleM(rotateMinus90Matrix, 0, vscale * 1.0f, vscale * 1.0f, 1.0f);
            }
        } else {
            // The view's height/width ratio is compared with the camera's width/height ratio. A
            // 1080x1920 view and a 1920x1080 camera both give about 1.78, so no scale is applied.
            float vh = (float) (surfaceView.getMeasuredHeight()) / surfaceView.getMeasuredWidth();
            float sys = cameraWidth / cameraHeight;

            if (vh >= sys) {
                Matrix.scaleM(modelMatrix, 0, 1.0f, 1.0f, 1.0f);
            } else {
                // This runs when the view is wider than the camera ratio. A 1080x1440 view gives
                // vh=1.333 against sys≈1.778, so the scale is about 1.333.
                Matrix.scaleM(modelMatrix, 0, sys / vh * 1.0f, sys / vh * 1.0f, 1.0f);
            }
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        // previewSize must be set before this call. A 1920x1080 preview at 90 degrees gives
        // aspectScale = 1080/1920 = 0.5625.
        if (rotation == 90 || rotation == 270)
            aspectScale = (float) previewSize.getHeight() / previewSize.getWidth();
        else
            aspectScale = (float) previewSize.getWidth() / previewSize.getHeight();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // This may run off the GL thread. The counter is changed under the same lock that
        // drawFrame uses to catch up.
        synchronized (this) {
            frameAvailableCount++;
        }
        surfaceView.requestRender();
    }

    public OesTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void releaseSurfaceTexture() {
        // Queued so scene2's GL objects and the camera texture are released on the GL thread.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (scene2 != null)
                    scene2.release();
                if (surfaceTexture != null) {
                    // The SurfaceTexture is released before its GL texture name is deleted.
                    surfaceTexture.getTexture().release();
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                }
            }
        });
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void setPreviewSize(Size2 previewSize) {
        this.previewSize = previewSize;
    }

    public void switchScene(Scene scene) {
        // Releasing the old scene on the GL thread frees its GL objects in their own context. The
        // new scene is initialized in the next drawFrame because sceneChanged is set.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (scene2 != null)
                    scene2.release();
                scene2 = scene;
                sceneChanged = true;
                surfaceView.requestRender();
            }
        });
    }

    public void setFrameSink(FrameSink frameSink) {
        this.frameSink = frameSink;
    }

    public void attachOverlay(final Overlay overlay) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (CaptureRenderer.this) {
                    // This runs on the GL thread, so eglGetCurrentContext returns the renderer's
                    // context that owns textureId. Passing null leaves no overlay to draw.
                    if (overlay != null)
                        overlay.attach(EGL14.eglGetCurrentContext(), textureId);
                    CaptureRenderer.this.overlay = overlay;
                }
            }
        });
    }

    public void captureOnce() {
        // One even-frame pass then produces a single bitmap with no progress event.
        captureCountdown = 1;
    }

    public void captureBurst() {
        // The countdown of 15 gives 15 bitmaps, one on each even frame count.
        captureCountdown = 15;
    }

    public void setReadbackEnabled(boolean readbackEnabled) {
        this.readbackEnabled = readbackEnabled;
    }
}
