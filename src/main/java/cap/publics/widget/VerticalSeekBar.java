/*
 * Reuses SeekBar's horizontal logic by swapping width and height in the measure and size passes
 * and turning the canvas a quarter turn before drawing. Touches are handled here: the y position
 * sets the progress, and the listener saved from setOnSeekBarChangeListener gets the start and
 * stop tracking calls.
 */
package cap.publics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar turned upright: the bottom is 0 and the top is the maximum. */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are passed swapped, so SeekBar lays its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with the specs swapped, then the result is swapped back so the bar takes a tall
        // box.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating -90 degrees and shifting by the height maps the horizontal drawing onto the
        // tall view, with its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the size pass so SeekBar places the thumb for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) changeListener.onStartTrackingTouch(this);
                setPressed(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // At least 1, so a touch before layout does not divide by zero.
                int height = Math.max(1, getHeight());
                // The top of the view is the maximum: with max 100 and height 400, y 100 gives 100
                // - 25 = 75. Touches beyond the ends fall outside 0..max and are clamped on the
                // next line.
                int progress = getMax() - (int) (getMax() * event.getY() / height);
                super.setProgress(Math.max(0, Math.min(getMax(), progress)));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (changeListener != null) changeListener.onStopTrackingTouch(this);
                break;
        }
        // Returns true for every event while enabled, so the rest of the gesture keeps arriving
        // here.
        return true;
    }
}
