/*
 * Tutorial dialog with two video entries, an agreement checkbox and an exit button. The video
 * entries open WebViewActivity with a page address and title in the "url" and "title" extras, the
 * checkbox mirrors its state into agreed for callers to read through isAgreed, and exit dismisses.
 * Each handler is a static method taking the dialog, which the lambdas pass as this.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelroria.camera.WebViewActivity;
import com.dy.capture.google.R;

import app.density.DensityUtils;

import app.ui2.BaseRotatableDialog;

public final class TutorialDialog extends BaseRotatableDialog {

    /**
     * False until the checkbox is first toggled; it follows unchecking too and is not reset when
     * the dialog closes.
     */
    public boolean agreed;

    @Override
    public View createContentView() {
        View view = this.getLayoutInflater().inflate(R.layout.dialog_tutorial_first, null);
        return view;
    }

    @Override
    public void initViews(View contentView) {
        // Each view is wired only if found, so a layout lacking one of these IDs leaves that
        // control inert instead of throwing.
        if (contentView != null) {
            View firstVideoView = contentView.findViewById(R.id.siv_capture_2s);
            if (firstVideoView != null) {
                firstVideoView.setOnClickListener((v) -> {
                    openFirstVideo(this,v);
                });
            }
        }

        if (contentView != null) {
            View piVideoView = contentView.findViewById(R.id.siv_capture_pi);
            if (piVideoView != null) {
                piVideoView.setOnClickListener((v) -> {
                    openPiVideo(this,v);
                });
            }
        }

        if (contentView != null) {
            CheckBox checkBox = contentView.findViewById(R.id.check_box);
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener((v, isChecked) -> setAgreed(this,v, isChecked));
            }
        }

        if (contentView != null) {
            View exitView = contentView.findViewById(R.id.iv_exit);
            if (exitView != null) {
                exitView.setOnClickListener((v) -> closeDialog(this,v));
            }
        }
    }

    @Override
    public  Size getDialogSize() {
        // 300 by 450 dp, converted to pixels for the current screen.
        return new Size(DensityUtils.dpToPx(this.getContext(), 300.0F), DensityUtils.dpToPx(this.getContext(), 450.0F));
    }

    @Override
    public boolean isImmersive() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams attributes = null;
        Window window = this.getWindow();
        if (window != null) {
            attributes = window.getAttributes();
        }

        if (attributes != null) {
            // Written into the window's attribute object in place; if the window or its attributes
            // are null, no animation is set.
            attributes.windowAnimations = R.style.dialogScaleAnim;
        }

        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
    }

    public TutorialDialog(Context context) {
        super(context);
    }

    public final boolean isAgreed() {
        return this.agreed;
    }

    public static final void closeDialog(TutorialDialog dialog,View it) {
        dialog.dismiss();
    }

    public static final void openFirstVideo(TutorialDialog dialog,View it) {
        // dialog.context is the Context given to the constructor; the dialog is not dismissed when
        // the page opens.
        Intent intent = new Intent(dialog.context, WebViewActivity.class);
        intent.putExtra("url", "https://www.youtube.com/watch?v=K__52ofOf-g&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=1");
        intent.putExtra("title", "Capture 2s");
        dialog.context.startActivity(intent);
    }

    public static final void openPiVideo(TutorialDialog dialog,View it) {
        Intent intent = new Intent(dialog.context, WebViewActivity.class);
        intent.putExtra("url", "https://www.youtube.com/watch?v=KUCjZCT_U_Q");
        intent.putExtra("title", "Capture Pi");
        dialog.context.startActivity(intent);
    }

    public static final void setAgreed(TutorialDialog dialog, CompoundButton it, boolean isChecked) {
        // Runs on every check change, so agreed matches the checkbox state after each toggle.
        dialog.agreed = isChecked;
    }
}
