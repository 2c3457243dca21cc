/*
 * Declares a deprecated callback that receives a context and a step.
 */
package app.callback;

import android.content.Context;

import app.item.Step;

@Deprecated
public interface OnStepCallback {
    void onStep(Context context, Step step);
}
