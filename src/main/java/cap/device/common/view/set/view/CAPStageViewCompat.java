package cap.device.common.view.set.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A container of stages: each stage is a page inflated from its layout and laid over what the
 * container showed before. back() closes the top stage and shows what was under it again.
 */
public class CAPStageViewCompat extends FrameLayout {

    /**
     * A page shown by a CAPStageViewCompat.
     */
    public interface Stage {
        View getView();

        void onStageShow();

        void onStageHide();

        void onStageResume();

        void onStagePause();
    }

    public interface StageView extends Stage {
    }

    public interface StagePage extends Stage {
    }

    public final ArrayList<Stage> stages = new ArrayList<>();

    public CAPStageViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the stage layout at width by height. With keep, what it covers stays for back();
     * otherwise the top stage is removed. The title becomes the page's content description.
     */
    public Stage showStage(int layout, int title, boolean keep, int width, int height) {
        View view = LayoutInflater.from(getContext()).inflate(layout, this, false);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        view.setContentDescription(getContext().getString(title));
        Stage top = top();
        if (top != null && !keep) {
            stages.remove(top);
            top.onStageHide();
            removeView(top.getView());
        } else {
            setChildrenVisibility(GONE);
            if (top != null) {
                top.onStageHide();
            }
        }
        Stage stage = (Stage) view;
        stages.add(stage);
        addView(view);
        stage.onStageShow();
        return stage;
    }

    /**
     * Closes the top stage. Returns false when no stage is open.
     */
    public boolean back() {
        Stage top = top();
        if (top == null) {
            return false;
        }
        stages.remove(top);
        top.onStageHide();
        removeView(top.getView());
        Stage under = top();
        if (under != null) {
            under.getView().setVisibility(VISIBLE);
            under.onStageShow();
        } else {
            setChildrenVisibility(VISIBLE);
        }
        return true;
    }

    public Stage top() {
        return stages.isEmpty() ? null : stages.get(stages.size() - 1);
    }

    public final void setChildrenVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
