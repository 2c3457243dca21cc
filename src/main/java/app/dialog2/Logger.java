/*
 * Static debug-logging helpers. Logcat output and timestamps depend on debugEnabled, which stays
 * false until initDebugFlag copies it from DebugSettings. logToFile ignores the flag.
 */
package app.dialog2;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

import logging.LogWriter;
import util.DebugSettings;

public class Logger {
    public static boolean debugEnabled;
    public static String tag;

    public static void logWithClass(Object object, String message) {
        if (debugEnabled) Log.d(object.getClass().getSimpleName(), message);
    }

    public static void logIfEnabled(String tag, String message) {
        if (debugEnabled) Log.d(tag, message);
    }

    // Logs with a tag built from the current date (year_month_day)
    public static void logWithDate(String message) {
        // The date tag is built once and cached in the static field, so later calls reuse the
        // first date computed. Calendar months are zero-based, hence the +1.
        if (tag == null) {
            Calendar calendar = Calendar.getInstance();
            tag = calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH);
        }
        logIfEnabled(tag, message);
    }

    /**
     * Returns 0 when debugging is off, so the difference between two timestamps is then 0.
     */
    public static long timestamp() {
        if (debugEnabled) {
            return System.currentTimeMillis();
        } else {
            return 0;
        }
    }

    public static void logToFile(String tag, String message) {
        LogWriter.getInstance().write(tag, message, true, false);
    }

    public static void initDebugFlag(Context context) {
        debugEnabled = DebugSettings.isEnabled(context);
    }
}
