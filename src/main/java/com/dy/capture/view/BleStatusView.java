package com.dy.capture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import gimbal.AppUtils;
import status.BleStatus;

/** The gimbal link icon of the camera screen: lit while a gimbal is connected. */
public class BleStatusView extends ImageView {
    public static BleStatus status = BleStatus.NOTCONNECTED;

    public BleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateStatus();
    }

    public void updateStatus() {
        status = AppUtils.getInstance().isConnected() ? BleStatus.CONNECTED : BleStatus.NOTCONNECTED;
        setActivated(status == BleStatus.CONNECTED);
        setAlpha(status == BleStatus.CONNECTED ? 1f : 0.4f);
    }
}
