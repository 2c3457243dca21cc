package app.model;

import java.io.Serializable;

/**
 * One tutorial video of a device list. Serializable, since the list travels to TutorialActivity
 * as an intent extra.
 */
public class TutorialVideo implements Serializable {
    public String title;
    public String time;
    public String videoUrl;
    public String thumbUrl;

    public TutorialVideo(String title, String time, String videoUrl, String thumbUrl) {
        this.title = title;
        this.time = time;
        this.videoUrl = videoUrl;
        this.thumbUrl = thumbUrl;
    }
}
