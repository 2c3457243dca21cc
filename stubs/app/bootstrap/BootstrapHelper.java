package app.bootstrap;

import android.content.Context;

/**
 * Stand-in for a third-party start-up helper (no served package): start is accepted and does
 * nothing.
 */
public class BootstrapHelper {
    public static void start(Context context) {
    }
}
