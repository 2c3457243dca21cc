/*
 * Accessibility service whose event and interrupt callbacks take no action, so every delivered
 * event is ignored.
 */
package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class AccessService extends AccessibilityService {

    public static final int DEFAULT_FLAGS;

    static
    {
        // Assigned zero once, when the class is loaded.
        DEFAULT_FLAGS = 0;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }
}
