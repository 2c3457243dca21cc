/*
 * Builds its content in code as one padded TextView with the background message, turned by the
 * rotation given beforehand; a tap on the text dismisses the dialog.
 */
package cap.publics.CAPUI;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dy.capture.google.R;

/** The hint on keeping the app running in the background while tracking; a tap closes it. */
public class TkBackgroundDialog extends DialogFragment {
    /**
     * Degrees, read only in onCreateView, so setRotation must be called before the dialog is
     * shown.
     */
    public int rotation;

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText(R.string.background_message);
        text.setPadding(48, 48, 48, 48);
        text.setRotation(rotation);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return text;
    }
}
