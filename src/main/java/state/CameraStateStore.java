/*
 * Keeps one process-wide store whose final CameraState is created once and never replaced, so
 * every getState caller shares the same object.
 */
package state;

/**
 * Holds the current CameraState.
 */
public class CameraStateStore {
    public static final CameraStateStore instance = new CameraStateStore();

    public final CameraState state = new CameraState();

    public static CameraStateStore getInstance() {
        return instance;
    }

    public CameraState getState() {
        return state;
    }
}
