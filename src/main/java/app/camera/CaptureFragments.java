/*
 * Keeps the hand guide dialog and the tracking video preview in static fields, so camera code can
 * show, update and dismiss them without holding its own references. Showing the guide also
 * registers a listener that starts the drawn-box tracker through CaptureController when none is
 * running, and reset clears both references.
 */
package app.camera;

import android.net.Uri;
import android.view.View;

import com.dy.capture.view.TargetRectView;

import app.dialog.VideoGuideFragment;
import app.dialog.VideoPreviewDialog;

import base.BaseActivity;

public class CaptureFragments {
    public static VideoGuideFragment handFragment;
    public static VideoPreviewDialog trackingFragment;

    public static void reset() {
        handFragment = null;
        trackingFragment = null;
    }

    public static void onDestroy(BaseActivity activity) {
    }

    public static void dismissHand() {
        // dismiss leaves handFragment set, so isHandFragmentShowing depends on isVisible until
        // reset runs.
        if (handFragment != null && handFragment.isVisible()) {
            handFragment.dismiss();
        }
    }

    public static void onResume(BaseActivity activity) {

    }

    public static void onPause(BaseActivity activity) {

    }

    /**
     * Each fragment gets the progress only when it is non-null and passes its isVisible check.
     */
    public static void updateProgress(int progress) {
        if (handFragment != null && handFragment.isVisible()) {
            handFragment.rotateViews(progress);
        }
        if (trackingFragment != null && trackingFragment.isVisible()) {
            trackingFragment.rotateViews(progress);
        }
    }

    public static void showHandFragment(BaseActivity activity, CameraController settings) {
        handFragment = new VideoGuideFragment();
        handFragment.setSettings(settings);
        handFragment.show(activity.getSupportFragmentManager(), "");
        handFragment.setDismissListener2(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CaptureController.getInstance().isTrackingActive()) {
                    // startTrackingSimple sets autoAnimate to true again, because both of its
                    // detector flags are off.
                    TargetRectView.autoAnimate = true;
                    CaptureController.getInstance().startTrackingSimple(activity, false, false);
                }
            }
        });
    }

    public static void showTrackingFragment(BaseActivity activity, Uri uri) {
        trackingFragment = new VideoPreviewDialog();
        // The video size is loaded from the Uri before the dialog is shown.
        trackingFragment.loadVideoSize(activity, uri);
        trackingFragment.show(activity.getSupportFragmentManager(), null);
    }

    public static boolean isHandFragmentShowing() {
        return handFragment != null && handFragment.isVisible();
    }
}
