// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served by any registry:
// own small replacement with only the members the camera screen calls.
package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the wheel's item count and one view per item. */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
