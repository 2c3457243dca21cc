/*
 * Reports the display rotation in degrees to a subclass through onRotationChanged. start stores
 * the display, enables the sensor listener and reports the current rotation at once. After that,
 * each sensor callback polls the display's rotation and reports only when it differs from the last
 * one the listener saw. stop disables the listener and clears the display, so any late callback
 * returns early.
 */
package app.display;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

public abstract class OrientationTracker {
    public static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();

    static {
        ROTATION_DEGREES.put(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.put(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.put(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.put(Surface.ROTATION_270, 270);
    }

    public int orientation = 0;
    public final OrientationEventListener listener;
    public Display display;

    public abstract void onRotationChanged(int angle);

    public OrientationTracker(Context context) {
        listener =
                new OrientationEventListener(context) {
                    // Starts at -1, which no Surface constant uses, so the first valid callback
                    // always reports; start does not reset it.
                    public int lastRotation = -1;

                    @Override
                    public void onOrientationChanged(int angle) {
                        if (angle == ORIENTATION_UNKNOWN || display == null) return;
                        final int r = display.getRotation();
                        if (lastRotation != r) {
                            lastRotation = r;
                            setOrientation(ROTATION_DEGREES.get(r));
                        }
                    }
                };
    }

    public void stop() {
        listener.disable();
        display = null;
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
        onRotationChanged(orientation);
    }

    public void start(Display display) {
        this.display = display;
        listener.enable();
        setOrientation(ROTATION_DEGREES.get(this.display.getRotation()));
    }
}
