package cap.publics.CAPUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image button of the CAP panels.
 */
public class CAPImageView extends ImageView {

    public CAPImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the button in its unselected starting state.
     */
    public void initView() {
        setSelected(false);
    }
}
