package app.playback;

import cap.playback.PlaybackCallback;

/**
 * Holds the callback the gallery's playback module reports to, registered at start-up.
 */
public class PlaybackRegistry {
    public static PlaybackCallback callback;

    public static void register(PlaybackCallback callback) {
        PlaybackRegistry.callback = callback;
    }
}
