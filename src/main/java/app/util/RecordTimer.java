/*
 * Drives a mm:ss recording clock on the main thread. prepare or prepareWithLimit resets the count
 * and the limit text without starting it. start() schedules the first tick a second later, and
 * each tick adds a second, redraws and reschedules itself until the limit is met. cancel() stops
 * the ticks and leaves the dot showing.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The recording clock: the elapsed time in the title, the limit (if any) in the subtitle, and a
 * blinking record dot. It ticks once a second from start() until cancel() or the limit.
 */
public class RecordTimer {
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView dotView;
    public int elapsedSeconds;
    public int limitSeconds;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            show();
            // A limit of 0 means no limit; with prepareWithLimit(0, 15) the fifteenth tick shows
            // 00:15 and posts nothing more.
            if (limitSeconds > 0 && elapsedSeconds >= limitSeconds) return;
            handler.postDelayed(this, 1000);
        }
    };

    public RecordTimer(TextView titleText, TextView subtitleText, ImageView dotView) {
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.dotView = dotView;
    }

    public void prepare(int seconds) {
        prepareWithLimit(seconds, 0);
    }

    public void prepareWithLimit(int seconds, int maxSeconds) {
        // Stops any running clock, so start() is needed again after a reset.
        handler.removeCallbacks(tick);
        elapsedSeconds = seconds;
        limitSeconds = maxSeconds;
        subtitleText.setVisibility(maxSeconds > 0 ? View.VISIBLE : View.GONE);
        subtitleText.setText(format(maxSeconds));
        show();
    }

    public void start() {
        // Removing first keeps only one tick pending even if start() is called twice.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        dotView.setVisibility(View.VISIBLE);
    }

    private void show() {
        titleText.setText(format(elapsedSeconds));
        // The dot shows on even seconds and hides on odd ones, so it blinks with a two-second
        // period.
        dotView.setVisibility(elapsedSeconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private static String format(int seconds) {
        // Example: 75 gives "01:15"; past 99 minutes %02d widens, so 6000 gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
