/*
 * Draws the guides in onDraw with a translucent white 2 px paint. setType stores the type and
 * invalidates, so the new grid appears on the next draw.
 */
package cap.publics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Composition grid over the preview: type 0 none, 1 thirds, 2 thirds and diagonals. */
public class GridLineView extends View {
    public int type;
    private final Paint paint = new Paint();

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 255, 255, 255));
        paint.setStrokeWidth(2);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any type other than 0 draws the thirds, and only 2 adds the diagonals, so an unknown
        // value shows plain thirds.
        if (type == 0) return;
        int w = getWidth(), h = getHeight();
        // i = 1 and 2 give the lines at one and two thirds: a 900x600 view gets x 300 and 600, y
        // 200 and 400.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
        if (type == 2) {
            canvas.drawLine(0, 0, w, h, paint);
            canvas.drawLine(w, 0, 0, h, paint);
        }
    }
}
