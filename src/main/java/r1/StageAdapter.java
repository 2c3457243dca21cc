/*
 * Feeds a list view with second-level rows: setItems swaps in a new list, the count and rows come
 * from it, and each row shows its title and an icon visible only when the row is selected. Item
 * ids are simply the row positions.
 */
package r1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.res.LayoutIds;
import app.res.ViewIds;
import listitem.StageListItem;

/**
 * Rows of a second-level list: the title, with the selected rows marked.
 */
public class StageAdapter extends BaseAdapter {
    public final Context context;
    public List<StageListItem> items = new ArrayList<>();

    public StageAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<StageListItem> items) {
        // The list is held as given, so a new list or changes to it show only once
        // notifyDataSetChanged is called.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Views are recycled, so the title and icon visibility are set on every call; skipping
            // either would leave an earlier row's state behind.
            convertView = LayoutInflater.from(context).inflate(LayoutIds.stageItem, parent, false);
        }
        StageListItem item = items.get(position);
        TextView title = convertView.findViewById(ViewIds.itemTitle);
        title.setText(item.title);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row is selected.
        convertView.findViewById(ViewIds.itemIcon).setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
