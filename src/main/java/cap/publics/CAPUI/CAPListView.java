package cap.publics.CAPUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the settings pages.
 */
public class CAPListView extends ListView {

    public CAPListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
