/*
 * A quit control for tracking. A tap posts a BTN_TK_QUIT pressed event and hides the control.
 * updateOrientation runs on attach and on each ConfigChangedEvent. It rotates the whole layout and
 * swaps between a portrait child and a rotated child, shifting the margins at 90 and 270 degrees.
 * TrackingStatus events are acted on only when the status changes: NONE or WAIT_INIT schedule a
 * hide after 300 ms, and TRACKING cancels it and shows the view. An active UI-switcher shortcut
 * event also hides the control. onAttachedToWindow finds both children before calling
 * updateOrientation, which needs them.
 */
package cap.tracking.view;

import app.util.ConfigChangedEvent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cap.phone.orientation.CAPOrientationManager;

import app.focus.TrackingThread;

import geometry.RotationUtils;

import bus.EventBusHelper;

import app.res.DimenRes;
import app.res.ResourceIds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.ShortcutEvent;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

public class TKQuitLy extends RelativeLayout {

    /**
     * Last status handled; null until the first event, so the first status is always acted on.
     */
    public TrackingThread.TrackingStatus trackState;
    public View rotatedView, portraitView;

    public TKQuitLy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_TK_QUIT, ShortcutState.v_pressed));
                setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * At 90 or 270 degrees the margins are shifted from the resource values. At other angles they
     * are reset to the resource values.
     */
    public final void updateOrientation() {
        // The orientation is normalised before being compared with 90 and 270.
        float degree = RotationUtils.normalizeAngle(CAPOrientationManager.getInstance().getOrientation());
        if (degree == 90 || degree == 270) {
            // Shift the margins so the rotated layout stays in the same corner
            measure(0, 0);
            portraitView.measure(0, 0);
            int margin = getResources().getDimensionPixelOffset(DimenRes.margin);
            RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelOffset(DimenRes.leftMargin)
                    - ((getMeasuredWidth() + getMeasuredHeight() + margin) / 2 - margin);
            params.bottomMargin = getResources().getDimensionPixelOffset(DimenRes.bottomMargin)
                    + ((getMeasuredWidth() + getMeasuredHeight()) / 2 - margin / 2);
            rotatedView.setVisibility(VISIBLE);
            portraitView.setVisibility(INVISIBLE);
            setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelOffset(DimenRes.leftMargin);
            params.bottomMargin = getResources().getDimensionPixelOffset(DimenRes.bottomMargin);
            setLayoutParams(params);
            rotatedView.setVisibility(INVISIBLE);
            portraitView.setVisibility(VISIBLE);
        }
        // Applied in both branches, after the margins are set.
        setRotation(degree);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        portraitView = findViewById(ResourceIds.quitPortrait);
        rotatedView = findViewById(ResourceIds.quitRotated);
        updateOrientation();
        EventBusHelper.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TrackingThread.TrackingStatus trackState) {
        if(this.trackState != trackState) {
            this.trackState = trackState;
            switch (trackState) {
                case NONE:
                case WAIT_INIT:
                    if (isShown()) {
                        // The delay lets a TRACKING status arriving within 300 ms cancel the hide
                        // through removeCallbacks.
                        postDelayed(hideRunnable, 300L);
                    }
                    break;
                case TRACKING:
                    removeCallbacks(hideRunnable);
                    if (!isShown()) {
                        setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShortcutEvent event) {
        // Only active states of the UI switcher hide the control; other buttons and states are
        // ignored.
        if (event.button == ShortcutButton.VIEW_UI_SWITCHER && event.state.isActive()) {
            setVisibility(INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {
        updateOrientation();
    }

    /**
     * INVISIBLE keeps the control's layout space, so the margins set by updateOrientation stay in
     * effect.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
