/*
 * Inflates each item view at most once and keeps it in views, so getItem returns the same view for
 * an index every time. bind writes the item's text, the shared colour, and alpha 1 for
 * currentIndex or 0.5 for the others. setTextColor and setCurrentIndex rebind only views already
 * built. setItemResource and setTextViewId must be set before the first getItem or initialize,
 * because inflation and bind read them.
 */
package cap.publics.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

/**
 * Text items for a spinner wheel, one view per item from the item layout; the current item is
 * drawn opaque and the others faded.
 */
public class WheelAdapter<T> implements WheelViewAdapter {
    public final Context context;
    public final T[] items;
    public int itemResource;
    public int textViewId;
    public int textColor = 0xFFFFFFFF;
    public int currentIndex;
    public View[] views;

    public WheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
        this.views = new View[items.length];
    }

    public void setItemResource(int layoutId) {
        this.itemResource = layoutId;
    }

    public void setTextViewId(int id) {
        this.textViewId = id;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) bind(i);
        }
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) bind(i);
        }
    }

    /** Builds every item view up front. */
    public void initialize() {
        // With a null parent, inflate gets no root, so the item layout's own layout params are not
        // applied to these views.
        for (int i = 0; i < items.length; i++) getItem(i, null, null);
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (views[index] == null) {
            views[index] = LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        bind(index);
        return views[index];
    }

    private void bind(int index) {
        TextView text = views[index].findViewById(textViewId);
        // String.valueOf prints "null" for a null item instead of throwing.
        text.setText(String.valueOf(items[index]));
        text.setTextColor(textColor);
        text.setAlpha(index == currentIndex ? 1f : 0.5f);
    }
}
