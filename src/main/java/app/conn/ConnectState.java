/*
 * Two connection states: connection lost and connection OK.
 */
package app.conn;

public enum ConnectState {
    ConnectLose,
    ConnectOK
}
