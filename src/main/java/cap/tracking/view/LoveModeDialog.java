/*
 * Shows a small centred dialog whose single button selects face tracking with full mode, and then
 * shows a tip unless the user has already turned it off. The click sets TkDialog's static faceMode
 * and fullMode flags, which CAPTrackTargetView reads to hide its quit button, and posts a
 * BTN_TK_FACE clicked ShortcutEvent. The fragment registers on the default EventBus in onCreate
 * and unregisters in onDestroyView. Between those points, each ConfigChangedEvent rotates the
 * layout to the new orientation.
 */
package cap.tracking.view;

import app.util.ConfigChangedEvent;

import android.app.Dialog;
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
import cap.phone.preview.PreviewConfig;

import anim.Rotation;
import app.res.Attr;
import app.res.StyleIds;
import app.res.LayoutIds;
import app.res.ResourceIds;

import app.dimen.DimenUtils;

import prefs.PrefStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.ShortcutEvent;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

public class LoveModeDialog extends DialogFragment {
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.dialogStyle);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.loveDialog, container, false);
        rootView.findViewById(ResourceIds.fullButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The flags are static on TkDialog, so they outlive this dialog and are read by
                // CAPTrackTargetView on the next TRACKING status.
                TkDialog.faceMode = true;
                TkDialog.fullMode = true;
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_TK_FACE, ShortcutState.v_clicked));
                // Runs after dismiss and relies on rootView still being held for its Context.
                showLoveTip();
            }
        });
        // Rotates the fresh layout to the current device orientation so it is upright before any
        // ConfigChangedEvent arrives.
        Rotation.setRotationDefault(rootView, rootView.getRotation(), CAPOrientationManager.getInstance().getOrientation());
        return rootView;
    }



    /**
     * Does nothing once the "love_tip" preference is true. That flag is written only when the tip
     * is confirmed with its check box ticked, so confirming without ticking shows the tip again
     * next time.
     */
    public final void showLoveTip() {
        if (!PrefStore.getBoolean(rootView.getContext(), "love_tip", false)) {
            PreviewConfig.getInstance().showDialog(Attr.titleRes, Attr.messageRes, new PreviewConfig.DialogCallback() {
                // Latest check-box state reported by the dialog; false until the box is changed.
                public boolean checked;

                @Override
                public void onCheckChanged(boolean isChecked) {
                    checked = isChecked;
                }

                @Override
                public void onConfirm(Dialog dialog) {
                    if (checked) {
                        PrefStore.putBoolean(rootView.getContext(), "love_tip", true);
                    }
                    dialog.dismiss();
                }
            }, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        final Window window = getDialog().getWindow();
        // The window is non-focusable while super.onStart shows it and the immersive flags are
        // applied, and becomes focusable again afterwards.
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
        // Fixed 250 by 200 dp window, centred on screen, with a transparent background set above.
        params.width = DimenUtils.dpToPx(getResources(), 250);
        params.height = DimenUtils.dpToPx(getResources(), 200);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {
        // Keeps the dialog content upright when the device orientation changes.
        Rotation.setRotationDefault(rootView, rootView.getRotation(), event.getOrientation());
    }
}
