package cap.phone.orientation;

import android.content.Context;
import android.view.OrientationEventListener;

import org.greenrobot.eventbus.EventBus;

import app.util.ConfigChangedEvent;

/**
 * Follows how the device is held while the landscape preview runs and posts a ConfigChangedEvent
 * when the angle the UI must be turned by changes. Orientation 0 is the landscape the screen is
 * laid out for; 90, 180 and 270 turn the UI clockwise.
 */
public class CAPOrientationManager {
    public static final CAPOrientationManager instance = new CAPOrientationManager();

    public int orientation;
    public OrientationEventListener listener;

    public static CAPOrientationManager getInstance() {
        return instance;
    }

    public void start(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle == ORIENTATION_UNKNOWN) return;
                // The sensor angle is 0 in natural portrait and 270 in the screen's landscape.
                int held = ((angle + 45) / 90 * 90) % 360;
                setOrientation((270 - held + 360) % 360);
            }
        };
        listener.enable();
    }

    public void stop() {
        if (listener != null) {
            listener.disable();
            listener = null;
        }
    }

    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            EventBus.getDefault().post(new ConfigChangedEvent(orientation));
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public float getRotation() {
        return orientation > 180 ? orientation - 360 : orientation;
    }

    public boolean isLandscape() {
        return orientation == 0 || orientation == 180;
    }

    public boolean isHorizontal() {
        return isLandscape();
    }

    public boolean isRotated() {
        return !isLandscape();
    }

    public boolean isReversed() {
        return orientation == 180 || orientation == 270;
    }
}
