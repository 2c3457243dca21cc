package cap.playback;

/**
 * The app's callback for the gallery's playback module; nothing in the app reacts to it yet.
 */
public class PlaybackCallback {
}
