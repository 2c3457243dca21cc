package cap.playback;

/**
 * What the camera screen may hand to the gallery screen; it carries nothing yet.
 */
public class PlaybackInfo {
}
