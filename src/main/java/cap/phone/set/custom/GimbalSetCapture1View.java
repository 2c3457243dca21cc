/*
 * Builds a settings page with a main panel and two sub-panels, C and D, that slide in over it,
 * plus three mutually exclusive options and a gyro entry. onAttachedToWindow wires the views
 * through initViews, restores the option highlight from byte 4 of PacketBuilder.frameTemplateB,
 * and then registers for events. A click either animates the panels, sends the chosen option
 * through PacketBuilder.sendMenuOption, or posts a mode switch. The back button reverses the
 * slide, and ShortcutEvent messages decide whether the whole page is visible.
 */
package cap.phone.set.custom;

import bus.EventBusHelper;
import app.conn.ConnectManager;
import app.settings.PacketBuilder;
import app.res.Attr;
import app.res.ResourceIds;
import app.util.ConfigChangedEvent;
import message.MessageUtils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.ThreadMode;

import event.ShortcutEvent;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import mode.ModeSwitchEvent;

public class GimbalSetCapture1View extends LinearLayout implements View.OnClickListener {
    public TextView titleView;
    public View mainPanel;
    public View panelD;
    public View panelC;
    public View backButton;
    public View optionFirst;
    public View optionSecond;
    public View optionThird;

    public GimbalSetCapture1View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns to the main panel. Both sub-panels and the back button become GONE, and mainPanel
     * slides from one view-width to the left back to 0; with a width of 1080 the translation runs
     * from -1080 to 0.
     */
    public final void hidePanels() {
        panelD.setVisibility(GONE);
        panelC.setVisibility(GONE);
        backButton.setVisibility(GONE);
        ObjectAnimator.ofFloat(mainPanel, "TranslationX", -getWidth(), 0).start();
    }

    /**
     * Slides mainPanel out to the left while panelC enters from the right. With a width of 1080,
     * mainPanel moves from 0 to -1080 and panelC from 1080 to 0. The back button becomes visible
     * so that hidePanels can undo the slide.
     */
    public final void showPanelC() {
        ObjectAnimator.ofFloat(mainPanel, "TranslationX", 0, -getWidth()).start();
        ObjectAnimator.ofFloat(panelC, "TranslationX", getWidth(), 0).start();
        backButton.setVisibility(VISIBLE);
        panelC.setVisibility(VISIBLE);
    }

    /**
     * Same slide as showPanelC, but it brings in panelD.
     */
    public final void showPanelD() {
        ObjectAnimator.ofFloat(mainPanel, "TranslationX", 0, -getWidth()).start();
        ObjectAnimator.ofFloat(panelD, "TranslationX", getWidth(), 0).start();
        backButton.setVisibility(VISIBLE);
        panelD.setVisibility(VISIBLE);
    }

    /**
     * Looks up each child and makes this view the click listener for every id that onClick
     * handles. It must run before any other method here, since they all use the fields it sets.
     */
    public final void initViews() {
        titleView = findViewById(ResourceIds.titleText);
        titleView.setText(getContext().getString(Attr.titleRes));
        mainPanel = findViewById(ResourceIds.mainPanel);
        panelD = findViewById(ResourceIds.panelD);
        panelC = findViewById(ResourceIds.panelC);
        backButton = findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(this);
        findViewById(ResourceIds.panelDEntry).setOnClickListener(this);
        findViewById(ResourceIds.panelCEntry).setOnClickListener(this);
        optionFirst = findViewById(ResourceIds.optionFirst);
        optionSecond = findViewById(ResourceIds.optionSecond);
        optionThird = findViewById(ResourceIds.optionThird);
        optionFirst.setOnClickListener(this);
        optionSecond.setOnClickListener(this);
        optionThird.setOnClickListener(this);
        findViewById(ResourceIds.gyroEntry).setOnClickListener(this);
        // The lower two bits of byte 4 hold the selected option
        int option = PacketBuilder.frameTemplateB[4] & 3;
        // The mask yields 0 to 3. Values 0, 1 and 2 select the matching option, while 3 leaves all
        // three cleared. For example, a byte of 6 gives 6 & 3 = 2, which selects optionThird.
        clearOptionSelection();
        switch (option) {
            case 0:
                optionFirst.setSelected(true);
                break;
            case 1:
                optionSecond.setSelected(true);
                break;
            case 2:
                optionThird.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the three options mutually exclusive; callers clear all of them before selecting one.
     */
    public final void clearOptionSelection() {
        optionFirst.setSelected(false);
        optionSecond.setSelected(false);
        optionThird.setSelected(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Views are found before registering, so the event handlers never meet null fields.
        initViews();
        EventBusHelper.register(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.panelDEntry) {
            showPanelD();
        } else if (id == ResourceIds.panelCEntry) {
            showPanelC();
        } else if (id == ResourceIds.optionFirst) {
            clearOptionSelection();
            optionFirst.setSelected(true);
            PacketBuilder.sendMenuOption((byte) 0);
        } else if (id == ResourceIds.optionSecond) {
            clearOptionSelection();
            optionSecond.setSelected(true);
            PacketBuilder.sendMenuOption((byte) 1);
        } else if (id == ResourceIds.optionThird) {
            clearOptionSelection();
            optionThird.setSelected(true);
            PacketBuilder.sendMenuOption((byte) 2);
        } else if (id == ResourceIds.gyroEntry) {
            // Without a connection the gyro page is not opened; a message is shown instead and
            // nothing is posted.
            if (!ConnectManager.getInstance().isConnected()) {
                MessageUtils.showMessage(Attr.gyroUnavailable);
                return;
            }
            EventBus.getDefault().post(new ModeSwitchEvent("TYPE_GYRO", null));
        } else if (id == ResourceIds.backButton) {
            hidePanels();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so a detached view stops receiving
        // events.
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShortcutEvent event) {
        ShortcutButton button = event.button;
        if (button == ShortcutButton.VIEW_GIMBAL_CAPTURE1) {
            if (event.state == ShortcutState.v_selected) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        } else if (button == ShortcutButton.VIEW_PREVIEW) {
            setVisibility(GONE);
        }
    }
}
