/*
 * Feeds a list view with settings rows from a list fixed at construction: each row shows its title
 * string resource and, when the row has one, the icon of its current value. Rows are inflated once
 * and reused, and positions serve as item ids.
 */
package r1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.res.LayoutIds;
import app.res.ViewIds;
import listitem.SetListItem;

/**
 * Rows of a settings list: the title and, when set, the icon of the current value.
 */
public class StageListAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<SetListItem> items;

    public StageListAdapter(Context context, ArrayList<SetListItem> items) {
        this.context = context;
        // Held by reference, so rows added to or removed from this list appear after
        // notifyDataSetChanged.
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
            convertView = LayoutInflater.from(context).inflate(LayoutIds.setListItem, parent, false);
        }
        SetListItem item = items.get(position);
        ((TextView) convertView.findViewById(ViewIds.itemTitle)).setText(item.titleId);
        ImageView icon = convertView.findViewById(ViewIds.itemIcon);
        if (item.valueIcon != 0) {
            icon.setImageResource(item.valueIcon);
            icon.setVisibility(View.VISIBLE);
        } else {
            // With no icon the view is removed from the layout; the image a recycled view showed
            // before stays set but hidden.
            icon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
