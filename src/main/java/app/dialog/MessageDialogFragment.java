/*
 * Shows a 280dp square message dialog with a title, one confirm button and a close button that can
 * be hidden. Callers fill in the texts, listeners and hideClose through the setters. onCreateView
 * copies them into the views and wires both buttons to dismiss and then run their listener. It
 * also tilts the root by screenRotation minus 90.
 */
package app.dialog;

import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.capture.ui.BaseCameraActivity;
import app.dimen.DimenUtils;
import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;

public class MessageDialogFragment extends BaseSettingsFragment {

    public View rootView;

    public View.OnClickListener closeListener;
    public View.OnClickListener buttonListener;
    public String buttonText;
    public String title;
    public boolean hideClose;
    /**
     * Set by onCreateView and null until the view exists.
     */
    public TextView titleView;
    public Button confirmButton;

    @Override
    public Size getDialogSize() {
        return new Size(DimenUtils.dpToPx(getResources(), 280),
                DimenUtils.dpToPx(getResources(), 280));
    }

    /**
     * These fields are read only when onCreateView builds the view, so later calls do not change text
     * already shown.
     */
    public void setButton(String title,String buttonText, View.OnClickListener buttonListener){
        this.buttonListener=buttonListener;
        this.title = title;
        this.buttonText = buttonText;
    }

    /**
     * The close listener runs after the close button's dismiss call.
     */
    public void setButtonAndClose(String title,String buttonText, View.OnClickListener buttonListener, View.OnClickListener closeListener){
        setButton(title,buttonText,buttonListener);
        this.closeListener = closeListener;
    }

    /**
     * Leaves both listeners as they were, so a listener from an earlier call stays in effect.
     */
    public void setTextsAndHideClose(String title, String buttonText, boolean hideClose) {
        this.title = title;
        this.buttonText = buttonText;
        this.hideClose = hideClose;
    }

    /**
     * Sets every field except closeListener.
     */
    public void setAll(String title, String buttonText, boolean hideClose, View.OnClickListener buttonListener) {
        this.title = title;
        this.buttonText = buttonText;
        this.hideClose = hideClose;
        this.buttonListener = buttonListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_message, container, false);
        View closeView = rootView.findViewById(ViewIds.message_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss first, then the listener if one is set; with no listener only dismiss runs.
                dismiss();
                if (closeListener != null)
                    closeListener.onClick(v);
            }
        });
        // GONE rather than INVISIBLE, so the close button takes no layout space.
        if (hideClose) closeView.setVisibility(View.GONE);

        confirmButton = rootView.findViewById(ViewIds.message_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the close button: dismiss first, then the optional listener, which
                // receives the button as its view.
                dismiss();
                if (buttonListener != null)
                    buttonListener.onClick(v);
            }
        });

        titleView = rootView.findViewById(ViewIds.message_title);
        titleView.setText(title);
        confirmButton.setText(buttonText);
        // Example: screenRotation 90 gives 0, and screenRotation 0 gives -90.
        rootView.setRotation(BaseCameraActivity.screenRotation - 90);
        return rootView;
    }
}
