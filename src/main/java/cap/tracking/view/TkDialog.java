/*
 * A tracking-mode picker with three buttons: face, target and full. Each button dismisses the
 * dialog, records the choice in the static faceMode and fullMode flags shared with LoveModeDialog
 * and CAPTrackTargetView, and posts a clicked ShortcutEvent for BTN_TK_FACE or BTN_TK_TARGET. The
 * window setup in onStart and the rotation handling match LoveModeDialog, except that the window
 * is 250 by 250 dp.
 */
package cap.tracking.view;

import app.util.ConfigChangedEvent;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cap.phone.orientation.CAPOrientationManager;

import anim.Rotation;
import app.res.StyleIds;
import app.res.LayoutIds;
import app.res.ResourceIds;

import app.dimen.DimenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.ShortcutEvent;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

public class TkDialog extends DialogFragment {
    public View rootView;

    /**
     * Static, so the choice is shared across instances and classes; CAPTrackTargetView hides its
     * quit button only when both flags are true.
     */
    public static boolean faceMode;
    public static boolean fullMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.dialogStyle);
        // Registration lasts until onDestroyView, and during that time ConfigChangedEvent rotates
        // rootView.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.tkDialog, container, false);
        rootView.findViewById(ResourceIds.faceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                faceMode = true;
                // Face without full clears fullMode, so the quit button stays visible while
                // tracking.
                fullMode = false;
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_TK_FACE, ShortcutState.v_clicked));
            }
        });
        rootView.findViewById(ResourceIds.targetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // fullMode is left as it was; clearing faceMode alone is enough to make
                // CAPTrackTargetView show its quit button.
                faceMode = false;
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_TK_TARGET, ShortcutState.v_clicked));
            }
        });
        rootView.findViewById(ResourceIds.fullButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                faceMode = true;
                fullMode = true;
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_TK_FACE, ShortcutState.v_clicked));
            }
        });
        // Starts upright for the current device orientation; later changes come through
        // ConfigChangedEvent.
        Rotation.setRotationDefault(rootView, rootView.getRotation(), CAPOrientationManager.getInstance().getOrientation());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        final Window window = getDialog().getWindow();
        // The window is kept non-focusable while it is shown and the immersive flags are applied,
        // then focus is allowed again.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onStart();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(0x0));

        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        params.width = DimenUtils.dpToPx(getResources(), 250);
        params.height = DimenUtils.dpToPx(getResources(), 250);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {
        Rotation.setRotationDefault(rootView, rootView.getRotation(), event.getOrientation());
    }
}
