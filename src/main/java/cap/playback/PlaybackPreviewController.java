package cap.playback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cap.playback.preview.CAPPlaybackPreviewFragment;

/**
 * Lists the photos and videos of one folder for the gallery, newest first, and opens one of them
 * in CAPPlaybackPreviewFragment in the gallery's place.
 */
public class PlaybackPreviewController {
    public CAPPlaybackFragment playbackFragment;
    public String dir;
    public File current;

    public PlaybackPreviewController(CAPPlaybackFragment playbackFragment, String dir) {
        this.playbackFragment = playbackFragment;
        this.dir = dir;
    }

    public List<File> listMedia() {
        List<File> media = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Photos may carry no extension (the camera names them IMG_<time>), so every
                // visible file counts: videos by their ".mp4", the rest as photos.
                if (file.isFile() && !file.getName().startsWith(".")) {
                    media.add(file);
                }
            }
        }
        media.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return media;
    }

    public static boolean isVideo(File file) {
        return file.getName().toLowerCase().endsWith(".mp4");
    }

    public void preview(File file) {
        current = file;
        CAPPlaybackPreviewFragment.previewController = this;
        playbackFragment.getParentFragmentManager().beginTransaction()
                .replace(playbackFragment.getId(), new CAPPlaybackPreviewFragment())
                .addToBackStack(null)
                .commit();
    }
}
