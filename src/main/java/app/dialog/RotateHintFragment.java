/*
 * Shows a 260dp square hint with cancel and confirm buttons, both handled by this fragment's
 * onClick. The root is tilted by screenRotation minus 90 when it is created and can be animated
 * later with rotateView while it is visible.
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
import app.settings.PacketBuilder;
import app.ui2.BaseSettingsFragment;

public class RotateHintFragment extends BaseSettingsFragment implements View.OnClickListener {

    public View rootView;

    /**
     * Goes from the current rotation to degrees; skipped when there is no view or the view is
     * hidden.
     */
    public void rotateView(int degrees) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE)
            ObjectAnimator.ofFloat(rootView, "rotation", rootView.getRotation(), degrees).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied as
        // parameters.
        rootView = LayoutInflater.from(getActivity()).inflate(LabelRes.dialog_rotate_hint, null);
        rootView.findViewById(ViewIds.rotate_hint_cancel).setOnClickListener(this);
        rootView.findViewById(ViewIds.rotate_hint_confirm).setOnClickListener(this);
        rootView.setRotation(BaseCameraActivity.screenRotation - 90);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only confirm sends the record state; both buttons then call dismiss.
        if (v.getId() == ViewIds.rotate_hint_confirm) {
            PacketBuilder.sendRecordState(true, false);
        }
        dismiss();

    }

    @Override
    public Size getDialogSize() {
        return new Size(DimenUtils.dpToPx(getResources(), 260),
                DimenUtils.dpToPx(getResources(), 260));
    }
}
