package app.event;

/**
 * Posted by LongExposureController when a long exposure starts running and when it stops.
 */
public enum ExposureEvent {
    LONG_EXPOSURE_START,
    LONG_EXPOSURE_STOP
}
