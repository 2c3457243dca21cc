/*
 * Singleton that owns the camera SurfaceTexture and fans each camera frame out to up to three GL
 * render threads: a preview renderer feeding a video encoder, a long-exposure texture renderer and
 * a pixel read-back renderer. onFrameAvailable wakes a FrameDispatchThread, which notifies each
 * renderer. Each renderer attaches the shared texture to its own context in onDrawStart, updates
 * it, and detaches it in onDrawEnd. The factory methods pick flip flags from camera facing and
 * sensor orientation. Recording attaches encoder listeners and starts the preview renderer on
 * demand; detaching the last one stops it.
 */
package app.render2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import cap.phone.orientation.CAPOrientationManager;

import app.render.OutputListener;
import app.render.RenderCallback;

import video.VideoRecorder;

import recording.RecordEvents;
import recording.RecordService;

import app.dialog2.Logger;

import camera.CameraManager2;
import camera.RecordConfig;

import controller.CameraController;

import prefs.PrefStore;

import render.filter.SmoothFilter;

import org.greenrobot.eventbus.EventBus;

import logging.LogWriter;

import java.nio.ByteBuffer;

public class RenderManager implements SurfaceTexture.OnFrameAvailableListener {

    private PreviewRenderer previewRenderer; // preview preview與liveview

    private PixelRenderer pixelRenderer;
    private LongExposureRenderer textureRenderer; // render to android texture

    /**
     * Input size set by createTextureRenderer and reused by startPreview for the encoder; both
     * stay 0 until that runs.
     */
    private int width;
    private int height;

    /**
     * Refreshed only while the camera is open; until then it stays -1, so facing checks compare -1
     * with the front id.
     */
    private int cameraId = -1;

    private SurfaceTexture surfaceTexture = null; // 將來自攝像頭的原始影格資料渲染成OpenGL ES 紋理

    private SmoothFilter player;

    // 錄影
    private boolean recording;
    private VideoRecorder recorder;

    /**
     * Created by the first camera frame and cleared by release.
     */
    private FrameDispatchThread frameThread;

    static final Object LOCK = new Object();
    public static RenderManager getInstance(){
        return InstanceHolder.get();
    }
    RenderManager(){
    }
    /**
     * The instance is built on the first getInstance call; class initialisation makes that
     * creation thread-safe.
     */
    private static class InstanceHolder {
        static final RenderManager INSTANCE = new RenderManager();
        static RenderManager get() {
            return InstanceHolder.INSTANCE;
        }
    }
    public void attachTexture(int textureId) {
        surfaceTexture.attachToGLContext(textureId);
    }
    public void detachTexture() {
        surfaceTexture.detachFromGLContext();
    }

    // PreviewRenderer(壓進去)
    public GlRenderThread startPreview(Context context){
        // The encoder is built at the stored width and height, and its input surface becomes the
        // preview renderer's target.
        recorder = new VideoRecorder();
        recorder.prepare(width, height);

        previewRenderer = new PreviewRenderer(recorder.getInputSurface(), renderCallback);
        previewRenderer.setRegionSize(width, height);
        previewRenderer.setViewport(width, height);

        if (CameraController.isOpen()) {
            cameraId = CameraManager2.getInstance().getCameraId();
        }

        // The front camera is flipped horizontally unless the front_mirror preference is set; the
        // vertical axis is never flipped here.
        boolean isFront = cameraId == CameraManager2.getInstance().getFrontCameraId();

        boolean frontMirror = PrefStore.getBoolean(context, "front_mirror", false);

        previewRenderer.setFlip(isFront && !frontMirror, false);

        previewRenderer.start();

        return previewRenderer;
    }

    public LongExposureRenderer createTextureRenderer(Object target, int inputW, int inputH, int outputW, int outputH) {
        this.width = inputW;
        this.height = inputH;

        textureRenderer = new LongExposureRenderer(target, renderCallback);
        textureRenderer.setRegionSize(inputW, inputH);
        textureRenderer.setOffset(inputW, inputH);
        textureRenderer.setViewport(outputW, outputH);
        textureRenderer.setRenderListener(null);

        boolean isHorFlip = false;
        boolean isVerFlip = false;

        // With the camera closed, the id from an earlier call is kept.
        if (CameraController.isOpen()) {
            cameraId = CameraManager2.getInstance().getCameraId();
        }

        // front camera need flip
        if(cameraId == CameraManager2.getInstance().getFrontCameraId()) {
            isHorFlip = true;
            int orientation = CameraManager2.getInstance().getFrontCameraInfo().orientation;

            if(orientation == 90) {
                isVerFlip = true;
                isHorFlip = false;
            }
        }
        else {
            int orientation = CameraManager2.getInstance().getBackCameraInfo().orientation;

            if(orientation == 270) {
                isHorFlip = true;
                isVerFlip = true;
            }
        }
        Logger.logIfEnabled("CAPLPRenderThreadManager", "create render: isHorFlip" + isHorFlip);
        textureRenderer.setFlip(isHorFlip, isVerFlip);
        textureRenderer.start();
        return textureRenderer;
    }

    public PixelRenderer createPixelRenderer(int w, int h, OutputListener listener) {
        // The target is null; this renderer's EGL config asks for a pbuffer surface instead.
        pixelRenderer = new PixelRenderer(null, renderCallback);
        pixelRenderer.setRegionSize(w, h);

        boolean isHorFlip = false;
        // In every facing and orientation case, the vertical flag here is the opposite of
        // createTextureRenderer's. For example, the back camera at orientation 270 gets a
        // horizontal flip only, and at other orientations a vertical flip only.
        boolean isVerFlip = true;

        if (CameraController.isOpen()) {
            cameraId = CameraManager2.getInstance().getCameraId();
        }

        // front camera need flip
        if(cameraId == CameraManager2.getInstance().getFrontCameraId()) {
            isHorFlip = true;
            int orientation = CameraManager2.getInstance().getFrontCameraInfo().orientation;

            if(orientation == 90) {
                isVerFlip = false;
                isHorFlip = false;
            }

        }
        else {
            int orientation = CameraManager2.getInstance().getBackCameraInfo().orientation;

            if(orientation == 270) {
                isHorFlip = true;
                isVerFlip = false;
            }
        }

        pixelRenderer.setFlip(isHorFlip, isVerFlip);

        pixelRenderer.setOutputListener(listener);
        pixelRenderer.start();

        return pixelRenderer;
    }

    public SurfaceTexture getSurfaceTexture() {
        if(surfaceTexture == null) {
            createSurfaceTexture();
        }
        return surfaceTexture;
    }
    /**
     * The texture starts at name 0 and is detached at once, so each render thread can attach it to
     * its own context through onDrawStart.
     */
    private void createSurfaceTexture() {
        surfaceTexture = new SurfaceTexture(0);
        // frame listener
        surfaceTexture.setOnFrameAvailableListener(this);
        surfaceTexture.detachFromGLContext();
    }

    // 圖像渲染的回調方法
    private RenderCallback renderCallback = new RenderCallback() {
        @Override
        public void onDrawStart(int texId) {
            if(surfaceTexture != null) {
                attachTexture(texId);
                updateTexture();
            }

        }

        @Override
        public void onDrawEnd() {
            if(surfaceTexture != null) {
                detachTexture();
            }
        }
    };

    /**
     * notify GL到接收surfaceTexture資料
     */
    private void notifyThread(GlRenderThread thread) {

        // Wakes whatever waits on the render thread's own monitor; a missing or interrupted
        // renderer is skipped.
        if (thread != null && !thread.isInterrupted()) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    /**
     * updateTexImage must run on the thread whose GL context the texture is attached to, which is
     * why it is called from onDrawStart.
     */
    public void updateTexture() {
        if(surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The first frame only creates the dispatch thread. Its loop dispatches once before it
        // first waits, so that frame still reaches the renderers.
        if(frameThread == null) {
            frameThread = new FrameDispatchThread();
            frameThread.start();
        }
        else {
            // Later frames wake the dispatcher only between dispatches. signaled is set under
            // waitLock, so a notify sent before the thread starts waiting is not lost. A frame
            // arriving mid-dispatch is logged as dropped and sets pending.
            if(frameThread.frameReady == false) {
                synchronized (frameThread.waitLock) {
                    frameThread.signaled = true;
                    frameThread.waitLock.notify();
                }
                frameThread.pending = false;
            }
            else {
                frameThread.pending = true;
                LogWriter.getInstance().write("CAPLPRenderThreadManager", "dropped one frame");
            }
        }
    }
    public void release() {
        SurfaceTexture texture = surfaceTexture;
        // The field is cleared before the texture is released, so renderCallback and the dispatch
        // loop, which test for null, stop using it.
        surfaceTexture = null;
        if (texture != null) {
            texture.release();
        }
        // Render threads are interrupted first, then the dispatch thread and the encoder; every
        // reference is dropped so later factory calls start fresh.
        if (pixelRenderer != null) {
            pixelRenderer.interrupt();
        }
        if (previewRenderer != null) {
            previewRenderer.interrupt();
        }
        if (textureRenderer != null) {
            textureRenderer.interrupt();
        }
        pixelRenderer = null;
        previewRenderer = null;
        textureRenderer = null;

        if(frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops only the preview renderer and encoder; the pixel and texture renderers and the
     * dispatch thread keep running.
     */
    public void stopPreviewRenderer(){
        if (previewRenderer != null){
            previewRenderer.interrupt();
            previewRenderer = null;
        }
        if (recorder != null){
            recorder.release();
            recorder = null;
        }
    }

    private class FrameDispatchThread extends Thread {

        /**
         * True while a dispatch is in progress; volatile because onFrameAvailable reads it on the
         * camera callback thread to choose between waking and dropping.
         */
        volatile boolean frameReady;
        final Object waitLock = new Object();
        boolean stopped;
        boolean pending;
        boolean signaled;

        @Override
        public void interrupt() {
            // The flag ends the loop; super.interrupt breaks a pending wait, whose
            // InterruptedException is printed before the loop rechecks stopped.
            stopped = true;
            super.interrupt();
        }

        @Override
        public void run() {
            super.run();
            while(!stopped) {
                if(surfaceTexture != null) {
                    frameReady = true;

                    // the pixel renderer skips the frame after a dropped one
                    if(!pending) {
                        notifyThread(pixelRenderer);
                    }

                    notifyThread(previewRenderer);
                    notifyThread(textureRenderer);

                    frameReady = false;
                }

                try {
                    synchronized (waitLock) {
                        // Waiting in a loop on signaled rides out spurious wakeups, and resetting
                        // it under the lock lets each signal release one dispatch.
                        while (!signaled) {
                            waitLock.wait();
                        }
                        signaled = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 是否鏡像反轉
    public void setMirrored(boolean isMirrored) {
        if(player != null) {
            player.setEnabled(isMirrored);
        }
    }

    public void startRecording(Context context, RecordConfig rc) {
        recording = true;

        // RecordService gets the configured size and the current orientation before the listener
        // starts feeding it.
        RecordService.getInstance().setup(rc.width, rc.height, CAPOrientationManager.getInstance().getOrientation());
        attachListener(context, recordListener);

        EventBus.getDefault().post(RecordEvents.Action.START_RECORD_BY_PHONE);
    }

    public void attachListener(Context context, VideoRecorder.RecordListener listener){
        // Starts the preview renderer and its encoder on demand, so recorder is non-null when the
        // listener is added.
        if (previewRenderer == null){
            startPreview(context);
        }
        recorder.addListener(listener);
    }

    public void stopRecording() {
        recording = false;
        EventBus.getDefault().post(RecordEvents.Action.END_RECORD);
        detachListener(recordListener);
    }

    public void detachListener(VideoRecorder.RecordListener listener){
        if (recorder != null){
            recorder.removeListener(listener);
            // Removing the last listener shuts down the preview renderer and encoder; a later
            // attach recreates both.
            if (recorder.hasNoListeners()){
                stopPreviewRenderer();
            }
        }
    }

    public boolean isRendering() {
        // Requires createTextureRenderer to have run, since textureRenderer is used without a null
        // check.
        return this.textureRenderer.getFilter() != null;
    }

    private VideoRecorder.RecordListener recordListener = new VideoRecorder.RecordListener() {
        @Override
        public void onBytes(byte[] b, MediaCodec.BufferInfo bi, int rIndex, int len, boolean keyFrame) {
        }

        @Override
        public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info, int rIndex, int len, boolean keyFrame) {
            // The encoder's current size is copied into RecordService before each encoded buffer
            // is written.
            RecordService.getInstance().videoWidth = recorder.width;
            RecordService.getInstance().videoHeight = recorder.height;
            RecordService.getInstance().writeSample(buffer, info, 0, rIndex, len);
        }
    };
}
