/*
 * Adds nothing to Switch; only the two-argument constructor used by layout inflation is declared.
 */
package cap.publics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/** The settings panels' on/off switch. */
public class CAPSwitchCompat extends Switch {
    public CAPSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
