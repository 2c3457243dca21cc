/*
 * Adds gaps between cells of a two-column RecyclerView grid: each column gets 5 dp on its inner
 * side, and each item after the first two gets 10 dp above it.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final int spanCount;

    public SpacingItemDecoration() {
        this.spanCount = 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Example: position 3 is column 1, so it gets only a left gap, plus a top gap since 3 > 1.
        // A position of -1 (no adapter position) gives column -1, hits default, and gets no
        // offsets.
        int column = position % spanCount;
        int spacingInPixels = dpToPx(view, 5);
        switch (column) {
            case 0:
                outRect.left = 0;
                outRect.right = spacingInPixels;
                break;
            case 1:
                outRect.left = spacingInPixels;
                outRect.right = 0;
                break;
            default:
                break;
        }
        // Every row after the first gets a top gap.
        if (position > 1) {
            outRect.top = spacingInPixels * 2;
        }
    }

    public static final int dpToPx(View view, int dp) {
        float displayMetrics = view.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: at density 1.5, 5 dp is 7.5 + 0.5 = 8
        // px.
        return (int) (dp * displayMetrics + 0.5f);
    }
}
