package app.export;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.scene.Scene;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Exports one recorded template clip into an MP4 file on a worker thread, reporting progress. The
 * samples are copied without re-encoding; a speed other than 1 stretches the timeline (0.5 plays
 * the clip at half speed). The step's scene is kept with the export; drawing it into the frames
 * needs the GL preview pipeline.
 */
public class VideoExporter {
    public final FileDescriptor source;
    public final String outPath;
    public boolean optimized;
    public float speed = 1f;
    public Scene scene;
    public ProgressListener listener;

    public VideoExporter(FileDescriptor source, String outPath) {
        this.source = source;
        this.outPath = outPath;
    }

    /** Optimized output starts at the first key frame of the clip. */
    public VideoExporter setOptimized(boolean optimized) {
        this.optimized = optimized;
        return this;
    }

    public VideoExporter setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public VideoExporter setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                export();
            }
        }, "video-export").start();
    }

    private void export() {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source);
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int count = extractor.getTrackCount();
            int[] outTracks = new int[count];
            long duration = 0;
            for (int i = 0; i < count; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
                }
                outTracks[i] = muxer.addTrack(format);
                extractor.selectTrack(i);
            }
            muxer.start();
            if (optimized) {
                extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) break;
                long time = extractor.getSampleTime();
                info.set(0, size, (long) (time / speed), extractor.getSampleFlags());
                muxer.writeSampleData(outTracks[extractor.getSampleTrackIndex()], buffer, info);
                if (listener != null) {
                    listener.onProgress(duration > 0 ? Math.min(1.0, (double) time / duration) : 0);
                }
                if (!extractor.advance()) break;
            }
            muxer.stop();
            if (listener != null) listener.onCompleted();
        } catch (Exception e) {
            if (listener != null) listener.onFailed(e);
        } finally {
            if (muxer != null) muxer.release();
            extractor.release();
        }
    }

    public interface ProgressListener {
        void onProgress(double percent);

        void onCompleted();

        void onFailed(Exception exception);
    }
}
