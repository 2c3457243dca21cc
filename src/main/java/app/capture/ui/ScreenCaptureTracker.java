/*
 * Mirrors the device screen through MediaProjection and turns face detections on it into joystick
 * commands sent through PacketBuilder. startCapture must run first: it obtains the projection and
 * sets up a one-image ImageReader whose callback copies each frame into a bitmap and scales a
 * cropped band of it into a 300x300 frame. startDetection then creates the detector, the bitmaps
 * and the virtual display, and starts a worker thread. The callback and the worker hand frames
 * over through frameLock, frameReady and frameAvailable. stopCapture clears running, which ends
 * the worker loop, and releases the display, projection and reader.
 */
package app.capture.ui;

import app.config.CaptureSettings;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.util.FaceDetectorHelper;
import app.util.GeometryUtil;
import app.util.ImageDetector;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import cap.publics.CAPUI.ScreenShotActivity;
import cap.publics.service.ScreenRecorderService;

import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenCaptureTracker {
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private boolean running;
    /**
     * Guards frame, scaledFrame and frameAvailable between the image callback and the worker
     * thread.
     */
    ReentrantLock frameLock = new ReentrantLock();
    Condition frameReady = frameLock.newCondition();
    private volatile boolean frameAvailable = false;
    private VirtualDisplay virtualDisplay;
    private ImageDetector legacyDetector;
    private static boolean mirrored = false;
    private static ScreenCaptureTracker instance = new ScreenCaptureTracker();
    private Handler handler = new Handler();

    private static boolean useNewDetector = true;

    private Bitmap frame; // current frame
    private Bitmap scaledFrame; // scaled current frame for tracking

    /**
     * Box of the last chosen face in 300x300 scaled coordinates, used to pick among several
     * detections on later frames.
     */
    private RectF targetRect = new RectF();
    private RectF spareRect = new RectF();

    private Rect cropRect;
    private Rect scaledRect;

    private FaceDetectorHelper detector;
    private Matrix rotationMatrix = null;

    private int captureWidth;
    private int captureHeight;

    private TrackingListener listener;

    private SoftReference<Context> contextRef;
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaProjectionManager getProjectionManager() {
        return (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void startCapture(Context context, int resultCode, Intent data) {
        contextRef = new SoftReference<>(context);

        rotationMatrix = new Matrix();
        // The -90 degree turn applied to the scaled frame whenever the screen is not upright.
        rotationMatrix.setRotate(-90);

        MediaProjectionManager manager = getProjectionManager();

        mediaProjection = manager.getMediaProjection(resultCode, data);
        mediaProjection.registerCallback(projectionCallback, handler);

        // The newer detector gets a 640-pixel-wide capture and the legacy one 320; the height
        // follows ScreenShotActivity.heightRatio, so a ratio of 2.0 gives 640x1280.
        if (useNewDetector)
            captureWidth = 640;
        else
            captureWidth = 320;
        captureHeight = (int)(ScreenShotActivity.heightRatio * captureWidth);

        // With maxImages 1 only one image can be held, so each callback takes the latest image and
        // must close it before another can be acquired.
        imageReader = ImageReader.newInstance(captureWidth,
                captureHeight, PixelFormat.RGBA_8888, 1);

        imageReader.setOnImageAvailableListener(
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = reader.acquireLatestImage();
                        // tryLock drops the frame instead of blocking while the worker holds the
                        // lock during detection, so the callback thread never waits on a
                        // detection.
                        if (frameLock.tryLock()) {
                            try {
                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = planes[0].getBuffer();
                                buffer.rewind();
                                // If any step here throws, the catch below skips this frame and
                                // frameAvailable keeps its old value.
                                frame.copyPixelsFromBuffer(buffer);
                                Canvas canvas = new Canvas(scaledFrame);
                                canvas.drawBitmap(frame, cropRect, scaledRect, null);
                                frameAvailable = true;
                                // Wakes the worker if it is waiting in awaitNanos.
                                frameReady.signal();
                            } catch (Exception e ){
                                // the frame is skipped
                            } finally {
                                frameLock.unlock();
                            }
                        }
                        // Closed whether or not the lock was taken, which keeps the single reader
                        // slot free.
                        image.close();
                    }
                },
                new Handler());
    }

    public void stopCapture(Context context) {
        running = false;
        if (virtualDisplay != null) {
            // virtualDisplay is set only by startDetection, so the projection is stopped and the
            // zeroed joystick call is sent only after detection has started.
            mediaProjection.unregisterCallback(projectionCallback);
            PacketBuilder.sendJoystick(0, 0, 4, false, false);
            virtualDisplay.release();
            mediaProjection.stop();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        context.stopService(new Intent(context, ScreenRecorderService.class));
    }

    public interface TrackingListener {}

    public static ScreenCaptureTracker getInstance() {
        return instance;
    }

    /** The screen in front: its context serves the projection manager. */
    public void attach(Context context) {
        contextRef = new SoftReference<>(context);
    }

    private Context getContext() { return contextRef.get(); }

    /**
     * Side of the square frame fed to the detector; the joystick offsets below assume this value
     * of 300.
     */
    private static float SCALED_FRAME_SIZE = 300.0f;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void startDetection(Context context, TrackingListener listener) {
        this.listener = listener;
        if (useNewDetector) {
            detector = new FaceDetectorHelper(0.6f, 0, RunningMode.VIDEO, context, null);
        } else {
            try {
                legacyDetector = new ImageDetector(0.6f, 3, 0, RunningMode.VIDEO, context, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Requires startCapture first, because captureWidth, captureHeight, mediaProjection and
        // imageReader all come from it.
        frame = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
        scaledFrame = Bitmap.createBitmap((int)SCALED_FRAME_SIZE, (int)SCALED_FRAME_SIZE, Bitmap.Config.ARGB_8888);
        // Keeps the rows between 13 and 87 percent of the height (for example 166 to 1113 of a
        // 1280-pixel frame) and stretches that band onto the 300x300 square.
        cropRect = new Rect(0, (int)(frame.getHeight() * 0.13f), frame.getWidth(), (int)(frame.getHeight() * 0.87f));
        scaledRect = new Rect(0,0, scaledFrame.getWidth(), scaledFrame.getHeight());
        // Frames start arriving only once this display exists, and by then frame, scaledFrame and
        // both rects have been set.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                captureWidth, captureHeight, Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                    }
                }, handler);

        running = true;
        // Cleared so that a flag left over from an earlier run does not trigger detection before a
        // new frame arrives.
        frameAvailable = false;

        Thread tracker = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (running) {
                            frameLock.lock();
                            if (!frameAvailable) {
                                try {
                                    // Waits at most 0.3 s (300,000,000 ns), so a cleared running
                                    // flag is noticed even when no frames come; the lock is then
                                    // released and the loop checks again.
                                    frameReady.awaitNanos((long) (1000000000 * 0.3f));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    frameLock.unlock();
                                }
                                continue;
                            }

                            // Uses GeometryUtil.isPortrait while no orientation has been recorded
                            // (-1), and BaseCameraActivity.isUpright otherwise. The turned square
                            // stays 300x300, so the callback can keep drawing into it with the
                            // same scaledRect.
                            if (!(BaseCameraActivity.screenRotation == -1?
                                    GeometryUtil.isPortrait() : BaseCameraActivity.isUpright())) {
                                scaledFrame = Bitmap.createBitmap(scaledFrame, 0, 0,
                                        scaledFrame.getWidth(), scaledFrame.getHeight(), rotationMatrix, true);
                            }
                            List<Detection> results;
                            if (useNewDetector)
                                results = detector.detectVideoImage(scaledFrame);
                            else
                                results = legacyDetector.detect(scaledFrame);

                            if (results != null && !results.isEmpty()) {
                                RectF newBox;
                                if (results.size() == 1) {
                                    newBox = results.get(0).boundingBox();
                                } else { // multiple detection results, pick the best match to the previous target
                                    // Scores each box against the previous target with
                                    // GeometryUtil.iou; only a strictly higher score replaces the
                                    // pick, so if no score is above 0, index 0 is chosen, and ties
                                    // keep the earlier box.
                                    int largestIndex = 0;
                                    float maxSize = 0;
                                    for ( int i = 0; i < results.size(); i++) {
                                        RectF rf = results.get(i).boundingBox();
                                        float l = GeometryUtil.iou(targetRect, rf);
                                        if (l > maxSize) {
                                            largestIndex = i;
                                            maxSize = l;
                                        }
                                    }
                                    newBox = results.get(largestIndex).boundingBox();
                                }
                                targetRect = newBox;

                                float dx, dy;
                                // Offsets are measured from (150,165), the horizontal center and
                                // 15 pixels below the vertical center, then scaled. A box centered
                                // at (200,140) gives dx 200 and dy -75 under CAPTURE_2, or 300 and
                                // -100 otherwise; the int cast truncates toward zero.
                                if (CaptureSettings.quality == CaptureSettings.CaptureQuality.CAPTURE_2) {
                                    dx = 4 * (targetRect.centerX() - 150);
                                    dy = 3 * (targetRect.centerY() - 165);
                                } else {
                                    dx = 6 * (targetRect.centerX() - 150);
                                    dy = 4 * (targetRect.centerY() - 165);
                                }

                                PacketBuilder.sendJoystick((int)dx, (int)dy, 1,
                                        !mirrored, true);
                            } else {
                                // With no detection, the zeroed command is sent only while
                                // DeviceState.instance.ready is false; otherwise nothing is sent
                                // for this frame.
                                if (!DeviceState.instance.ready)
                                    PacketBuilder.sendJoystick(0, 0, 4, false, false);
                            }

                            // Marks the frame as consumed. The lock has been held from the top of
                            // this pass through detection, which is what makes the callback's
                            // tryLock skip frames.
                            frameAvailable = false;
                            frameLock.unlock();
                        }
                        // Runs once the loop exits after stopCapture, releasing whichever detector
                        // was built and sending the zeroed command.
                        if (legacyDetector != null){
                            legacyDetector.close();
                            legacyDetector = null;
                        }
                        if (detector != null) {
                            detector.clearFaceDetector();
                            detector = null;
                        }
                        PacketBuilder.sendJoystick(0, 0, 4, false, false);
                    }
                });
        tracker.start();
    }
}
