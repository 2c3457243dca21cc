/*
 * Draws a horizontal zoom slider with a label and reports the thumb position as a 0 to 1 fraction
 * of the track. Inactive, it draws only the label and a ring at the centre. Active, it draws the
 * thumb, a larger label and a row of tick dots. onMeasure sets the track geometry that onDraw,
 * onTouchEvent and setProgressAndLabel use, so a position set before the first measure is computed
 * with zero trackStart and trackLength. Dragging moves the thumb and notifies the
 * ProgressListener, while active and the label change only through setProgressAndLabel and
 * deactivate.
 */
package com.dy.capture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.res.DimenRes;

public class ZoomSeekbar extends View {

    public final int idleTextSize;
    public Paint trackPaint;
    public Paint thumbPaint;
    public Paint labelPaint;
    public int viewHeight;
    public int viewWidth;
    public int tickRadius;
    public int tickSpacing;
    public int trackLength;
    public int thumbRadius;
    public int strokeWidth;
    public int textOffset;
    public String zoomLabel = "1x";
    public float touchX;
    public float thumbX;
    public final int activeTextSize;
    public int centerY;
    public int trackStart;
    public ProgressListener progressListener;
    public boolean active;

    public ZoomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = context.getResources().getDimensionPixelSize(DimenRes.thumb_radius);
        textOffset = context.getResources().getDimensionPixelSize(DimenRes.text_offset);
        tickSpacing = context.getResources().getDimensionPixelSize(DimenRes.tick_spacing);
        tickRadius = context.getResources().getDimensionPixelSize(DimenRes.tick_radius);
        strokeWidth = context.getResources().getDimensionPixelSize(DimenRes.stroke_width);
        idleTextSize = context.getResources().getDimensionPixelSize(DimenRes.idle_text_size);
        activeTextSize = context.getResources().getDimensionPixelSize(DimenRes.active_text_size);
        trackPaint = new Paint();
        trackPaint.setStrokeWidth(tickRadius);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.WHITE);

        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    public void deactivate() {
        active = false;
        invalidate();
    }

    public void setProgressAndLabel(float f, String label, boolean active) {
        this.active = active;
        zoomLabel = label;
        // Maps a fraction to pixels. With trackStart 60 and trackLength 960, f = 0.25 puts the
        // thumb at x = 300.
        this.thumbX = this.trackStart + f * this.trackLength;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (active) {
            canvas.drawCircle(thumbX, centerY, strokeWidth, thumbPaint);
            canvas.drawCircle(thumbX, centerY, thumbRadius, trackPaint);
            float cleftX = thumbX - thumbRadius;
            float crightX = thumbX + thumbRadius;
            labelPaint.setTextSize(activeTextSize);
            canvas.drawText(zoomLabel, viewWidth / 2, viewHeight / 4 + tickSpacing, labelPaint);
            // Integer division. With a 600 px track and 40 px spacing this gives 16 ticks, and the
            // last sits at trackStart + 600, the track end.
            int count = this.trackLength / tickSpacing + 1;
            for (int i = 0; i < count; i++) {
                int tickSize;
                // End ticks use the larger strokeWidth radius and near-full alpha, and inner ticks
                // use tickRadius with low alpha. The loop leaves thumbPaint at the last tick's
                // alpha, which the thumb dot uses on the next frame.
                if (i == 0 || i == count - 1) {
                    tickSize = strokeWidth;
                      thumbPaint.setAlpha(250);

                } else {
                    tickSize = tickRadius;
                      thumbPaint.setAlpha(80);

                }
                float x = trackStart + tickSpacing * i;
                // Ticks hidden under the thumb are skipped
                if (x > cleftX && x < crightX) {
                } else {
                    canvas.drawCircle(x, centerY, tickSize, thumbPaint);
                }
            }
        } else {
            labelPaint.setTextSize(idleTextSize);
            canvas.drawText(zoomLabel, viewWidth / 2, centerY + textOffset, labelPaint);
            canvas.drawCircle(viewWidth / 2, centerY, thumbRadius, trackPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The track leaves 15 stroke widths on each side. viewWidth 1080 and strokeWidth 4 give
        // trackLength 960 and trackStart 60. The total margin is always even, so viewWidth -
        // trackStart equals trackStart + trackLength exactly.
        this.trackLength = viewWidth - strokeWidth * 30;
        // The ticks and thumb sit three quarters down, and the active label is drawn near the top
        // quarter.
        centerY = viewHeight * 3 / 4;
        this.trackStart = (viewWidth - trackLength) / 2;
        // A zero thumbX means the thumb was never placed, so it starts one pixel into the track. A
        // thumb already set keeps its value.
        if (this.thumbX == 0) {
            this.thumbX = trackStart + 1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float rawX;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches in the top half are refused, and returning false on DOWN means the rest
                // of that gesture is not delivered here.
                if (motionEvent.getY() < (viewHeight / 2)) {
                    return false;
                }
                touchX = motionEvent.getX();
                if(this.progressListener!=null){
                    // Reports the current position without moving the thumb, so a tap does not
                    // make it jump.
                    this.progressListener.onProgressChanged((thumbX-trackStart)/trackLength);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = motionEvent.getX();
                float d = rawX - touchX;
                // Moves of 5 px or less are ignored and touchX is not advanced, so small moves
                // build up until their total passes the threshold.
                if (Math.abs(d) > 5) {
                    thumbX += (rawX - touchX);
                    if (thumbX < trackStart) {
                        thumbX = trackStart;
                    }
                    // The right limit is the track end, so progress stays within 0 to 1. With the
                    // numbers above the limit is 1020, which gives (1020 - 60) / 960 = 1.
                    if (thumbX > viewWidth - trackStart) {
                        thumbX = viewWidth - trackStart;
                    }
                    if (this.progressListener != null) {
                        this.progressListener.onProgressChanged((thumbX-trackStart)/trackLength);
                    }
                    touchX = rawX;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.progressListener != null) {
                    this.progressListener.onProgressChanged((thumbX-trackStart)/trackLength);
                }
                break;
        }
        return true;
    }

    public void setOnProgressChangeListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public interface ProgressListener {
        void onProgressChanged(float percentageProgress);
    }
}
