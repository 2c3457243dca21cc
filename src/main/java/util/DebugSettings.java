package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether debug logging is on: in debuggable builds of the app.
 */
public final class DebugSettings {

    private DebugSettings() {
    }

    public static boolean isEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
