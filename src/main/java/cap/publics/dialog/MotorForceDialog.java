package cap.publics.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import anim.Rotation;
import app.res.Attr;
import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.ViewIds;

/**
 * Notice about the gimbal's motor force, with a close button, turned with the screen.
 */
public class MotorForceDialog extends DialogFragment {
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.dialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.noticeDialog, container, false);
        ((TextView) rootView.findViewById(ViewIds.message)).setText(Attr.motorForceNotice);
        rootView.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    public void updateRotation(int rotation) {
        if (rootView != null) {
            Rotation.setRotationDefault(rootView, rootView.getRotation(), rotation);
        }
    }
}
