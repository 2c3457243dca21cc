package cap.phone.timelapse;

/**
 * Whether a fine time-lapse is being taken.
 */
public class TimeLapseManager {
    public static final TimeLapseManager instance = new TimeLapseManager();

    public boolean running;

    public static TimeLapseManager getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }
}
