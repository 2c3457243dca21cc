/*
 * Full-screen dialog that lets the user pick a capture device, records the pick in the static
 * CaptureSettings.quality, and hands control back to the hosting HomeActivity. Five choices start
 * CameraControlActivity for a result, and the other two ask the activity to open its preview
 * instead. The back button only closes the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelroria.camera.HomeActivity;
import com.dy.capture.activity.CameraControlActivity;
import com.dy.capture.google.R;

import app.config.CaptureSettings;

import app.ui2.BaseRotatableDialog;

public class DeviceDialog extends BaseRotatableDialog implements View.OnClickListener {

    public DeviceDialog(Context context) {
        super(context);
    }

    @Override
    public void initViews(View contentView) {
        contentView.findViewById(R.id.fl_capture_5).setOnClickListener(this);
        contentView.findViewById(R.id.fl_cm8).setOnClickListener(this);
        contentView.findViewById(R.id.fl_cm9).setOnClickListener(this);
        contentView.findViewById(R.id.fl_capture_pi).setOnClickListener(this);
        contentView.findViewById(R.id.fl_capture2).setOnClickListener(this);
        contentView.findViewById(R.id.fl_capture1).setOnClickListener(this);
        contentView.findViewById(R.id.fl_capture_q).setOnClickListener(this);
        contentView.findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before any branch runs, so every tap, including the back button
        // that matches no branch, closes it.
        int id = v.getId();
        dismiss();
        // The dialog must be built with a HomeActivity context; any other context makes this cast
        // throw ClassCastException on the first tap.
        final HomeActivity activity = (HomeActivity) context;
        if(id == R.id.fl_capture_5){
            // Quality is written before the launch, so the shared static already holds the new
            // value when the next screen starts.
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CAPTURE_5;
            // All five launching branches use request code 55, so the result cannot tell them
            // apart; the chosen device lives only in CaptureSettings.quality.
            activity.startActivityForResult(new Intent(context, CameraControlActivity.class), 55);
        }else if(id == R.id.fl_cm8){
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CM8;
            activity.startActivityForResult(new Intent(context, CameraControlActivity.class), 55);
        }else if(id == R.id.fl_cm9){
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CM9;
            activity.startActivityForResult(new Intent(context, CameraControlActivity.class), 55);
        }else if(id == R.id.fl_capture_pi){
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CAPTURE_PI;
            activity.startActivityForResult(new Intent(context, CameraControlActivity.class), 55);
        }else if(id == R.id.fl_capture2){
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CAPTURE_2;
            // These two choices stay in HomeActivity and open its preview instead of starting a
            // new activity.
            activity.openPreview();
        }else if(id == R.id.fl_capture1){
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CAPURE_1;
            activity.openPreview();
        }else if(id == R.id.fl_capture_q){
            CaptureSettings.quality = CaptureSettings.CaptureQuality.CAPTURE_Q;
            activity.startActivityForResult(new Intent(context, CameraControlActivity.class), 55);
        }
    }

    @Override
    public View createContentView() {
        return LayoutInflater.from(context).inflate(R.layout.dialog_device,null);
    }

    @Override
    public Size getDialogSize() {
        // MATCH_PARENT in both dimensions asks for a dialog filling the whole window.
        return new Size(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean isImmersive() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }
}
