/*
 * Every constant here is a layout resource id from R.layout, whatever the class name suggests.
 * Each field's value is the id of the layout file it names.
 */
package app.res;

import com.dy.capture.google.R;

public final class LabelRes {
    public static final int activity_camera_control = R.layout.activity_camera_control;
    public static final int dialog_gimbal_mode = R.layout.dialog_gimbal_mode;
    public static final int dialog_guide_mode = R.layout.dialog_guide_mode;
    public static final int dialog_guide_start = R.layout.dialog_guide_start;
    public static final int dialog_message = R.layout.dialog_message;
    public static final int dialog_photo = R.layout.dialog_photo;
    public static final int dialog_rotate_hint = R.layout.dialog_rotate_hint;
    public static final int dialog_rotating_preview = R.layout.dialog_rotating_preview;
    public static final int dialog_video_confirm = R.layout.dialog_video_confirm;
    public static final int dialog_video_guide = R.layout.dialog_video_guide;
    public static final int dialog_video_preview = R.layout.dialog_video_preview;
    public static final int guide_home = R.layout.guide_home;
    public static final int guide_pano = R.layout.guide_pano;
    public static final int primary_wheel_item = R.layout.primary_wheel_item;
    public static final int secondary_wheel_item = R.layout.secondary_wheel_item;
    /**
     * The field is templateMode, but the layout it points to is template_mode.
     */
    public static final int templateMode = R.layout.template_mode;
    public static final int wheel_item = R.layout.wheel_item;
    /**
     * The three BLE layouts follow the same one-to-one naming as the rest.
     */
    public static final int dialog_ble = R.layout.dialog_ble;
    public static final int dialog_ble_control = R.layout.dialog_ble_control;
    public static final int item_ble_device = R.layout.item_ble_device;
}
