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
                if (file.isFile() && (isVideo(file) || isPhoto(file))) {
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

    public static boolean isPhoto(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    public void preview(File file) {
        current = file;
        playbackFragment.getParentFragmentManager().beginTransaction()
                .replace(playbackFragment.getId(), new CAPPlaybackPreviewFragment())
                .addToBackStack(null)
                .commit();
    }
}
