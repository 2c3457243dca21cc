/*
 * Joins MP4 clips end to end and lays one file's audio under another's video by copying compressed
 * samples from MediaExtractor into MediaMuxer, with no decoding. mergeVideos and concatFiles open
 * one extractor per input and pass them to concat, which shifts each segment's timestamps past the
 * end of the one before. mixAudio copies the video track, then the audio up to the video's last
 * timestamp. copySamples runs the sample loop for both and returns the last time written, which
 * callers use as an offset or a cutoff. Extractors and muxers are released in finally blocks, and
 * an IOException or RuntimeException gives false.
 */
package app.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MP4 work without re-encoding: joining recorded segments one after another, and laying a
 * soundtrack under a video.
 */
public class VideoUtils {
    private static final int BUFFER_SIZE = 1024 * 1024;

    /** Joins the videos at the uris, in order, into out. False if any of them cannot be read. */
    public static boolean mergeVideos(Context context, ArrayList<Uri> uris, String out) {
        // An extractor is added only after setDataSource succeeds; the finally block releases each
        // one added.
        List<MediaExtractor> sources = new ArrayList<>();
        try {
            for (Uri uri : uris) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(context, uri, null);
                sources.add(extractor);
            }
            concat(sources, out);
            return true;
        } catch (IOException | RuntimeException e) {
            // An empty list ends here too: concat's sources.get(0) throws
            // IndexOutOfBoundsException, a RuntimeException, so the result is false.
            e.printStackTrace();
            return false;
        } finally {
            for (MediaExtractor extractor : sources) extractor.release();
        }
    }

    /** Joins the video files, in order, into out. */
    public static boolean concatFiles(ArrayList<String> paths, String out) {
        List<MediaExtractor> sources = new ArrayList<>();
        try {
            for (String path : paths) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(path);
                sources.add(extractor);
            }
            concat(sources, out);
            return true;
        } catch (IOException | RuntimeException e) {
            // The same holds for an empty path list, and for a path setDataSource cannot open.
            e.printStackTrace();
            return false;
        } finally {
            for (MediaExtractor extractor : sources) extractor.release();
        }
    }

    /**
     * Writes the video track of video with the audio track of audio under it into out, the
     * soundtrack cut at the end of the video (the soundtrack is taken as it is).
     */
    public static boolean mixAudio(String audio, String video, String out, double volume) {
        MediaExtractor videoSource = new MediaExtractor();
        MediaExtractor audioSource = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoSource.setDataSource(video);
            audioSource.setDataSource(audio);
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = findTrack(videoSource, "video/");
            int audioTrack = findTrack(audioSource, "audio/");
            if (videoTrack < 0) return false;
            int outVideo = muxer.addTrack(videoSource.getTrackFormat(videoTrack));
            // With no audio track the output holds only the video; MediaMuxer needs all tracks
            // added before start().
            int outAudio = audioTrack < 0 ? -1 : muxer.addTrack(audioSource.getTrackFormat(audioTrack));
            muxer.start();
            videoSource.selectTrack(videoTrack);
            // The video is copied first and in full, and its last timestamp becomes the audio
            // cutoff: for a video ending at 12,000,000 µs, audio samples later than that are
            // dropped.
            long end = copySamples(videoSource, muxer, outVideo, 0, Long.MAX_VALUE);
            if (outAudio >= 0) {
                audioSource.selectTrack(audioTrack);
                copySamples(audioSource, muxer, outAudio, 0, end);
            }
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (muxer != null) muxer.release();
            videoSource.release();
            audioSource.release();
        }
    }

    private static void concat(List<MediaExtractor> sources, String out) throws IOException {
        MediaMuxer muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // The first segment gives the tracks; each mime is one output track.
            Map<String, Integer> outTracks = new HashMap<>();
            MediaExtractor first = sources.get(0);
            for (int i = 0; i < first.getTrackCount(); i++) {
                MediaFormat format = first.getTrackFormat(i);
                // mimeKind folds every non-video mime into "audio/", so keys are only video or
                // audio; a second track of the same kind replaces the first in the map.
                outTracks.put(mimeKind(format), muxer.addTrack(format));
            }
            muxer.start();
            long offset = 0;
            for (MediaExtractor source : sources) {
                long segmentEnd = offset;
                for (int i = 0; i < source.getTrackCount(); i++) {
                    Integer outTrack = outTracks.get(mimeKind(source.getTrackFormat(i)));
                    // Tracks of a kind the first segment lacks have no output track and are
                    // skipped.
                    if (outTrack == null) continue;
                    source.selectTrack(i);
                    // Rewinds to the start, since reading an earlier track of the same extractor
                    // may have moved its position.
                    source.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // segmentEnd keeps the latest timestamp over all tracks, so the next segment
                    // starts after this one's longest track.
                    segmentEnd = Math.max(segmentEnd, copySamples(source, muxer, outTrack, offset, Long.MAX_VALUE));
                    source.unselectTrack(i);
                }
                // Example: if the first clip's last sample is at 9,966,666 µs, the second clip is
                // shifted by 9,966,667, so its time 0 lands one microsecond later and timestamps
                // keep rising across the join.
                offset = segmentEnd + 1;
            }
            muxer.stop();
        } finally {
            muxer.release();
        }
    }

    /** Copies the selected track's samples shifted by offset; returns the last time written. */
    private static long copySamples(MediaExtractor source, MediaMuxer muxer, int outTrack, long offset, long until) {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Starting at offset means a track with no samples returns offset, leaving concat's
        // running end unchanged.
        long last = offset;
        while (true) {
            // A negative size means the selected track has no samples left.
            int size = source.readSampleData(buffer, 0);
            if (size < 0) break;
            long time = source.getSampleTime() + offset;
            // Samples past until end the copy; mixAudio uses this to cut the soundtrack, while
            // concat passes Long.MAX_VALUE so nothing is cut.
            if (time > until) break;
            info.set(0, size, time, source.getSampleFlags());
            muxer.writeSampleData(outTrack, buffer, info);
            last = Math.max(last, time);
            if (!source.advance()) break;
        }
        return last;
    }

    private static int findTrack(MediaExtractor source, String prefix) {
        for (int i = 0; i < source.getTrackCount(); i++) {
            if (mimeKind(source.getTrackFormat(i)).equals(prefix)) return i;
        }
        // -1 means no track of that kind; mixAudio gives up without video and goes on without
        // audio.
        return -1;
    }

    private static String mimeKind(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Any mime not starting with "video/", a null mime included, counts as "audio/".
        return mime != null && mime.startsWith("video/") ? "video/" : "audio/";
    }
}
