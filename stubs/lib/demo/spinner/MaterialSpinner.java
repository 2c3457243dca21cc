// Stand-in for the MaterialSpinner fork (package lib.demo.spinner), not served by any registry:
// the served com.jaredrummler:material-spinner with the two switches the fork adds.
package lib.demo.spinner;

import android.content.Context;
import android.util.AttributeSet;

public class MaterialSpinner extends com.jaredrummler.materialspinner.MaterialSpinner {
    private boolean async;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Without height adjustment the drop-down is capped at half the screen height. */
    public void setAdjustHeight(boolean adjustHeight) {
        if (!adjustHeight) {
            setDropdownMaxHeight(getResources().getDisplayMetrics().heightPixels / 2);
        }
    }

    /** Asynchronous selection is applied on the next pass of the view's message loop. */
    public void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    public void setSelectedIndex(final int position) {
        if (async) {
            post(new Runnable() {
                @Override
                public void run() {
                    MaterialSpinner.super.setSelectedIndex(position);
                }
            });
        } else {
            super.setSelectedIndex(position);
        }
    }
}
