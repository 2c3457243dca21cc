/*
 * Shows a transient icon-and-message overlay inside an Activity's window, animating it in, holding
 * it, then shrinking it out. getInstance keeps one shared instance; construction inflates the
 * layout, attaches it to the decor root sized to the full screen, and builds the animators once.
 * show picks the hold length and calls showResource, which resolves the text and passes it to
 * display, which sets the content and restarts the animation. When a run ends without being
 * cancelled, the view is detached and the shared instance and context are cleared, so the next
 * getInstance builds a fresh one.
 */
package app.toast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.DimenRes;
import app.res.LayoutIds;
import app.res.ResourceIds;

import java.security.InvalidParameterException;

public class CustomToast {
    public AnimatorSet animationSet;
    public Context context;
    public boolean animating = false;
    /**
     * These durations are read only by initAnimations, so changing fadeInDuration or
     * shrinkDuration after construction has no effect; longDuration is also reapplied by show.
     */
    public int fadeInDuration = 1000;
    public int shrinkDuration = 150;
    public int longDuration = 2000;

    public View view;
    public ViewGroup rootView;
    public RelativeLayout toastLayout;
    public TextView message;
    public ImageView icon;
    /**
     * Set by a cancel so that the end callback which follows knows the toast is being restarted
     * and must stay attached.
     */
    public boolean showing;

    public int screenWidth;
    public int screenHeight;

    public ObjectAnimator fadeIn;
    public AnimatorSet shrinkSet;
    public ObjectAnimator fadeOut;

    public static CustomToast instance;

    public CustomToast(Context context) {
        this.context =context;
        initView();
    }

    /**
     * Returns the existing instance while one is held; later calls ignore their context until the
     * instance is cleared at the end of an animation.
     */
    public static synchronized CustomToast getInstance(Context context) {

        if (instance == null) {
            instance = new CustomToast(context);
        }
        return instance;
    }

    public final void initView() {

        view = LayoutInflater.from(context).inflate(LayoutIds.custom_toast, null);
        toastLayout = view.findViewById(ResourceIds.toast_container);
        icon = view.findViewById(ResourceIds.toast_icon);
        message = view.findViewById(ResourceIds.toast_message);

        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);

        // The context must be an Activity because its window manager and decor view are used
        // below; any other context raises InvalidParameterException after the layout has already
        // been inflated.
        if (!(context instanceof Activity))
            throw new InvalidParameterException();

        computeScreenSize();

        rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
        // The overlay is sized to the full real screen size measured by computeScreenSize.
        rootView.addView(view, screenWidth, screenHeight);

        initAnimations();
    }

    public final void initAnimations() {

        // Starts from the 0.3 alpha set in onAnimationStart and reaches full opacity over
        // fadeInDuration.
        fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(fadeInDuration);

        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, "scaleX", .1f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, "scaleY", .1f);
        ObjectAnimator fadeOut2 = ObjectAnimator.ofFloat(view, "alpha", 0f);

        shrinkSet = new AnimatorSet();
        shrinkSet.setDuration(shrinkDuration);
        shrinkSet.setInterpolator(new DecelerateInterpolator());
        // After shrinking, the view is hidden and its alpha and scale are restored, so the next
        // run starts from normal size.
        shrinkSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        });
        shrinkSet.playTogether(shrinkX, shrinkY, fadeOut2);

        // Animates alpha to 1 while it already is 1, so it only keeps the toast visible for its
        // duration: 0 for LENGTH_SHORT, longDuration for LENGTH_LONG.
        fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f);
        fadeOut.setDuration(longDuration);

        animationSet = new AnimatorSet();
        // Played in order: fade in, hold, then shrink and fade out together.
        animationSet.playSequentially(fadeIn, fadeOut, shrinkSet);

        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Log.d("", "onAnimationEnd");
                animating = false;
                // An Animator cancel calls onAnimationCancel before onAnimationEnd, so after a
                // restart from display showing is true here and the view stays attached. A run
                // that finishes normally detaches the view and clears the shared state.
                if (!showing) {
                    rootView.removeView(view);
                    instance = null;
                    context = null;
                }
                showing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                showing = true;
                Log.d("", "onAnimationCancel");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
                view.setAlpha(.3f);
                animating = true;
            }
        });
    }

    public final void computeScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Point size = new Point();
        ((Activity)context).getWindowManager().getDefaultDisplay().getRealSize(size);

        // Sizes come from getRealSize, the full display including areas taken by system bars.
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Show the view for the specified duration (predefined durations supported).
     */
    public void show(int iconRes, int idMessage, Duration duration) {
        // The chosen hold duration stays on fadeOut for later display calls until show changes it
        // again.
        if (duration == Duration.LENGTH_SHORT) {
            fadeOut.setDuration(0);
        } else if (duration == Duration.LENGTH_LONG) {
            fadeOut.setDuration(longDuration);
        }
        showResource(iconRes, idMessage);
    }

    public void display(int iconRes, String text) {
        // Cancelling a running animation keeps the view attached (see onAnimationCancel) before
        // the new run starts from the beginning.
        if (animating)
            animationSet.cancel();

        icon.setImageResource(iconRes);
        message.setText(text);

        // An icon resource of 0 hides the icon and uses the smaller minimum size. Context is
        // checked because it is cleared when a run finishes.
        if (iconRes == 0) {
            icon.setVisibility(View.GONE);
            if(context!=null) {
                toastLayout.setMinimumWidth(context.getResources().getDimensionPixelOffset(DimenRes.toast_min_size));
                toastLayout.setMinimumHeight(context.getResources().getDimensionPixelOffset(DimenRes.toast_min_size));
            }
        }
        else {
            icon.setVisibility(View.VISIBLE);
            if(context!=null) {
                toastLayout.setMinimumWidth(context.getResources().getDimensionPixelOffset(DimenRes.toast_min_size_icon));
                toastLayout.setMinimumHeight(context.getResources().getDimensionPixelOffset(DimenRes.toast_min_size_icon));
            }
        }

        animationSet.start();
    }

    public CustomToast setRotation(int angle) {
        view.setRotation(angle);
        // Returns the static instance, which is not necessarily this object.
        return instance;
    }

    /**
     * Predefined durations for the view.
     */
    public enum Duration {
        LENGTH_SHORT,
        LENGTH_LONG
    }

    public void showResource(int iconRes, int idMessage) {

        display(iconRes, context.getString(idMessage));
    }
}
