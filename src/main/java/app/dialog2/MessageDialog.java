/*
 * An AlertDialog with a custom layout that shows an optional icon, a message and up to two
 * buttons. Callers set the public fields or setters before the dialog is created. onCreate reads
 * those values while it binds the views, and the setters only change fields, so setter calls made
 * after creation are not applied to the views. Buttons start visible, and any button without a
 * listener dismisses the dialog. The dialog is always cancelable by touching outside it.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ResourceIds;
import util.WindowHelper;

public class MessageDialog extends AlertDialog {
    public String message;
    public boolean iconVisible = true;
    /**
     * Index 0 maps to buttonFirst and index 1 to buttonSecond. These two-element arrays are shared
     * by the setters, so an index outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    public Button[] buttons = new Button[2];
    public boolean[] buttonVisible = new boolean[]{true, true};
    public ImageView iconView;
    public TextView messageView;
    public View.OnClickListener[] buttonListeners = new View.OnClickListener[2];
    /**
     * 0 means unset, since onCreate applies only positive resource ids.
     */
    public int iconRes = 0;
    public int messageRes = 0;
    public Context context;

    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.messageDialog);
        iconView = findViewById(ResourceIds.icon);
        messageView = findViewById(ResourceIds.message);
        buttons[0] = findViewById(ResourceIds.buttonFirst);
        buttons[1] = findViewById(ResourceIds.buttonSecond);

        WindowHelper.applyStyle(this.getWindow());
        // The resource text goes in first. A non-empty message string set later in this method
        // replaces it.
        if (messageRes > 0) {
            messageView.setText(messageRes);
        }
        if (iconVisible == false) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }

        // Buttons without a listener just close the dialog
        if (buttonVisible[0]) {
            buttons[0].setVisibility(View.VISIBLE);
            if (buttonListeners[0] != null) {
                buttons[0].setOnClickListener(buttonListeners[0]);
            } else {
                buttons[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        } else {
            buttons[0].setVisibility(View.GONE);
        }
        if (buttonVisible[1]) {
            buttons[1].setVisibility(View.VISIBLE);
            if (buttonListeners[1] != null) {
                buttons[1].setOnClickListener(buttonListeners[1]);
            } else {
                buttons[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        } else {
            buttons[1].setVisibility(View.GONE);
        }
        if (message != null && !message.equals("")) {
            messageView.setText(message);
        }
        if (iconRes > 0) {
            // The icon resource is resolved through the Context passed to the constructor.
            iconView.setImageDrawable(context.getResources().getDrawable(iconRes));
        }
        this.setCanceledOnTouchOutside(true);
    }

    public void setButtonVisible(int index, boolean visible) {
        this.buttonVisible[index] = visible;
    }

    public void setIconVisible(boolean visible) {
        this.iconVisible = visible;
    }

    public void setButtonListener(int index, View.OnClickListener listener) {
        this.buttonListeners[index] = listener;
    }

    /**
     * Returns the dialog so calls can be chained, unlike the other setters.
     */
    public MessageDialog setMessageText(String message) {
        this.message = message;
        return this;
    }

}
