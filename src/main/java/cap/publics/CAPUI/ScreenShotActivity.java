package cap.publics.CAPUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.capture.ui.ScreenCaptureTracker;
import cap.publics.service.ScreenRecorderService;

/**
 * Asks for screen capture and, once granted, starts the screen-mirror face follow: the recorder
 * service holds the projection in the foreground and the tracker steers the gimbal.
 */
public class ScreenShotActivity extends Activity {
    /** Screen height over width, the shape of the mirrored frames. */
    public static float heightRatio = 16f / 9f;
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        heightRatio = (float) metrics.heightPixels / metrics.widthPixels;
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            Intent service = new Intent(this, ScreenRecorderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
            Context app = getApplicationContext();
            ScreenCaptureTracker.getInstance().startCapture(app, resultCode, data);
            ScreenCaptureTracker.getInstance().startDetection(app, null);
        }
        finish();
    }
}
