package logging;

import android.util.Log;

/**
 * App log, written to logcat under the caller's tag.
 */
public final class LogWriter {

    private static final LogWriter INSTANCE = new LogWriter();

    private LogWriter() {
    }

    public static LogWriter getInstance() {
        return INSTANCE;
    }

    public void write(String tag, String msg) {
        Log.i(tag, msg);
    }

    /** toFile marks lines meant for the log file; this build keeps every line in logcat. */
    public void write(String tag, String msg, boolean toFile, boolean toLogcat) {
        Log.i(tag, msg);
    }

    public void debug(String tag, String msg, String logName) {
        Log.d(tag, logName + ": " + msg);
    }

    public void error(String tag, String msg, String logName) {
        Log.e(tag, logName + ": " + msg);
    }
}
