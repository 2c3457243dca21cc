package app.prefs;

/**
 * Process-wide debug flag, set by CaptureApplication from the debuggable bit.
 */
public final class AppHolder {
    public static boolean debuggable;

    private AppHolder() {
    }
}
