/*
 * Text view that dims itself, and optionally one linked view, to 30 percent opacity while pressed,
 * focused or disabled, and restores full opacity otherwise; the check runs on every drawable state
 * change, so the linked view follows this view's touch state.
 */
package app.capture.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cap.publics.CAPUI.CAPTextView;

public class DimmingTextView extends CAPTextView {
    private View relatedView = null;
    private float dimmedAlpha = 0.3f;

    public DimmingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (isPressed() || isFocused() || !isEnabled()) {
            setAlpha(dimmedAlpha);
            if (relatedView != null) {
                relatedView.setAlpha(dimmedAlpha);
            }
        } else {
            setAlpha(1f);
            if (relatedView != null) {
                relatedView.setAlpha(1f);
            }
        }
    }

    /**
     * The linked view's alpha is set only from the next state change on; pass null to unlink.
     */
    public void setRelativeStateView(View view) {
        relatedView = view;
    }
}
