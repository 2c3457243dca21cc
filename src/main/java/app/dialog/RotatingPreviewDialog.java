/*
 * Shows a cancelable square dialog whose content is turned to follow the screen rotation; both of
 * its buttons only dismiss. onResume snaps the content to the current rotation, and
 * animateRotation animates later changes.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.capture.ui.BaseCameraActivity;
import app.dimen.DimenUtils;
import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;

public class RotatingPreviewDialog extends BaseSettingsFragment {

    public View rootView;

    @Override
    public void onResume() {
        super.onResume();
        // Turn the content to match the current screen rotation
        rootView.setRotation(BaseCameraActivity.screenRotation - 90);
    }

    /**
     * Animates from the current angle to the target, but only once the view exists and is visible;
     * other calls are ignored.
     */
    public void animateRotation(int rotation) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat(rootView, "rotation", rootView.getRotation(), rotation).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_rotating_preview, container, false);
        rootView.findViewById(ViewIds.rotating_preview_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(ViewIds.rotating_preview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Size getDialogSize() {
        // 310 dp on both sides; since the box is square, turning the content by 90 degrees keeps
        // the same footprint.
        return new Size(DimenUtils.dpToPx(getResources(), 310), DimenUtils.dpToPx(getResources(), 310));
    }
}
