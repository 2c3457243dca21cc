/*
 * Draws a grid overlay. Type 1 spreads rowCount horizontal and columnCount vertical lines evenly
 * across the view. Type 2 adds both diagonals, type 4 draws a drawable centred at its intrinsic
 * size, and other types draw nothing. Defaults come from initDefaults and can be overridden by XML
 * attributes. Line widths are divided by the parent's horizontal scale so strokes keep a steady
 * on-screen width.
 */
package cap.device.common.view;

import app.density.DensityUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.res.ColorResources;
import app.res.AttrGroup;
import app.res.StyleableResources;

public class CAPGridLineCompat extends View {

    /**
     * The three paint methods share one Paint, and each call overwrites its color and stroke
     * width. Draw with the returned paint before asking for the next one.
     */
    public final Paint paint = new Paint();
    public int rowCount = 4;

    public int columnCount = 4;

    public int horizontalLineColor = 0;

    public int verticalLineColor = 0;

    public int horizontalLineWidth = 0;

    public int verticalLineWidth = 0;

    public int borderLineWidth = 0;
    public int borderLineColor = 0;
    public Drawable borderDrawable = null;
    /**
     * Change it through setType so the view redraws.
     */
    public int type = 1;

    public final Paint borderPaint(float scale) {
        paint.setColor(borderLineColor);
        // Divides by the parent's scale and caps the result at three times the base width; a scale
        // of 0 uses the cap. With a base width of 3, scale 0.5 gives 6, scale 0.25 gives 12 capped
        // to 9, and scale 2 gives 1.5 truncated to 1.
        int width = (int) (scale == 0 ? 3 * borderLineWidth : ((float) borderLineWidth / scale));
        if (width > 3 * borderLineWidth) width = 3 * borderLineWidth;
        paint.setStrokeWidth(width);
        return paint;
    }

    public final Paint horizontalPaint(float scale) {
        paint.setColor(horizontalLineColor);
        int width =
                (int)
                        (scale == 0 ? 3 * horizontalLineWidth : ((float) horizontalLineWidth / scale));
        if (width > 3 * horizontalLineWidth) width = 3 * horizontalLineWidth;
        paint.setStrokeWidth(width);
        return paint;
    }

    public final Paint verticalPaint(float scale) {
        paint.setColor(verticalLineColor);
        int width =
                (int) (scale == 0 ? 3 * verticalLineWidth : ((float) verticalLineWidth / scale));
        if (width > 3 * verticalLineWidth) width = 3 * verticalLineWidth;
        paint.setStrokeWidth(width);
        return paint;
    }

    public CAPGridLineCompat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CAPGridLineCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor the constructor stops here, so fields keep their initialisers and
        // borderDrawable stays null.
        if (isInEditMode()) return;
        // Defaults are set first so the attribute reads below fall back to them.
        initDefaults();

        if (attrs != null) {
            TypedArray attributes =
                    context.obtainStyledAttributes(
                            attrs, StyleableResources.GRID_LINE_COMPAT, defStyleAttr, 0);
            rowCount = attributes.getInt(StyleableResources.ROW_COUNT, rowCount);
            columnCount = attributes.getInt(StyleableResources.COLUMN_COUNT, columnCount);
            horizontalLineColor =
                    attributes.getColor(
                            StyleableResources.HORIZONTAL_LINE_COLOR, horizontalLineColor);

            verticalLineColor =
                    attributes.getColor(StyleableResources.VERTICAL_LINE_COLOR, verticalLineColor);

            borderLineColor =
                    attributes.getColor(StyleableResources.BORDER_LINE_COLOR, borderLineColor);

            horizontalLineWidth =
                    attributes.getDimensionPixelSize(
                            StyleableResources.HORIZONTAL_LINE_WIDTH, horizontalLineWidth);

            verticalLineWidth =
                    attributes.getDimensionPixelSize(
                            StyleableResources.VERTICAL_LINE_WIDTH, verticalLineWidth);

            borderLineWidth =
                    attributes.getDimensionPixelSize(
                            StyleableResources.BORDER_LINE_WIDTH, borderLineWidth);

            attributes.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void hide() {
        if (getVisibility() != View.GONE) setVisibility(View.GONE);
    }

    public final void initDefaults() {
        setWillNotDraw(false);
        rowCount = 4;
        columnCount = 4;
        horizontalLineColor =
                verticalLineColor = borderLineColor = getResources().getColor(ColorResources.GRID_LINE);
        horizontalLineWidth = DensityUtils.dpToPx(getContext(), 1);
        verticalLineWidth = DensityUtils.dpToPx(getContext(), 1);
        borderLineWidth = DensityUtils.dpToPx(getContext(), 1);
        borderDrawable = getResources().getDrawable(AttrGroup.BORDER_DRAWABLE);
        paint.setAntiAlias(true);
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Requires a View parent; its scaleX feeds the stroke width.
        float scale = ((View) getParent()).getScaleX();

        int width = getMeasuredWidth() - 1;
        int height = getMeasuredHeight() - 1;
        if (type == 2 || type == 1) {
            // xSpacing holds the vertical gap between horizontal lines, and startX holds their y
            // coordinate. With height 300 after the -1, line width 3 and 4 rows, the gap is (300 -
            // 3) / 3 = 99 and the first line sits at round(1.5) = 2, so lines fall at 2, 101, 200
            // and 299. With one row the gap is infinite, but only the first line is drawn.
            float xSpacing = (height - horizontalLineWidth) / (float) (rowCount - 1);
            Paint horizontal = horizontalPaint(scale);
            float startX = Math.round(0.5f * horizontalLineWidth);
            for (int i = 0; i < rowCount; i++) {
                canvas.drawLine(1, startX, width - 1, startX, horizontal);
                startX += xSpacing;
            }
            // Lays out the columns the same way across the width; startY holds each vertical
            // line's x coordinate.
            float ySpacing = (width - verticalLineWidth) / (float) (columnCount - 1);
            Paint vertical = verticalPaint(scale);

            float startY = Math.round(0.5f * verticalLineWidth);
            for (int i = 0; i < columnCount; i++) {
                canvas.drawLine(startY, 1, startY, height - 1, vertical);
                startY += ySpacing;
            }
            if (type == 2) {
                Paint border = borderPaint(scale);
                // Diagonals run corner to corner, inset by 1 pixel.
                canvas.drawLine(1, 1, width - 1, height - 1, border);
                canvas.drawLine(1, height - 1, width - 1, 1, border);
            }
        } else if (type == 4) {
            borderDrawable.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (borderDrawable == null) return;

        // Centres the drawable at its intrinsic size: for a 400-wide view and a 100-wide drawable,
        // the bounds run from 150 to 250.
        int half_width = borderDrawable.getIntrinsicWidth();
        int half_height = borderDrawable.getIntrinsicHeight();

        borderDrawable.setBounds(
                (w - half_width) / 2,
                (h - half_height) / 2,
                (w - half_width) / 2 + half_width,
                (h - half_height) / 2 + half_height);
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            // Only a real change schedules a redraw; postInvalidate may be called off the UI
            // thread.
            postInvalidate();
        }
    }
}
