package app.res;

import com.dy.capture.google.R;

public final class LabelRes {
    public static final int dialog_ble = R.layout.dialog_ble;
    public static final int dialog_ble_control = R.layout.dialog_ble_control;
    public static final int item_ble_device = R.layout.item_ble_device;
}
