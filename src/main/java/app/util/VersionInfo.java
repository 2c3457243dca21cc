package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Platform and app version checks.
 */
public class VersionInfo {

    /**
     * Slow motion records through a constrained high-speed session, which Android offers from
     * API 23 (M).
     */
    public static boolean isHighSpeedAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The app's versionName from the package manager, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
