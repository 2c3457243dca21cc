/*
 * Declares a deprecated callback that receives a context, an item and an info.
 */
package app.callback;

import android.content.Context;

import app.item.Info;
import app.item.Item;

@Deprecated
public interface OnItemCallback {
    void onItem(Context context, Item item, Info info);
}
