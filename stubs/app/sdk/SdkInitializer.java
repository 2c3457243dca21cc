package app.sdk;

import android.content.Context;

/**
 * Stand-in for a third-party SDK's start-up call (no served package). It only keeps the
 * application context; the SDK's own work is not reproduced.
 */
public class SdkInitializer {
    public static Context context;

    public static void init(Context context) {
        SdkInitializer.context = context.getApplicationContext();
    }
}
