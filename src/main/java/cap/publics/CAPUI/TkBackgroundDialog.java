package cap.publics.CAPUI;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.Attr;
import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.ViewIds;

/**
 * Notice about keeping tracking running in the background, with a close button, shown at the
 * rotation set before show().
 */
public class TkBackgroundDialog extends DialogFragment {
    public int rotation;

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.dialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.noticeDialog, container, false);
        rootView.setRotation(rotation);
        ((TextView) rootView.findViewById(ViewIds.message)).setText(Attr.tkBackgroundNotice);
        rootView.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
