package app.mode;

/**
 * Capture-mode choices posted on the EventBus.
 */
public final class ModeEvents {

    private ModeEvents() {
    }

    /** The long-exposure modes LongExposureController arms. */
    public enum ModeSelectEvent {
        LongExposure_lighten,
        LongExposure_overlay
    }
}
