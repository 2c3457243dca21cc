/*
 * Draws a frame around a tracked target on the camera preview and keeps it placed and coloured
 * from event-bus messages. CropInfo events are handled only while the UI switcher's state is
 * TRACKING. They replace targetRect, recolour the frame and tip when the index changes, and call
 * updateLayout once the centre has moved more than 10 px. TrackingStatus events show the view on
 * TRACKING, and on NONE or WAIT_INIT they run hideRunnable 300 ms later, which hides the view and
 * collapses the rectangle to zero. onAttachedToWindow must run before any event, because it finds
 * the child views and loads the padding and minWidth that the handlers use.
 */
package cap.tracking.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cap.phone.widget.CAPLPUISwitcher;

import app.res.Attr;
import app.res.ColorResources;
import app.res.DimenRes;
import app.res.ResourceIds;

import app.focus.TrackingThread;

import bus.EventBusHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import preview.CropInfo;

import event.ShortcutEvent;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

import ui.UiState;

public class CAPTrackTargetView extends RelativeLayout {
    public TextView tipText;
    public TextView hiddenText;
    public View quitButton;
    public TrackingBGView backgroundView;
    public Rect targetRect = new Rect();

    public int padding;
    /**
     * Index from the last CropInfo event; the colour and tip text change only when a new index
     * differs from it.
     */
    public int lastState;
    /**
     * Centre at the last relayout, used for the 10 px threshold; hideRunnable resets both
     * coordinates to 0.
     */
    public int lastCenterX;
    public int lastCenterY;
    public int trackColor, alertColor;
    public int minWidth;
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
            // Collapsing to an empty rect at the origin means the next CropInfo whose centre is
            // more than 10 px from (0, 0) forces a relayout.
            targetRect = new Rect(0, 0, 0, 0);
            lastCenterX = targetRect.centerX();
            lastCenterY = targetRect.centerY();
            updateLayout();
        }
    };

    public CAPTrackTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackColor = Color.argb(0xFF, 0x4b, 0xd6, 0x63);
        alertColor = Color.argb(0xFF, 0xea, 0x2f, 0x46);
    }


    /**
     * Sizes the background to exactly targetRect and this view to the rect plus padding on each
     * side, with minWidth used instead when the rect is not wider than minWidth. Example with
     * padding 10 and minWidth 150: a 100x80 rect at (200, 50) gives width 150, height 100,
     * leftMargin 200 - (75 - 50) = 175 and topMargin 40.
     */
    public void updateLayout() {
        // Both casts require this view and the background to sit inside RelativeLayouts.
        RelativeLayout.LayoutParams selfParams = (RelativeLayout.LayoutParams) getLayoutParams();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
        params.width = targetRect.width();
        params.height = targetRect.height();
        if (targetRect.width() > minWidth) {
            selfParams.width = targetRect.width() + padding * 2;
        } else {
            selfParams.width = minWidth;
        }
        selfParams.height = targetRect.height() + padding * 2;
        // Center this view horizontally over the target rectangle
        selfParams.leftMargin = targetRect.left - (selfParams.width / 2 - targetRect.width() / 2);
        selfParams.topMargin = targetRect.top - padding;

        backgroundView.setLayoutParams(params);
        setLayoutParams(selfParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusHelper.register(this);
        // Loaded here so they are set before any event handler calls updateLayout.
        minWidth = getResources().getDimensionPixelSize(DimenRes.minWidth);
        padding = getResources().getDimensionPixelSize(DimenRes.padding);

        backgroundView = findViewById(ResourceIds.trackBackground);

        tipText = findViewById(ResourceIds.trackTip);
        tipText.setShadowLayer(6, 0, 0, getResources().getColor(ColorResources.shadowColor));

        hiddenText = findViewById(ResourceIds.trackHiddenText);
        hiddenText.setVisibility(View.GONE);

        quitButton = findViewById(ResourceIds.trackQuit);
        quitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_TK_QUIT, ShortcutState.v_pressed));
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CropInfo event) {
        // Outside the TRACKING UI state the event is ignored entirely, so targetRect is not
        // updated either.
        if (CAPLPUISwitcher.state == UiState.TRACKING) {
            targetRect = event.bounds;

            if (lastState != event.index) {
                lastState = event.index;
                // Index 1 gets the tracking colour and an empty tip; any other index gets the
                // alert colour and the hint text.
                if(lastState == 1) {
                    backgroundView.setColor(trackColor);
                    tipText.setText("");
                } else {
                    backgroundView.setColor(alertColor);
                    tipText.setText(Attr.hintRes);
                }
            }

            // Re-layout only when the target center moved by more than 10 px
            if (Math.abs(targetRect.centerX() - lastCenterX) > 10 ||
                    Math.abs(targetRect.centerY() - lastCenterY) > 10) {
                lastCenterX = targetRect.centerX();
                lastCenterY = targetRect.centerY();
                updateLayout();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TrackingThread.TrackingStatus trackState) {
        switch (trackState) {
            case NONE:
            case WAIT_INIT:
                if (isShown()) {
                    // The 300 ms delay lets a TRACKING status that arrives in time cancel the hide
                    // below, so short dropouts do not blink the frame.
                    postDelayed(hideRunnable, 300L);
                }
                break;
            case TRACKING:
                removeCallbacks(hideRunnable);
                if (!isShown()) {
                    setVisibility(View.VISIBLE);
                }
                // The quit button is hidden only when both static flags set by the mode dialogs
                // are true.
                if(TkDialog.faceMode && TkDialog.fullMode) {
                    quitButton.setVisibility(View.GONE);
                } else {
                    quitButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
