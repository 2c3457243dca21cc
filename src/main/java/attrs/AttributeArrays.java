/*
 * Holds three fixed tables of Android resource IDs: eight string resources in frameAttrs and four
 * drawables each in cycleAttrs and transitionAttrs, so a position in a table picks its resource.
 */
package attrs;

import com.dy.capture.google.R;

public class AttributeArrays {


    /**
     * The fields are final but their arrays are not, so any code can overwrite an entry and change
     * it for every reader.
     */
    public static final int[] frameAttrs = new int[]{
            R.string.cameraSetTitle1,
            R.string.cameraSetTitle2,
            R.string.cameraSetTitle3,
            R.string.cameraSetTitle4,
            R.string.cameraSetTitle5,
            R.string.cameraSetTitle6,
            R.string.cameraSetTitle7,
            R.string.cameraSetTitle8
    };

    public static final int[] cycleAttrs =
            {
                    R.drawable.capture_type_icon_1,
                    R.drawable.capture_type_icon_2,
                    R.drawable.capture_type_icon_3,
                    R.drawable.capture_type_icon_4
            };

    public static final int[] transitionAttrs =
            {
                    R.drawable.transition_icon_1,
                    R.drawable.transition_icon_2,
                    R.drawable.transition_icon_3,
                    R.drawable.transition_icon_4
            };

}
