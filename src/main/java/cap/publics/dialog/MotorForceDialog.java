/*
 * Builds a padded TextView with the motor force message as the whole dialog content and keeps it
 * in rootView, so its rotation can change while shown; a tap dismisses.
 */
package cap.publics.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dy.capture.google.R;

/** The gimbal motor force hint; a tap closes it. */
public class MotorForceDialog extends DialogFragment {
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText(R.string.motor_force_message);
        text.setPadding(48, 48, 48, 48);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView = text;
        return rootView;
    }

    /**
     * Before onCreateView has run, rootView is null and the call does nothing; the angle is not
     * stored for later.
     */
    public void updateRotation(int rotation) {
        if (rootView != null) rootView.setRotation(rotation);
    }
}
