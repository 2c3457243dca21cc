/*
 * Shows a camera settings panel that switches between two modes: an auto mode with exposure
 * up/down buttons and a status text, and a manual mode with two horizontal wheels whose selected
 * strings go to a CameraController. Inflation runs bindViews. Each attach registers on the default
 * EventBus and reloads both wheels from string arrays and saved CameraPrefs positions, and the
 * first attach also binds the listeners. ViewAction events choose the mode or hide the panel, and
 * a CaptureMode event also hides it. setCameraPresent must be called before a wheel moves, a
 * button is pressed or a mode event arrives, since each of those paths calls the controller
 * directly.
 */
package com.dy.capture.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;

import cap.publics.widget.WheelAdapter;

import app.camera.CameraController;
import app.camera.CameraPrefs;

import app.bravilin.ViewAction;

import org.greenrobot.eventbus.ThreadMode;

import res.ArrayRes;
import app.res.LabelRes;
import app.res.ViewIds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsView3A extends FrameLayout {

    public WheelHorizontalView primaryWheel;
    public WheelHorizontalView secondaryWheel;
    public WheelAdapter<String> primaryAdapter;
    public WheelAdapter<String> secondaryAdapter;
    public TextView labelView;
    public TextView titleView;
    public TextView statusText;
    public ImageView upButton;
    public ImageView downButton;
    public String[] primaryItems;
    public String[] secondaryItems;
    /**
     * Selected position in primaryItems. The wheel's change listener updates it, and it is stored
     * with CameraPrefs.setManualIso once a scroll ends.
     */
    public int primaryIndex;
    /**
     * Selected position in secondaryItems. It is stored with CameraPrefs.setManualShutter once a
     * scroll on that wheel ends.
     */
    public int secondaryIndex;
    public CameraController cameraPresent;
    /**
     * Guards bindListeners so that a view detached and attached again does not add a second set of
     * wheel and click listeners.
     */
    private boolean listenersBound;

    public SettingsView3A(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public final void initView(Context context) {

    }

    public void setCameraPresent(CameraController cameraPresent) {
        this.cameraPresent = cameraPresent;
    }

    /**
     * Runs on every attach, so the adapters are rebuilt and the wheels return to the positions
     * saved in CameraPrefs, including positions saved during an earlier attach.
     */
    public void setupWheels() {
        primaryItems = getResources().getStringArray(ArrayRes.primary_wheel_items);
        this.primaryAdapter = new WheelAdapter<>(getContext(), primaryItems);
        primaryAdapter.setItemResource(LabelRes.primary_wheel_item);
        primaryAdapter.setTextViewId(ViewIds.wheel_item_text);
        primaryAdapter.setTextColor(getResources().getColor(res.ColorRes.wheel_text_color));
        primaryWheel.setViewAdapter(primaryAdapter);

        secondaryItems = getResources().getStringArray(ArrayRes.secondary_wheel_items);
        this.secondaryAdapter = new WheelAdapter<>(getContext(), secondaryItems);
        secondaryAdapter.setItemResource(LabelRes.secondary_wheel_item);
        secondaryAdapter.setTextViewId(ViewIds.wheel_item_text);
        secondaryAdapter.setTextColor(getResources().getColor(res.ColorRes.wheel_text_color));
        secondaryWheel.setViewAdapter(secondaryAdapter);

        // The saved values are later used directly as indices into primaryItems and
        // secondaryItems, so they must stay within the lengths of those string arrays.
        primaryIndex = CameraPrefs.getManualIso(getContext());
        secondaryIndex = CameraPrefs.getManualShutter(getContext());
        primaryWheel.setCurrentItem(primaryIndex);
        primaryAdapter.setCurrentIndex(primaryIndex);
        secondaryWheel.setCurrentItem(secondaryIndex);
        secondaryAdapter.setCurrentIndex(secondaryIndex);
    }

    /**
     * A change on either wheel sends both current strings, so moving one wheel also re-applies the
     * other's value. The index is persisted only when scrolling finishes, not on each intermediate
     * change.
     */
    public final void bindListeners() {
        primaryWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                primaryIndex = newValue;
                // For example, moving the primary wheel to 3 while secondaryIndex is 5 sends
                // primaryItems[3] and secondaryItems[5].
                cameraPresent.setCameraParams(primaryItems[primaryIndex], secondaryItems[secondaryIndex]);
            }
        });
        primaryWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                CameraPrefs.setManualIso(getContext(), primaryIndex);
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }
        });

        secondaryWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                secondaryIndex = newValue;
                cameraPresent.setCameraParams(primaryItems[primaryIndex], secondaryItems[secondaryIndex]);
            }
        });
        secondaryWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                CameraPrefs.setManualShutter(getContext(), secondaryIndex);
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }
        });
        // Down steps the exposure compensation down one step and up steps it up.
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPresent.stepExposure(false);
            }
        });
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPresent.stepExposure(true);
            }
        });
    }

    /**
     * Called from onFinishInflate, so the children exist only after inflation. setupWheels, the
     * listeners and the event handlers all depend on these fields.
     */
    public final void bindViews() {
        primaryWheel = findViewById(ViewIds.primary_wheel);
        secondaryWheel = findViewById(ViewIds.secondary_wheel);
        labelView = findViewById(ViewIds.label_text);
        titleView = findViewById(ViewIds.title_text);
        statusText = findViewById(ViewIds.status_text);
        upButton = findViewById(ViewIds.up_button);
        downButton = findViewById(ViewIds.down_button);
        secondaryWheel = findViewById(ViewIds.secondary_wheel);
    }

    /**
     * Animates from the current angle to the target angle and edits the existing LayoutParams
     * object in place. The cast requires the parent to be a FrameLayout.
     */
    public void applyRotation(int rotation) {
        ObjectAnimator.ofFloat(SettingsView3A.this, "rotation", new float[]{getRotation(), (rotation)})
                .start();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // Upright orientations sit at the top-start corner, others are centred
        if (rotation == 0 | rotation == -180) {
            layoutParams.gravity = 8388659;
            layoutParams.setMargins((int) getResources().getDimension(app.res.DimenRes.settings_margin_start), 0, 0, 0);
        } else {
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(0, 0, 0, 0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        // Wheels are set up before the listeners are bound, so on the first attach the restored
        // positions are applied while no change listener exists yet.
        setupWheels();
        if (!listenersBound) {
            listenersBound = true;
            bindListeners();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering stops events from reaching a detached view and its controller calls.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Auto mode hides the wheels, shows the exposure buttons and resets auto exposure. Manual mode
     * does the reverse and applies the current wheel strings at once. FOCUS and FOCUS_LOCK hide
     * the whole panel, and any other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction viewAction) {
        switch (viewAction) {
            case SHOW_AUTO_SETTINGS_VIEW:
                setVisibility(VISIBLE);
                primaryWheel.setVisibility(GONE);
                secondaryWheel.setVisibility(GONE);
                titleView.setVisibility(VISIBLE);
                labelView.setVisibility(VISIBLE);
                statusText.setText("1");
                upButton.setVisibility(VISIBLE);
                downButton.setVisibility(VISIBLE);
                cameraPresent.resetAutoExposure();
                break;
            case SHOW_MANUAL_SETTINGS_VIEW:
                setVisibility(VISIBLE);
                primaryWheel.setVisibility(VISIBLE);
                secondaryWheel.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                labelView.setVisibility(GONE);
                statusText.setText("Auto");
                upButton.setVisibility(GONE);
                downButton.setVisibility(GONE);
                cameraPresent.setCameraParams(primaryItems[primaryIndex], secondaryItems[secondaryIndex]);
                break;
            case FOCUS_LOCK: case FOCUS:
                setVisibility(GONE);
                break;
        }
    }

    /**
     * Updates the text only while the up button is visible, which happens only in the auto-mode
     * layout, so EV text sent in manual mode is dropped.
     */
    public void setEvText(String ev){
        if(upButton.getVisibility()==VISIBLE){
            if(statusText!=null&&ev!=null){
                statusText.setText(ev);
            }
        }
    }
    /**
     * Every capture mode value hides the panel, whatever its content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraController.CaptureMode captureMode) {
        setVisibility(GONE);
    }
}
