/*
 * showRects copies the given boxes, stores the gesture type and the visibility, and redraws.
 * onDraw strokes each non-empty box in one 4 px colour chosen by the type.
 */
package cap.publics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Draws the boxes around detected hands; the colour tells the gesture kind. */
public class RectView extends View {
    private static final int[] COLORS = {Color.WHITE, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    public final List<Rect> rects = new ArrayList<>();
    public int type;
    private final Paint paint = new Paint();

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void showRects(List<Rect> list, boolean visible, int type) {
        rects.clear();
        // Each Rect is copied, so later changes the caller makes to its list do not move the drawn
        // boxes.
        for (Rect r : list) rects.add(new Rect(r));
        this.type = type;
        setVisibility(visible ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Math.abs and the modulo wrap the type into the 5-colour table: 7 and -2 both give index
        // 2, yellow.
        paint.setColor(COLORS[Math.abs(type) % COLORS.length]);
        for (Rect r : rects) {
            if (!r.isEmpty()) canvas.drawRect(r, paint);
        }
    }
}
