/*
 * Draws a target box overlay and lets the user drag a rectangle to choose a region. A touch stops
 * the optional scan animation and a drag builds selectionRect. Lifting the finger either hits the
 * confirm handle drawn on the current box or hands a selection large enough to a TargetListener.
 * The shown box comes from OverlayView objects on the default EventBus: state 0 draws a red
 * centred box and state 1 draws the received rect in green. START_TRACKING and STOP_TRACKING show
 * and hide the view, and each finger lift posts ViewAction.FOCUS.
 */
package com.dy.capture.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cap.publics.widget.OverlayView;

import app.bravilin.ViewAction;

import org.greenrobot.eventbus.ThreadMode;

import app.res.DimenRes;
import res.DrawableRes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TargetRectView extends View {

    public Bitmap handleBitmap;
    public Paint paint;
    public int cornerLength;
    /**
     * Static, so all instances share it. When true, START_TRACKING also starts the scan animation.
     */
    public static boolean autoAnimate;
    /**
     * Replaced by each OverlayView event, and its state field chooses what onDraw shows.
     */
    public OverlayView state = new OverlayView();
    public TargetListener listener;
    public Rect centerRect = new Rect();
    public Rect selectionRect = new Rect();
    /**
     * Hit area of the confirm handle. onDraw empties it, and drawCorners sets it only for a box
     * that is not the user's selection.
     */
    public Rect confirmRect = new Rect();
    public Rect animRect = new Rect();
    public float touchDownX;
    public float touchDownY;
    public ValueAnimator animator;
    public Bitmap scanBitmap;
    public float animFraction;
    public boolean animating;

    public TargetRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    /**
     * Fills the box with faint white and draws corner brackets. The top-right corner becomes a
     * handle bitmap unless the box is the selection. With cornerLength 30 and that corner at (500,
     * 200), the handle spans (470, 170)-(530, 230).
     */
    public final void drawCorners(Canvas canvas, Rect roi, int color) {
        paint.setColor(Color.WHITE);
        paint.setAlpha(30);
        canvas.drawRect(roi, paint);

        paint.setColor(color);
        paint.setAlpha(200);
        canvas.drawLine(roi.left, roi.top, roi.left + cornerLength, roi.top, paint);
        canvas.drawLine(roi.left, roi.top, roi.left, roi.top + cornerLength, paint);

        canvas.drawLine(roi.left, roi.bottom - cornerLength, roi.left, roi.bottom, paint);
        canvas.drawLine(roi.left, roi.bottom, roi.left + cornerLength, roi.bottom, paint);

        canvas.drawLine(roi.right - cornerLength, roi.bottom, roi.right, roi.bottom, paint);
        canvas.drawLine(roi.right, roi.bottom - cornerLength, roi.right, roi.bottom, paint);

        if (!selectionRect.equals(roi)) {
            this.confirmRect.set(roi.right - cornerLength, roi.top - cornerLength,
                    roi.right + cornerLength, roi.top + cornerLength);
            canvas.drawBitmap(handleBitmap, null, this.confirmRect, paint);
        } else {
            canvas.drawLine(roi.right - cornerLength, roi.top, roi.right, roi.top, paint);
            canvas.drawLine(roi.right, roi.top, roi.right, roi.top + cornerLength, paint);
        }
    }

    public final void initPaint(Context context) {
        paint = new Paint();
        paint.setStrokeWidth(context.getResources().getDimensionPixelSize(DimenRes.stroke_width));
        paint.setStyle(Paint.Style.STROKE);
        this.cornerLength = context.getResources().getDimensionPixelSize(DimenRes.corner_length);

        this.handleBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.handle_icon);
        scanBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.scan_icon);
    }

    public void setListener(TargetListener targetListener) {
        this.listener = targetListener;
    }

    /**
     * The value runs from 0 to 1 over 1.5 s and restarts 100 times. Each frame stores the fraction
     * and redraws.
     */
    public void startAnimation() {
        animating = true;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(1500);
        animator.start();
    }

    public final void stopAnimation() {
        // Cleared first so the next onDraw goes back to the normal boxes.
        animating = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reset each frame so a handle drawn in an earlier frame cannot be hit once it is gone.
        confirmRect.setEmpty();
        if (animating) {
            // The box starts 200 px up-left of centre and grows to 400 px square. At fraction 0.5
            // on a 1080×1920 view it spans (340, 760)-(540, 960).
            animRect.set(getMeasuredWidth() / 2 - 200, getMeasuredHeight() / 2 - 200, (int) (getMeasuredWidth() / 2 - 200 + animFraction * 400),
                    (int) (getMeasuredHeight() / 2 - 200 + animFraction * 400));
            drawCorners(canvas, animRect, Color.GREEN);
            // animRect is reused as the scan bitmap bounds, a square four corner lengths wide at
            // the growing box's bottom-right.
            this.animRect.set(animRect.right, animRect.bottom, animRect.right + cornerLength * 4, animRect.bottom + cornerLength * 4);
            canvas.drawBitmap(scanBitmap, null, this.animRect, null);
        } else {
            if (!selectionRect.isEmpty()) {
                drawCorners(canvas, selectionRect, Color.WHITE);
            }
            // State values other than 0 and 1 draw no state box, so no handle is drawn and
            // confirmRect stays empty.
            if (state.state == 0) {
                centerRect.set(getMeasuredWidth() / 2 - 100, getMeasuredHeight() / 2 - 100, getMeasuredWidth() / 2 + 100, getMeasuredHeight() / 2 + 100);
                drawCorners(canvas, centerRect, Color.RED);
            } else if (state.state == 1) {
                drawCorners(canvas, state.rect, Color.GREEN);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction viewAction) {
        switch (viewAction) {
            case START_TRACKING:
                setVisibility(VISIBLE);
                if (autoAnimate) {
                    startAnimation();
                }
                break;
            case STOP_TRACKING:
                stopAnimation();
                setVisibility(GONE);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                touchDownX = event.getX();
                touchDownY = event.getY();
                listener.onTouchDown();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Taking min and max of both corners keeps the rect valid when dragging up or
                // left.
                selectionRect.set((int) Math.min(x, touchDownX), (int) Math.min(y, touchDownY), (int) Math.max(x,
                        touchDownX), (int) Math.max(y, touchDownY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    // Widens a copy of the handle hit area by 30 px on each side. confirmRect
                    // is empty when the last draw showed no handle.
                    Rect hitRect = new Rect(confirmRect);
                    hitRect.inset(-30, -30);
                    if (!confirmRect.isEmpty() && hitRect.contains((int) event.getX(), (int) event.getY())) {
                        listener.onConfirm();
                        // After 300 ms it sets state 2 and posts the same OverlayView. This view's
                        // own subscriber then redraws with neither the red nor the green box.
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                state.state = 2;
                                EventBus.getDefault().post(state);
                            }
                        }, 300);
                    } else if (selectionRect.width() > 50 && selectionRect.height() > 50) {
                        // The listener gets this view's own Rect, which is emptied right after, so
                        // a listener that keeps it must copy its values.
                        listener.onRectSelected(selectionRect);
                    }
                    selectionRect.setEmpty();
                }
                // Posted on every lift, even without a listener. SettingsView3A hides itself on
                // FOCUS.
                EventBus.getDefault().post(ViewAction.FOCUS);
                break;
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OverlayView overlayState) {
        state = overlayState;
        invalidate();
    }

    public interface TargetListener {
        void onRectSelected(Rect rect);

        void onTouchDown();

        void onConfirm();
    }
}
