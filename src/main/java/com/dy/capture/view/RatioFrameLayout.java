/*
 * Frame layout whose width is set from its own measured height, at 4:3 or 16:9 as chosen by
 * setAspectRatio.
 */
package com.dy.capture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.display.AspectRatio;

public class RatioFrameLayout extends FrameLayout {
    public AspectRatio aspectRatio;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newMeasureSpec;
        // aspectRatio must be set before the first measure pass, since equals is called on it.
        // Example: height 1080 gives width 1440 at 4:3, otherwise 1920.
        if (aspectRatio.equals(AspectRatio.FOUR_THREE)) {
            // The width's original measure mode is kept; only its size is replaced.
            newMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) * 4 / 3, MeasureSpec.getMode(widthMeasureSpec));
        } else {
            newMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) * 16 / 9, MeasureSpec.getMode(widthMeasureSpec));
        }

        super.onMeasure(newMeasureSpec, heightMeasureSpec);
    }

}
