package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether debug logging is on: it is for a debuggable build of the app.
 */
public final class DebugSettings {
    public static boolean isEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
