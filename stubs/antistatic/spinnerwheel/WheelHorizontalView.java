// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served by any registry:
// own small replacement with only the members the camera screen calls.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelHorizontalView extends AbstractWheel {
    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs, HORIZONTAL);
    }
}
