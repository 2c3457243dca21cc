package recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import app.util.MediaStoreHelper;

import com.pelroria.camera.CaptureApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the phone recording's encoded H.264 samples into a new MP4 in the media store
 * (DCIM/Capture). The track is added when the encoder's codec-config sample (SPS and PPS) arrives;
 * END_RECORD finishes the file.
 */
public class RecordService {

    private static final String TAG = "RecordService";
    private static final RecordService INSTANCE = new RecordService();

    public int videoWidth;
    public int videoHeight;

    private MediaMuxer muxer;
    private int track = -1;

    private RecordService() {
        EventBus.getDefault().register(this);
    }

    public static RecordService getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a new video for a recording of the given size; orientation (degrees) is stored as the
     * rotation players apply.
     */
    public synchronized void setup(int width, int height, int orientation) {
        videoWidth = width;
        videoHeight = height;
        Pair<Uri, FileDescriptor> output = MediaStoreHelper.createVideoOutput(CaptureApplication.instance.getContentResolver());
        try {
            muxer = new MediaMuxer(output.second, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "cannot write " + output.first, e);
            muxer = null;
            return;
        }
        muxer.setOrientationHint(((orientation % 360) + 360) % 360);
        track = -1;
    }

    /**
     * len bytes from offset in buffer. Samples before the codec config, or with no file open, are
     * dropped.
     */
    public synchronized void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info, int offset, int rIndex, int len) {
        if (muxer == null) {
            return;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (track < 0) {
                byte[] config = new byte[len];
                buffer.position(offset);
                buffer.get(config);
                track = muxer.addTrack(videoFormat(config));
                muxer.start();
            }
            return;
        }
        if (track < 0) {
            return;
        }
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        sample.set(offset, len, info.presentationTimeUs, info.flags);
        muxer.writeSampleData(track, buffer, sample);
    }

    /**
     * csd-0 is the SPS and csd-1 the PPS: the config sample split at its second start code.
     */
    private MediaFormat videoFormat(byte[] config) {
        int split = config.length;
        for (int i = 4; i + 3 < config.length; i++) {
            if (config[i] == 0 && config[i + 1] == 0 && config[i + 2] == 0 && config[i + 3] == 1) {
                split = i;
                break;
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config, 0, split));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(config, split, config.length - split));
        return format;
    }

    @Subscribe
    public synchronized void onEvent(RecordEvents.Action action) {
        if (action != RecordEvents.Action.END_RECORD || muxer == null) {
            return;
        }
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
        muxer = null;
        track = -1;
    }
}
