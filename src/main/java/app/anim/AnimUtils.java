/*
 * Plays short rotation and fade animations on a view through ObjectAnimator, each with a
 * DecelerateInterpolator. The three rotation helpers fill in a 400 ms duration, a null listener,
 * or both, and pass the call on to animateRotation. animateRotation rewrites the 0 and 270 pair so
 * the view turns a quarter turn rather than three quarters.
 */
package app.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class AnimUtils {

    /**
     * Equal angles return before any animator exists, so the listener gets no start or end
     * callback; a caller waiting on onAnimationEnd must handle that case itself.
     */
    public static void animateRotationWithListener(View view, float from, float to, Animator.AnimatorListener listener) {
        if (from == to)
            return;
        animateRotation(view, from, to, 400, listener);
    }

    public static void animateRotationDefault(View view, float from, float to) {
        if (from == to)
            return;
        animateRotation(view, from, to, 400, null);
    }

    public static void animateRotationWithDuration(View view, float from, float to, int duration) {
        if (from == to)
            return;
        animateRotation(view, from, to, duration, null);
    }

    public static void animateRotation(View view, float from, float to, int duration, Animator.AnimatorListener listener) {
        if (from == to)
            return;
        // take the short way between 0 and 270 degrees
        if (from == 0.0f && to == 270.0f)
            to = -90f;
        // Traced: 0 to 270 becomes 0 to -90, a 90 degree counter-clockwise turn that leaves
        // getRotation at -90, and 270 to 0 starts from -90 instead. Other pairs, such as 90 to
        // 270, animate exactly as given.
        if (from == 270.0f && to == 0.0f)
            from = -90f;
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setTarget(view);
        // ObjectAnimator capitalizes the first letter to find setRotation, so this matches the
        // lowercase "rotation" used elsewhere.
        objectAnimator.setPropertyName("Rotation");
        objectAnimator.setFloatValues(from, to);
        if (listener != null)
            objectAnimator.addListener(listener);
        objectAnimator.start();
    }

    public static void fadeIn(final View view, final Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setDuration(400L);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setTarget(view);
        objectAnimator.setPropertyName("Alpha");
        // Three values are spaced evenly over the interpolated progress, so alpha stays at 0 for
        // the first half and rises to 1 in the second half.
        objectAnimator.setFloatValues(0.0f, 0.0f, 1.0f);
        if (listener != null)
            objectAnimator.addListener(listener);
        objectAnimator.start();
    }
}
