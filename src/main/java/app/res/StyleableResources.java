package app.res;

import com.dy.capture.google.R;

/**
 * GRID_LINE_COMPAT is the attribute array passed when reading styled attributes. Each int below is
 * an index into that array, used to read one attribute from the resulting TypedArray.
 */
public final class StyleableResources {
    public static final int[] GRID_LINE_COMPAT = R.styleable.GRID_LINE_COMPAT;
    /**
     * The index fields drop the array's GRID_LINE_COMPAT_ prefix from their R names.
     */
    public static final int ROW_COUNT = R.styleable.GRID_LINE_COMPAT_ROW_COUNT;
    public static final int COLUMN_COUNT = R.styleable.GRID_LINE_COMPAT_COLUMN_COUNT;
    public static final int HORIZONTAL_LINE_COLOR = R.styleable.GRID_LINE_COMPAT_HORIZONTAL_LINE_COLOR;
    public static final int VERTICAL_LINE_COLOR = R.styleable.GRID_LINE_COMPAT_VERTICAL_LINE_COLOR;
    public static final int BORDER_LINE_COLOR = R.styleable.GRID_LINE_COMPAT_BORDER_LINE_COLOR;
    public static final int HORIZONTAL_LINE_WIDTH = R.styleable.GRID_LINE_COMPAT_HORIZONTAL_LINE_WIDTH;
    public static final int VERTICAL_LINE_WIDTH = R.styleable.GRID_LINE_COMPAT_VERTICAL_LINE_WIDTH;
    public static final int BORDER_LINE_WIDTH = R.styleable.GRID_LINE_COMPAT_BORDER_LINE_WIDTH;
}
