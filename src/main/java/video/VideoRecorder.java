/*
 * Encodes H.264 from frames drawn onto the encoder's input surface and passes each encoded buffer
 * to registered listeners. prepare must run first: it configures and starts the MediaCodec,
 * creates the surface that getInputSurface returns, and starts a drain thread that loops while
 * running is true. Listeners can be added or removed from any thread because the list is
 * copy-on-write, and the drain loop iterates a snapshot of it. release clears running, joins the
 * drain thread, then stops and releases the encoder and the surface.
 */
package video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * H.264 encoder fed through its input surface. A drain thread hands every encoded buffer to the
 * listeners.
 */
public class VideoRecorder {

    /**
     * Called on the drain thread. rIndex is the encoder's output buffer index and len the byte
     * count; the buffer is released back to the encoder after the call returns.
     */
    public interface RecordListener {
        void onBytes(byte[] data, MediaCodec.BufferInfo info, int rIndex, int len, boolean keyFrame);

        void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info, int rIndex, int len, boolean keyFrame);
    }

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    public int width;
    public int height;

    private final List<RecordListener> listeners = new CopyOnWriteArrayList<>();
    private MediaCodec encoder;
    private Surface inputSurface;
    private Thread drainThread;
    private volatile boolean running;

    /**
     * Configures and starts the encoder at 30 fps with a key frame every second.
     */
    public void prepare(int width, int height) {
        this.width = width;
        this.height = height;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate is four bits per pixel each second; for example, 1280x720 gives 921600 * 4 =
        // 3686400 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            encoder = MediaCodec.createEncoderByType(MIME);
        } catch (IOException e) {
            throw new IllegalStateException("no " + MIME + " encoder", e);
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        // running is set before the thread starts, so the drain loop does not exit on its first
        // check.
        running = true;
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, "VideoRecorder");
        drainThread.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void addListener(RecordListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
    }

    public boolean hasNoListeners() {
        return listeners.isEmpty();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            // Waits up to 10000 microseconds (10 ms) for output. Negative results, such as the
            // try-again and format-changed codes, are skipped, so running is checked again after
            // each wait.
            int index = encoder.dequeueOutputBuffer(info, 10000);
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = encoder.getOutputBuffer(index);
            // Zero-size buffers are not passed to listeners, but they are still released below.
            if (buffer != null && info.size > 0) {
                boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                byte[] bytes = null;
                for (RecordListener listener : listeners) {
                    // Position and limit are reset before each listener because the previous
                    // listener, or the copy below, may have moved them.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    listener.onBuffer(buffer, info, index, info.size, keyFrame);
                    // The bytes are copied once, after the first listener's onBuffer, and the same
                    // array then goes to every onBytes call. With no listeners, nothing is copied.
                    if (bytes == null) {
                        bytes = new byte[info.size];
                        buffer.position(info.offset);
                        // get reads from offset up to the limit, which is exactly info.size bytes.
                        buffer.get(bytes);
                    }
                    listener.onBytes(bytes, info, index, info.size, keyFrame);
                }
            }
            // Every dequeued index is released, skipped or not, without rendering, since the
            // encoder has no output surface.
            encoder.releaseOutputBuffer(index, false);
        }
    }

    /**
     * Stops the drain thread, then the encoder, and releases its input surface.
     */
    public void release() {
        // Clearing running first lets the drain loop leave after its current dequeue wait, so the
        // join below can return.
        running = false;
        if (drainThread != null) {
            try {
                drainThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the join swallowed, so the caller can still see
                // it.
                Thread.currentThread().interrupt();
            }
            drainThread = null;
        }
        if (encoder != null) {
            // The encoder is stopped after the drain thread has ended, so no dequeue runs against
            // the stopped codec.
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
