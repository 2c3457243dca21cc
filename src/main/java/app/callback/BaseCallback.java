/*
 * Gives subclasses no-op item and step handlers and a visibility check that returns true.
 */
package app.callback;

import android.content.Context;

import app.item.Step;

public abstract class BaseCallback extends BaseItemCallback implements OnStepCallback {
    public boolean shouldShow() {
        return true;
    }

    @Override
    public void onStep(Context context, Step step) {

    }
}
