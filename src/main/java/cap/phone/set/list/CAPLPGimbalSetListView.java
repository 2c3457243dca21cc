/*
 * Shows the gimbal settings list and picks its rows from two flags. DeviceState.instance.ready
 * selects the locked arrays, and the key_adjust_tools preference selects the seven-row arrays over
 * the six-row ones. Each *_IDS array holds the stage id per row, and its *_ALT twin holds that
 * row's title at the same index. Tapping a row asks the CAPStageViewCompat parent to open that
 * stage at this list's size. Rows that open secondGimbalStage pass their position to
 * CAPLPSecondGimbalStageView as the group index.
 */
package cap.phone.set.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import cap.device.common.view.set.view.CAPStageViewCompat;
import app.settings.DeviceState;
import listitem.SetListItem;
import prefs.PrefStore;
import app.res.Attr;
import app.res.LayoutIds;
import stagelist.StageListView;

public class CAPLPGimbalSetListView extends StageListView {

    /**
     * Seven rows, used when not ready and key_adjust_tools is on. Rows 0, 4 and 6 open
     * secondGimbalStage as groups 0, 4 and 6.
     */
    public static final int[] ADJUST_IDS = {
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalSecondItemStage,
            LayoutIds.gimbalThirdItemStage,
            LayoutIds.gimbalFourthItemStage,
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalSixthItemStage,
            LayoutIds.secondGimbalStage
    };

    public static final int[] ADJUST_IDS_ALT = {
            Attr.gimbalFirstTitle,
            Attr.gimbalSecondTitle,
            Attr.gimbalThirdTitle,
            Attr.gimbalFourthTitle,
            Attr.gimbalFifthTitle,
            Attr.gimbalSixthTitle,
            Attr.gimbalSeventhTitle
    };


    /**
     * ADJUST_IDS without the seventh row, so no group 6 is reachable.
     */
    public static final int[] DEFAULT_IDS = {
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalSecondItemStage,
            LayoutIds.gimbalThirdItemStage,
            LayoutIds.gimbalFourthItemStage,
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalSixthItemStage
    };

    public static final int[] DEFAULT_IDS_ALT = {
            Attr.gimbalFirstTitle,
            Attr.gimbalSecondTitle,
            Attr.gimbalThirdTitle,
            Attr.gimbalFourthTitle,
            Attr.gimbalFifthTitle,
            Attr.gimbalSixthTitle
    };

    /**
     * Used when ready. Row 1 opens secondGimbalStage instead of gimbalSecondItemStage and becomes
     * group 1 of that stage, titled by gimbalSecondLockedTitle.
     */
    public static final int[] LOCKED_IDS = {
            LayoutIds.secondGimbalStage,
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalThirdItemStage,
            LayoutIds.gimbalFourthItemStage,
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalSixthItemStage,
            LayoutIds.secondGimbalStage
    };

    public static final int[] LOCKED_IDS_ALT = {
            Attr.gimbalFirstTitle,
            Attr.gimbalSecondLockedTitle,
            Attr.gimbalThirdTitle,
            Attr.gimbalFourthTitle,
            Attr.gimbalFifthTitle,
            Attr.gimbalSixthTitle,
            Attr.gimbalSeventhTitle
    };


    /**
     * Locked layout without the seventh row.
     */
    public static final int[] LOCKED_IDS_SHORT = {
            LayoutIds.secondGimbalStage,
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalThirdItemStage,
            LayoutIds.gimbalFourthItemStage,
            LayoutIds.secondGimbalStage,
            LayoutIds.gimbalSixthItemStage
    };

    public static final int[] LOCKED_IDS_SHORT_ALT = {
            Attr.gimbalFirstTitle,
            Attr.gimbalSecondLockedTitle,
            Attr.gimbalThirdTitle,
            Attr.gimbalFourthTitle,
            Attr.gimbalFifthTitle,
            Attr.gimbalSixthTitle
    };

    public CAPLPGimbalSetListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setupViews() {

    }

    /**
     * The size set here is also the size passed to showStage for every stage opened from this
     * list.
     */
    public void setSize(int width, int height) {
        this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Worked cases: when ready, a true key_adjust_tools gives LOCKED_IDS with 7 rows and a false
     * one gives LOCKED_IDS_SHORT with 6. When not ready, the choice is ADJUST_IDS or DEFAULT_IDS
     * the same way. Since false is the fallback, the six-row arrays are used when the preference
     * was never stored.
     */
    @Override
    public void loadItemData() {

        if (DeviceState.instance.ready) {
            if (PrefStore.getBoolean(getContext(), "key_adjust_tools", false)) {
                this.itemValues = LOCKED_IDS_ALT;
                this.itemTypes = LOCKED_IDS;
            } else {
                this.itemValues = LOCKED_IDS_SHORT_ALT;
                this.itemTypes = LOCKED_IDS_SHORT;
            }
        } else {
            if (PrefStore.getBoolean(getContext(), "key_adjust_tools", false)) {
                this.itemValues = ADJUST_IDS_ALT;
                this.itemTypes = ADJUST_IDS;
            } else {
                this.itemValues = DEFAULT_IDS_ALT;
                this.itemTypes = DEFAULT_IDS;
            }
        }
    }

    @Override
    public void initAdapterItems() {
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SetListItem item = items.get(position);
                ViewParent parentView = getParent();
                if (parentView instanceof CAPStageViewCompat) {

                    CAPStageViewCompat.Stage secondStage = ((CAPStageViewCompat) parentView).showStage(item.stageType, item.stageTitleId, true,
                            CAPLPGimbalSetListView.this.getLayoutParams().width, CAPLPGimbalSetListView.this.getLayoutParams().height);

                    // The four numbered item stages are excluded, and every other id in these
                    // arrays is secondGimbalStage, so only those rows reach the cast. The position
                    // becomes the group: for example, row 1 of a locked layout gives group 1, the
                    // channel list.
                    if (item.stageType != LayoutIds.gimbalThirdItemStage && item.stageType != LayoutIds.gimbalFourthItemStage && item.stageType != LayoutIds.gimbalSecondItemStage && item.stageType != LayoutIds.gimbalSixthItemStage) {
                        CAPLPSecondGimbalStageView stageView = (CAPLPSecondGimbalStageView)secondStage;
                        stageView.setGroupIndex(position);
                    }
                }

            }
        };
    }

}
