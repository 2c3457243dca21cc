package cap.publics.widget;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A hand-gesture pass posted by the gesture thread: the hand box, the detector's gesture kind
 * (type) and the action code (state: 0 hand seen, 1 none, 2..5 an action).
 */
public class GestureResult {
    public List<Rect> rects = new ArrayList<>();
    public int type;
    public int state;
    public boolean detected;
}
