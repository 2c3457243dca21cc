/*
 * Lets subclasses ignore item events by implementing onItem as a no-op.
 */
package app.callback;

import android.content.Context;

import app.item.Info;
import app.item.Item;

public abstract class BaseItemCallback implements OnItemCallback {
    @Override
    public void onItem(Context context, Item item, Info info) {
    }
}
