/*
 * Two-valued connection status: an established link or a dropped one.
 */
package app.command;

public enum ConnectionState {
    // 常量，表示连接已经建立
    CONNECTED,
    // 常量，表示连接已经断开
    DISCONNECT
}
