package display;

/**
 * Video quality a camera backend records with (CameraView.get/setVideoQuality). The backends
 * start at DEFAULT and refuse a change while recording.
 */
public enum VideoQuality {
    DEFAULT
}
