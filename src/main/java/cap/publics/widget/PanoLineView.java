/*
 * Draws one yellow 3 px line through the middle of the view; setType switches its direction and
 * redraws.
 */
package cap.publics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Level guide for a wide pano: type 0 a horizontal line (landscape), 1 a vertical one (portrait). */
public class PanoLineView extends View {
    public int type;
    private final Paint paint = new Paint();

    public PanoLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(3);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only 0 draws the horizontal line and any other value the vertical one: a 1080x1920 view
        // with type 1 gets a line at x 540 from top to bottom.
        if (type == 0) {
            canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
        } else {
            canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
        }
    }
}
