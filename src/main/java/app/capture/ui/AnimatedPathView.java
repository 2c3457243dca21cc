/*
 * Draws two curved strokes that grow from a shared top point down to a shared bottom point inside
 * a given rectangle, over two seconds. startAnimation builds both curves, loads them into
 * PathMeasure objects and runs a ValueAnimator whose 0-to-1 value is stored in progress. Each
 * animator update invalidates the view, and onDraw cuts the first progress fraction of each curve
 * out through the measures and strokes it.
 */
package app.capture.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.view.View;

public class AnimatedPathView extends View {
    Paint paint;
    private Path path = new Path();
    /**
     * Holds no path until startAnimation sets one, so its length is 0 and onDraw draws nothing
     * before the first call.
     */
    private PathMeasure leftMeasure = new PathMeasure();
    private PathMeasure rightMeasure = new PathMeasure();

    private float progress;

    public AnimatedPathView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(8);
        paint.setColor(Color.parseColor("#f50375"));
        paint.setStyle(Paint.Style.STROKE);
    }

    public void startAnimation(Rect rect) {
        if (rect != null) {
            Path left = new Path();
            Path right = new Path();
            // For a 100x200 rect at the origin both curves run from (50,50) to (50,150); this
            // one's control points (80,0) and (100,75) bend it toward the right edge.
            left.moveTo(rect.left+rect.width()/2, rect.top+rect.height()/4);
            left.cubicTo(rect.left + rect.width() * 4 / 5, rect.top,
                    rect.left + rect.width(), rect.top + rect.height() * 3/8,
                    rect.left+rect.width()/2, rect.top+rect.height()*3/4);
            right.moveTo(rect.left+rect.width()/2, rect.top+rect.height()/4);
            // Mirror of the other curve about the vertical center line, up to integer division, so
            // it bends toward the left edge with about the same length.
            right.cubicTo(rect.left + rect.width() / 5, rect.top,
                    rect.left, rect.top + rect.height() * 3/8,
                    rect.left+rect.width()/2, rect.top+rect.height()*3/4);
            leftMeasure.setPath(left, false);
            rightMeasure.setPath(right, false);
            ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    //获取到移动比例
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            va.setDuration(2000);
            va.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //不断把Path片段取出来，绘制到实现移动效果
        float length = progress * leftMeasure.getLength();
        // getSegment adds this piece to path, and the same path then also receives the second
        // piece.
        leftMeasure.getSegment(0, length, path, true);
        canvas.drawPath(path, paint);
        rightMeasure.getSegment(0, length, path, true);
        canvas.drawPath(path, paint);
    }
}
