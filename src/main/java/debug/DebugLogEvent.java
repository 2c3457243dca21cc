package debug;

/**
 * Posted on EventBus with each frame written to the gimbal while debugging is on: the direction
 * (true for sent) and the bytes as hex.
 */
public class DebugLogEvent {
    public boolean sent;
    public String hex;

    public DebugLogEvent(boolean sent, String hex) {
        this.sent = sent;
        this.hex = hex;
    }
}
