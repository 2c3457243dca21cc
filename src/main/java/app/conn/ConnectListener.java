package app.conn;

/**
 * Marker type of the connection listener slot in ConnectManager.
 */
public interface ConnectListener {
}
