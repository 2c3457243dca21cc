/*
 * Draws the tracking frame: a thin translucent outline around the view's bounds, plus eight short
 * strokes forming corner brackets in the colour given to setColor. setColor only stores the colour
 * and does not invalidate, so a new colour appears on the next draw.
 */
package cap.tracking.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.res.DimenRes;

public class TrackingBGView extends View {

    public final int margin = getResources().getDimensionPixelOffset(DimenRes.margin);
    public final int strokeWidth = getResources().getDimensionPixelOffset(DimenRes.strokeWidth);
    /**
     * White at alpha 0x19 out of 0xff, roughly 10% opaque.
     */
    public int lineColor = Color.argb(0x19, 0xff, 0xff, 0xff);
    public int color;

    public TrackingBGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Thin translucent outline
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(lineColor);
        // The outline uses 60% of the corner stroke width.
        paint.setStrokeWidth(strokeWidth * 0.6f);
        canvas.drawLine(0, 0, getWidth(), 0, paint);
        canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), paint);
        canvas.drawLine(getWidth(), getHeight(), 0, getHeight(), paint);
        canvas.drawLine(0, getHeight(), 0, 0, paint);

        // Corner marks, at least the minimum corner length long
        paint.setColor(color);
        // The corner length is 7.4% of the shorter side, raised to minCorner when smaller.
        // Example: a 300x200 view gives 22 and 14, so 14, or minCorner if that is larger.
        int widthMargin = (int) (getWidth() * 0.074f);
        int heightMargin = (int) (getHeight() * 0.074f);
        int defaultMargin = getResources().getDimensionPixelSize(DimenRes.minCorner);
        int margin = Math.min(widthMargin, heightMargin);
        margin = margin < defaultMargin ? defaultMargin : margin;

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Each corner is two strokes that start at the corner point, one along each edge.
        canvas.drawLine(0, 0, margin, 0, paint);
        canvas.drawLine(0, 0, 0, margin, paint);

        canvas.drawLine(0, getHeight() - margin, 0, getHeight(), paint);
        canvas.drawLine(0, getHeight(), margin, getHeight(), paint);

        canvas.drawLine(getWidth() - margin, getHeight(), getWidth(), getHeight(), paint);
        canvas.drawLine(getWidth(), getHeight() - margin, getWidth(), getHeight(), paint);

        canvas.drawLine(getWidth() - margin, 0, getWidth(), 0, paint);
        canvas.drawLine(getWidth(), 0, getWidth(), margin, paint);

        canvas.restore();
    }

    public void setColor(int color) {
        this.color = color;
    }
}
