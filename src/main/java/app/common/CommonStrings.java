package app.common;

import com.dy.capture.google.R;

public final class CommonStrings {
    public static final int loading_text = R.string.loading_text;
    public static final int camera_permission_hint = R.string.camera_permission_hint;
    public static final int storagePermissionRationale = R.string.storagePermissionRationale;
    public static final int audioPermissionRationale = R.string.audioPermissionRationale;
    public static final int locationPermissionRationale = R.string.locationPermissionRationale;

    private CommonStrings() {
    }
}
