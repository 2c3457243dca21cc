package state;

/** Whether the camera screen is in the foreground (set on resume, cleared on pause). */
public class ConnectionState {
    public static boolean active;
}
