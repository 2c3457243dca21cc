/*
 * A fixed-size dialog that cannot be cancelled and shows a message with a close button. onCreate
 * inflates the layout, turns it for the camera screen, sizes the window from a dimension resource
 * and turns off back and outside-touch cancel. show hides the system bars while the window is
 * briefly unfocusable, and setMessage changes the text.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.capture.ui.BaseCameraActivity;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ViewIds;

public class LoadingDialog extends Dialog {

    public Activity activity;
    public TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view;
        view =  LayoutInflater.from(activity).inflate(LayoutIds.loadingDialog, null);
        messageView = view.findViewById(ViewIds.message);
        View closeButton = view.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        // Turns the content only when the owning activity's local class name contains
        // CameraControlActivity; a screenRotation of 180 gives 90, and 90 gives 0.
        if (activity.getLocalClassName().contains("CameraControlActivity")) {
            view.setRotation((float) (BaseCameraActivity.screenRotation - 90));
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The same dimension is used for width and height, so the window is square.
        lp.width = activity.getResources().getDimensionPixelSize(DimenIds.dialogSize);
        lp.height = activity.getResources().getDimensionPixelSize(DimenIds.dialogSize);
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // With both set to false, the user can close the dialog only with the close button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public LoadingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }
    @Override
    public void show() {
        // not focusable while showing, so the system bars stay hidden
        getWindow().setFlags(8, 8);
        super.show();
        hideSystemUi(getWindow().getDecorView());
        getWindow().clearFlags(8);
    }

    public final void hideSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * messageView is assigned in onCreate, which runs on the first show, so calling this before
     * show reaches a null view.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

}
