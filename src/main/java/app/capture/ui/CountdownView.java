/*
 * Runs a visible seconds countdown on a given TextView using a Handler bound to the creating
 * thread's looper. start queues one tick message now and one for each following second. Each tick
 * shows the remaining number with a shrinking, fading animation and a sound, and the tick after
 * the last number hides the view and calls the listener. hide and start both clear pending
 * messages, so a cancel or restart drops any ticks still queued.
 */
package app.capture.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import res.RawIds;

public class CountdownView {
    private TextView textView;
    private int seconds;
    private int remaining;
    private CountdownListener listener;
    /**
     * Message code for ticks; isRunning treats any queued message with this code as an active
     * countdown.
     */
    private int tickMessage = 600;
    private final AnimationSet animation;

    public interface CountdownListener {
        void onCountdownFinished(CountdownView cview);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == tickMessage) {
                if (remaining > 0) {
                    textView.setText(""+remaining);
                    textView.startAnimation(animation);
                    remaining--;
                    SoundPlayer.playSound(textView.getContext(), RawIds.countdown);
                } else {
                    textView.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onCountdownFinished(CountdownView.this);
                    }
                }
            }
        }
    };

    public CountdownView(TextView textView, int seconds) {
        super();
        this.textView = textView;
        this.seconds = seconds;
        animation = new AnimationSet(false);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.2f);
        // Scales from twice to a fifth of the view's size around its center while alpha drops from
        // 1 to 0.2, both over the one second set below.
        ScaleAnimation scale = new ScaleAnimation(2.0f, 0.2f, 2.0f, 0.2f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        animation.addAnimation(alpha);
        animation.addAnimation(scale);
        animation.setDuration(1000);
    }

    public boolean isRunning() {
        return handler.hasMessages(tickMessage);
    }

    public void hide() {
        handler.removeCallbacksAndMessages(null);
        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    public void start() {
        handler.removeCallbacksAndMessages(null);
        textView.setText(""+seconds);
        textView.setVisibility(View.VISIBLE);
        remaining = seconds;
        handler.sendEmptyMessage(tickMessage);
        // Queues seconds+1 messages in total. With seconds 3, the ticks at 0, 1 and 2 s show 3, 2
        // and 1, and the tick at 3 s finds remaining 0 and finishes; with seconds 0, only the
        // immediate tick runs and it finishes at once.
        for(int i = 1; i <= seconds; i++) {
            handler.sendEmptyMessageDelayed(tickMessage, i*1000);
        }
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
}
