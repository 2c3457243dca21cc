/*
 * Shows a cancelable 250dp square dialog that offers either a single start button or three
 * tracking-mode buttons. Each button drives the shared CaptureController and then closes the
 * dialog. The guided flag picks the layout when onCreateView runs. onResume then tilts the root to
 * match the screen rotation, and rotateView animates it while it is visible.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.camera.CaptureController;
import app.capture.ui.BaseCameraActivity;
import app.dimen.DimenUtils;
import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;

/**
 * Builds one of two layouts depending on guided, so setGuided must be called before onCreateView runs.
 */
public class GuideFragment extends BaseSettingsFragment {
    public View rootView;
    public boolean guided;

    @Override
    public void onResume() {
        super.onResume();
        // Uses rootView, so this must run after onCreateView has built it.
        rootView.setRotation(BaseCameraActivity.screenRotation - 90);
    }

    /**
     * Animates from the current angle to degrees, and does nothing before onCreateView sets the
     * root or while the root is hidden.
     */
    public void rotateView(int degrees) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE)
            ObjectAnimator.ofFloat(rootView, "rotation", rootView.getRotation(), degrees).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the dialog be cancelled, for example with the back button.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // guided is read only here, so changing it after the view exists has no effect until the
        // view is built again.
        if (guided) {
            rootView = inflater.inflate(LabelRes.dialog_guide_start, container, false);
            View goBtn = rootView.findViewById(ViewIds.guide_go);
            goBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts tracking without changing the mode, then calls dismiss.
                    CaptureController.getInstance().startTrackingSimple(getContext(), true, true);
                    dismiss();
                }
            });
        } else {
            // Each mode button sets a different mode number, starts tracking with its own flags
            // and then calls dismiss, in that order.
            rootView = inflater.inflate(LabelRes.dialog_guide_mode, container, false);
            View hAutoBtn = rootView.findViewById(ViewIds.mode_auto);
            hAutoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaptureController.getInstance().setMode(0);
                    CaptureController.getInstance().startTrackingSimple(getContext(), true, false);
                    dismiss();
                }
            });

            View pTrackingBtn = rootView.findViewById(ViewIds.mode_person);
            pTrackingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaptureController.getInstance().setMode(2);
                    CaptureController.getInstance().startTrackingSimple(getContext(), false, false);
                    dismiss();
                }
            });

            View remoteBtn = rootView.findViewById(ViewIds.mode_remote);
            remoteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaptureController.getInstance().setMode(1);
                    // Unlike the other two mode buttons, this one uses the four-argument
                    // startTracking after setting the mode.
                    CaptureController.getInstance().startTracking(getContext(), false, false, true);
                    dismiss();
                }
            });
        }
        return rootView;
    }

    @Override
    public Size getDialogSize() {
        return new Size(DimenUtils.dpToPx(getResources(), 250),
                DimenUtils.dpToPx(getResources(), 250));
    }

    public void setGuided(boolean guided) {
        this.guided = guided;
    }
}
