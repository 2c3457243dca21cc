/*
 * Shows a full-screen, immersive walkthrough whose layout is one container of stacked step views,
 * moving on one step per tap. createContentView picks the home or pano layout from mode. initViews
 * records the container and its child count and registers the tap listener. onClick then shows
 * only the child whose index equals step. In the home layout, some steps are placed next to anchor
 * views found under anchorView, and the last home step writes key_guide_home.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import app.config.CaptureSettings;
import app.density.DensityUtils;
import prefs.PrefStore;
import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseRotatableDialog;

public class GuideOverlay extends BaseRotatableDialog implements View.OnClickListener {
    public ViewGroup container;
    /**
     * step is the index of the child being shown, starting at 0; childCount is read once in
     * initViews.
     */
    public int step, childCount;
    public View anchorView;
    public GuideMode mode;

    public GuideOverlay(Context context, View anchorView, GuideMode mode) {
        super(context);
        this.anchorView = anchorView;
        this.mode = mode;
    }

    public enum GuideMode {
        HOME, PANO
    }

    @Override
    public View createContentView() {
        // A null mode throws at this switch; both listed values return inside it.
        switch (mode) {
            case HOME:
                return LayoutInflater.from(context).inflate(LabelRes.guide_home, null);
            case PANO:
                return LayoutInflater.from(context).inflate(LabelRes.guide_pano, null);
        }
        return LayoutInflater.from(context).inflate(LabelRes.guide_home, null);
    }

    @Override
    public boolean isImmersive() {
        return true;
    }

    @Override
    public void initViews(View contentView) {
        // The layout root must be a ViewGroup, and onClick later casts each child's params to
        // FrameLayout.LayoutParams, so the children must carry FrameLayout params.
        container = (ViewGroup) contentView;
        childCount = container.getChildCount();
        contentView.setOnClickListener(this);
    }

    public final int[] locationOf(View view) {
        int[] location = new int[2];
        // Window coordinates: index 0 is x and index 1 is y.
        view.getLocationInWindow(location);
        return location;
    }

    @Override
    public void onClick(View v) {
        // On the last child a tap closes the overlay instead of advancing; with 5 children, taps
        // move step from 0 up to 4 and the next tap calls dismiss.
        if (step == childCount - 1) {
            dismiss();
        } else {
            step++;
            if (CaptureSettings.isSimpleMode()) {
                // In simple mode step 2 is skipped, so a tap on step 1 goes straight to step 3.
                if (step == 2) step++;
            }
            // Each child is either shown and faded in from alpha 0 or set to GONE, so after each
            // tap one step is visible.
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                if (step == i) {
                    child.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(child, "alpha", 0, 1).start();
                    if (mode == GuideMode.HOME) {
                        switch (i) {
                            case 1:
                                int[] location2 = locationOf(anchorView.findViewById(ViewIds.guide_step_one_anchor));
                                params.gravity = Gravity.TOP | Gravity.END;
                                // With END gravity, an end margin of width minus anchor x plus 10
                                // puts the step's right edge 10px left of the anchor. For example,
                                // width 1920 and an anchor at x 1500, y 200 give a top margin of
                                // 210 and an end margin of 430, so the right edge sits at 1490.
                                params.setMargins(0, location2[1] + 10, anchorView.getWidth() - location2[0] + 10, 0);
                                child.setLayoutParams(params);
                                break;
                            case 2:
                                int[] location3 = locationOf(anchorView.findViewById(ViewIds.guide_step_two_anchor));
                                params.gravity = Gravity.TOP | Gravity.END;
                                // Same placement as step 1, but level with the anchor's top,
                                // without the extra 10px.
                                params.setMargins(0, location3[1], anchorView.getWidth() - location3[0] + 10, 0);
                                child.setLayoutParams(params);
                                break;
                            case 3:
                                int[] location4 = locationOf(anchorView.findViewById(ViewIds.guide_step_three_anchor));
                                params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                                // Subtracting 30dp instead of adding 10 moves the step's right
                                // edge 30dp past the anchor's x, and the step is centred
                                // vertically.
                                params.setMargins(0, 0, anchorView.getWidth() - location4[0] - DensityUtils.dpToPx(getContext(), 30), 0);
                                child.setLayoutParams(params);
                                break;
                            case 4:
                                CheckBox checkBox = child.findViewById(ViewIds.guide_no_more_check);
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // Writes the checkbox state under the same key, replacing
                                        // the true that was written when this step appeared.
                                        PrefStore.putBoolean(context, "key_guide_home", isChecked);
                                    }
                                });
                                child.findViewById(ViewIds.guide_done).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });

                                // Written as soon as the last home step shows, before any checkbox
                                // change.
                                PrefStore.putBoolean(context, "key_guide_home", true);
                                break;
                        }
                    }
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public Size getDialogSize() {
        // -1 in both dimensions equals ViewGroup.LayoutParams.MATCH_PARENT.
        return new Size(-1, -1);
    }
}
