package cap.phone.preview;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.ViewIds;

/**
 * Sizes of the preview screen and its notice dialog. width is the width of a settings page while
 * the UI is turned to portrait; previewWidth/previewHeight is the size of the preview view, the
 * space the tracker maps its boxes into.
 */
public class PreviewConfig {
    public static final PreviewConfig instance = new PreviewConfig();

    public static int width;
    public static int previewWidth;
    public static int previewHeight;

    /**
     * The preview activity the dialogs are shown on.
     */
    public Activity activity;

    public interface DialogCallback {
        void onConfirm(Dialog dialog);

        void onCheckChanged(boolean isChecked);
    }

    public static PreviewConfig getInstance() {
        return instance;
    }

    /**
     * Shows a notice with a confirm button and, with showCheck, a "don't show again" box whose
     * changes go to the callback. The confirm button hands the dialog to the callback.
     */
    public void showDialog(int titleRes, int messageRes, final DialogCallback callback, boolean showCheck) {
        final Dialog dialog = new Dialog(activity, StyleIds.dialogStyle);
        dialog.setContentView(LayoutIds.previewDialog);
        ((TextView) dialog.findViewById(ViewIds.title)).setText(titleRes);
        ((TextView) dialog.findViewById(ViewIds.message)).setText(messageRes);
        CheckBox checkBox = dialog.findViewById(ViewIds.checkBox);
        checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callback.onCheckChanged(isChecked);
            }
        });
        dialog.findViewById(ViewIds.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm(dialog);
            }
        });
        dialog.show();
    }
}
