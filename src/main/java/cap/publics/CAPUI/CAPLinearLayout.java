package cap.publics.CAPUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that subclasses show and hide through show() and hide().
 */
public class CAPLinearLayout extends LinearLayout {

    public CAPLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
