/*
 * Inflates the trim layout into a titleless dialog with the app's dialog style and keeps the root
 * so updateRotation can turn it later.
 */
package cap.publics.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import anim.Rotation;
import app.res.LayoutIds;
import app.res.StyleIds;

/**
 * Trim of the gimbal: the roll fine-tune panel in a dialog, turned with the screen.
 */
public class TrimDialog extends DialogFragment {
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run in onCreate, before the dialog window is created, to take effect.
        setStyle(STYLE_NO_TITLE, StyleIds.dialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.trimDialog, container, false);
        return rootView;
    }

    public void updateRotation(int rotation) {
        if (rootView != null) {
            // The view's current angle is passed together with the target; calls made before
            // onCreateView are ignored.
            Rotation.setRotationDefault(rootView, rootView.getRotation(), rotation);
        }
    }
}
