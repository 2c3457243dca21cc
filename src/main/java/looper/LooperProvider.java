package looper;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The looper of one background thread shared by the BLE link handlers. It is asked for while the
 * link singletons are built, so the thread starts on first use.
 */
public class LooperProvider {
    public static HandlerThread thread;

    public static synchronized Looper getLooper() {
        if (thread == null) {
            thread = new HandlerThread("ble-link");
            thread.start();
        }
        return thread.getLooper();
    }
}
