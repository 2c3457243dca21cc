/*
 * A fixed-size dialog that cannot be cancelled and shows a seek bar, a percent label and a title.
 * onCreate inflates and binds the views, turns the content for the camera screen and sizes the
 * window. show keeps the system bars hidden. setProgress and setTitle change the views and need
 * onCreate to have run first.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import app.capture.ui.BaseCameraActivity;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ViewIds;

public class SeekBarDialog extends Dialog {

    public SeekBar seekBar;
    public TextView percentView;
    public Activity activity;
    public TextView titleView;

    public SeekBarDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Sets the bar and the label from the same value, so 40 shows 40%. The label shows p as given,
     * while SeekBar keeps its own progress within its range.
     */
    public void setProgress(int p) {
        seekBar.setProgress(p);
        percentView.setText(p+"%");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view;
        view =  LayoutInflater.from(activity).inflate(LayoutIds.seekBarDialog, null);
        seekBar = view.findViewById(ViewIds.seekBar);
        percentView = view.findViewById(ViewIds.percent);
        titleView = view.findViewById(ViewIds.title);
        setContentView(view);
        if (activity.getLocalClassName().contains("CameraControlActivity")) {
            // Only for an activity whose local class name contains CameraControlActivity; a
            // screenRotation of 270 turns the content to 180.
            view.setRotation((float) (BaseCameraActivity.screenRotation - 90));
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = activity.getResources().getDimensionPixelSize(DimenIds.dialogSize);
        lp.height = activity.getResources().getDimensionPixelSize(DimenIds.dialogSize);
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes it, and no close button is wired here, so the
        // caller has to dismiss it.
        setCancelable(false);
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
     * Overloads Dialog.setTitle(CharSequence), and a String argument picks this one. It writes to
     * the layout's title view, which exists only after onCreate.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
