/*
 * Runs gesture detection on its own thread: pushFrame downsamples and vertically flips a camera
 * RGBA frame into a shared bitmap, and run() waits for it, detects on it with the horizontal or
 * the 90-degree-rotated detector, maps the first hit into preview coordinates and posts the reused
 * tracker on EventBus. The lock guards the bitmap, so pushFrame drops frames while a detection
 * pass holds it. Per-type hit counts over one-second windows turn steady gestures into trigger
 * states, followed by a five-second cooldown cleared through the handler. startDetection must run
 * before frames are accepted, and stopDetection ends the loop after its current pass.
 */
package app.gesture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import com.dy.capture.activity.CameraControlActivity;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureConfig;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.display.AspectRatio;
import app.render3.CaptureRenderer;
import cap.publics.widget.GestureResult;
import org.greenrobot.eventbus.EventBus;

/**
 * Gesture detection worker. pushFrame fills the bitmap under the lock, and run() detects on it and
 * posts a result on EventBus after every pass.
 */
public class GestureThread extends Thread {
    public boolean mirrored;
    public boolean vertical;
    public ZHThinkjoyGesture horizontalGesture;
    public ZHThinkjoyGesture verticalGesture;
    public int width;
    public int height;
    public int sampledWidth;
    public int sampledHeight;
    public int previewWidth;
    public int previewHeight;

    /**
     * Filled by the detector on each pass; only the first entry is used.
     */
    public List<GestureInfo> gestures = new ArrayList<>();
    /**
     * Single result object reused for every post; the loop writes only its first rectangle.
     */
    public GestureResult tracker = new GestureResult();

    public ReentrantLock lock = new ReentrantLock();
    public Condition ready = lock.newCondition();
    public volatile boolean frameReady = false;

    public boolean running;
    public ByteBuffer buffer;
    public Bitmap bitmap;
    public Bitmap rotatedBitmap;

    public float scaleX;
    public float scaleY;

    public Handler handler = new Handler();
    public int type1Count;
    public int type2Count;
    public int type3Count;
    public int type4Count;
    public long lastCheckTime;
    /**
     * True for five seconds after a trigger; while set, window counts are dropped without
     * reporting.
     */
    public boolean cooldown;

    public GestureThread(String name, boolean mirrored, boolean vertical, int width, int height, AspectRatio aspectRatio) {
        super(name);
        this.mirrored = mirrored;
        this.vertical = vertical;
        this.width = width;
        this.height = height;

        previewHeight = CameraControlActivity.screenHeight;

        // Preview width follows the screen height and the ratio, e.g. height 1080 at 4:3 gives
        // 1440, and with width 360 scaleX becomes 4.0.
        if (aspectRatio == AspectRatio.FOUR_THREE) {
            previewWidth = previewHeight * 4 / 3;
        } else if (aspectRatio == AspectRatio.SIXTEEN_NINE) {
            previewWidth = previewHeight * 16 / 9;
        }

        scaleX = previewWidth * 1.0f / width;
        scaleY = previewHeight * 1.0f / height;

        // One 4-byte RGBA pixel per bitmap pixel, matching exactly what pushFrame writes.
        buffer = ByteBuffer.allocate(width * height * 4);
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        rotatedBitmap = Bitmap.createBitmap(this.height, this.width, Bitmap.Config.ARGB_8888);
    }

    public void pushFrame(byte[] data) {
        if (!running) {
            return;
        }
        // tryLock rather than lock, so while run() holds the lock for a detection pass the frame
        // is dropped instead of blocking the caller.
        if (!lock.tryLock()) {
            return;
        }
        try {
        int downscaleFactor = CaptureRenderer.downscaleFactor;
        // Sampled size is the span of the full frame that is read, e.g. factor 2 and width 320
        // give 640, and columns 0, 2, ..., 638 yield 320 pixels per row.
        sampledWidth = width * downscaleFactor;
        sampledHeight = height * downscaleFactor;
        int rowStride = CaptureRenderer.frameWidth * 4;

        ((Buffer) buffer).clear();

        // Downsample the RGBA frame, reading rows bottom-up to flip it vertically
        for (int row = sampledHeight - 1; row >= 0; row -= downscaleFactor) {
            for (int col = 0; col < sampledWidth; col += downscaleFactor) {
                // Copies one 4-byte pixel; width times height copies fill the buffer exactly.
                buffer.put(data, row * rowStride + col * 4, 4);
            }
        }

        ((Buffer) buffer).position(0);

        // The position reset above makes the copy start at the first pixel.
        bitmap.copyPixelsFromBuffer(buffer);
        frameReady = true;
        // signal needs the lock, which tryLock gave; it wakes run() if it is waiting.
        ready.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates and initializes each detector once, then starts the thread; a Thread can be started
     * only once, so a second call throws.
     */
    public void startDetection() {
        if (horizontalGesture == null) {
            horizontalGesture = ZHThinkjoyGesture.getInstanceHor();
            horizontalGesture.init();
        }
        if (verticalGesture == null) {
            verticalGesture = ZHThinkjoyGesture.getInstanceVer();
            verticalGesture.init();
            GestureConfig config = verticalGesture.getConfig();
            config.Rotation = 90;
            verticalGesture.setConfig(config);
        }
        // run() always writes rects.get(0), so one rectangle must exist before the loop starts.
        if (tracker.rects.size() == 0) {
            tracker.rects.add(new Rect());
        }
        running = true;
        start();
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            lock.lock();
            try {
                if (!frameReady) {
                    // awaitNanos releases the lock while waiting, letting pushFrame in; after two
                    // seconds without a frame the pass runs on the previous bitmap.
                    ready.awaitNanos(2000000000);
                }
                gestures.clear();
                if (vertical) {
                    // Detection runs under the lock, so the bitmap cannot be overwritten mid-pass.
                    verticalGesture.gestureDetect(bitmap, gestures);
                } else
                    horizontalGesture.gestureDetect(bitmap, gestures);

                if (gestures.size() > 0) {
                    GestureInfo gestureInfo = gestures.get(0);
                    // Map the detected rectangle from bitmap coordinates to preview coordinates
                    if (vertical) {
                        // The rotated detector's axes are swapped: bitmap y maps to preview x
                        // through scaleX, and bitmap x is measured up from the preview bottom
                        // through scaleY, so the corners swap to keep top above bottom.
                        tracker.rects.get(0).set(
                                (int) (gestureInfo.gestureRectangle[0].y * scaleX),
                                (int) (previewHeight - gestureInfo.gestureRectangle[1].x * scaleY),
                                (int) (gestureInfo.gestureRectangle[1].y * scaleX),
                                (int) (previewHeight - gestureInfo.gestureRectangle[0].x * scaleY)
                        );
                    } else {
                        tracker.rects.get(0).set(
                                (int) (gestureInfo.gestureRectangle[0].x * scaleX),
                                (int) (gestureInfo.gestureRectangle[0].y * scaleY),
                                (int) (gestureInfo.gestureRectangle[1].x * scaleX),
                                (int) (gestureInfo.gestureRectangle[1].y * scaleY)
                        );
                    }
                    tracker.type = gestureInfo.type;
                    tracker.detected = true;
                    // State 0 marks a hit on this pass and 1 no hit; states 2 to 5 are triggers
                    // set below.
                    tracker.state = 0;

                    switch (gestureInfo.type) {
                        case 1:
                            type1Count++;
                            break;
                        case 2:
                            type2Count++;
                            break;
                        case 3:
                            type3Count++;
                            break;
                        case 4:
                            type4Count++;
                            break;
                    }
                } else {
                    tracker.state = 1;
                    tracker.rects.get(0).setEmpty();
                }

                // Once per second, report a gesture seen in more than 8 frames, then pause reporting for 5 s
                if (System.currentTimeMillis() - lastCheckTime > 1000) {
                    lastCheckTime = System.currentTimeMillis();

                    if (!cooldown) {
                        // The order sets priority when several types pass 8: type 3, then 1, 2, 4.
                        // E.g. 10 type-1 hits in one window give state 3 and block triggers for
                        // five seconds.
                        if (type3Count > 8) {
                            cooldown = true;
                            tracker.state = 2;
                            scheduleCooldownReset(5000);
                        } else if (type1Count > 8) {
                            cooldown = true;
                            tracker.state = 3;
                            scheduleCooldownReset(5000);
                        } else if (type2Count > 8) {
                            cooldown = true;
                            tracker.state = 4;
                            scheduleCooldownReset(5000);
                        } else if (type4Count > 8) {
                            cooldown = true;
                            tracker.state = 5;
                            scheduleCooldownReset(5000);
                        }
                    }

                    // Counts reset every window, also during cooldown, so hits seen then never
                    // count later.
                    type1Count = type2Count = type3Count = type4Count = 0;
                }

                frameReady = false;
                // The same tracker object is posted every pass and changed again on the next one.
                EventBus.getDefault().post(tracker);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop goes on while running is true.
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        // After stopping, one last post carries an empty rectangle.
        tracker.rects.get(0).setEmpty();
        EventBus.getDefault().post(tracker);
    }

    /**
     * The handler was created on the thread that built this object, so the reset runs there after
     * delay milliseconds.
     */
    public final void scheduleCooldownReset(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GestureThread.this.cooldown = false;
            }
        }, delay);
    }

    public void stopDetection() {
        // The loop checks this only between passes, so exiting can take up to the two-second wait.
        this.running = false;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
