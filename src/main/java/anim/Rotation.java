package anim;

import android.view.View;

import app.anim.AnimUtils;

/**
 * Turns a view to an angle with the default rotation animation.
 */
public final class Rotation {

    private Rotation() {
    }

    public static void setRotationDefault(View view, float from, int to) {
        AnimUtils.animateRotationDefault(view, from, to);
    }
}
