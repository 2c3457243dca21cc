// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served by any registry:
// own small replacement with only the members the camera screen calls. The items are laid out
// as child views; a tap on an item reports a click, a drag along the wheel's axis scrolls by
// whole items and reports the change.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends LinearLayout {
    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean overScroll;
    private float downPos;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        setOrientation(orientation);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            addView(adapter.getItem(i, null, this));
        }
        currentItem = Math.min(currentItem, Math.max(0, adapter.getItemsCount() - 1));
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Unlike the library's wheel, which scrolls over to the new item when animated is true, this
     * stub switches at once and only surrounds the change with the scroll start and finish
     * callbacks.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0) return;
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!overScroll) return;
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index == currentItem) return;
        // an animated change scrolls the wheel there
        if (animated) for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, currentItem);
        if (animated) for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
        invalidate();
    }

    public void setOverScroll(boolean overScroll) {
        this.overScroll = overScroll;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private float axis(MotionEvent e) {
        return getOrientation() == VERTICAL ? e.getY() : e.getX();
    }

    private int itemSize() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        int size = getOrientation() == VERTICAL ? getHeight() : getWidth();
        return count == 0 ? 1 : Math.max(1, size / count);
    }

    private int itemAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) return i;
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = axis(event);
                return true;
            case MotionEvent.ACTION_UP:
                float delta = axis(event) - downPos;
                int steps = Math.round(delta / itemSize());
                if (steps == 0) {
                    int clicked = itemAt(event.getX(), event.getY());
                    if (clicked >= 0) {
                        for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(this, clicked);
                    }
                } else {
                    setCurrentItem(currentItem - steps, true);
                }
                return true;
            default:
                return true;
        }
    }
}
