package action;

import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * The actions the shutter can take in photo mode (single shot, burst, timers). Each value is also
 * the index of its icon in the action icon array.
 */
public class PhotoActions {
    public static final PhotoActions instance = new PhotoActions();

    public final int[] actionValues = {0, 1, 2, 3};

    public static PhotoActions getInstance() {
        return instance;
    }

    /**
     * All callers pass null and get every action.
     */
    public int[] getActionValues(Object filter) {
        return actionValues;
    }

    /**
     * The icon of each value, read from icons at the value's index; the array is recycled.
     */
    public static int[] resolveIcons(Resources resources, TypedArray icons, int[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = icons.getResourceId(values[i], 0);
        }
        icons.recycle();
        return result;
    }
}
