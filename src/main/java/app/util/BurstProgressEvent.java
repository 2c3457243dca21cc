package app.util;

/** A short message for the camera screen's message line, posted on the bus. */
public class BurstProgressEvent {
    public String message;

    public BurstProgressEvent(String message) {
        this.message = message;
    }
}
