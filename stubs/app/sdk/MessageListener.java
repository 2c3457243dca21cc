package app.sdk;

/**
 * Stand-in for the log callback type of the SDK started by SdkInitializer (no served package).
 */
public interface MessageListener {
    void onLog(String message);
}
